/*
 * Declares the Room schema: suppliers and products with their Airtable record ids and export
 * flags, a single-row table of DATE MODIFICATION watermarks, and five id-name reference tables.
 * Each DAO inherits upsert from UpsertDao and adds the lookups the sync code needs. AppDatabase
 * also implements Daos, so a built database can serve as LocalSyncService's Daos delegate.
 */
package com.example.appsalon.data.local

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Upsert

@Entity
data class FournisseurEntity(
    @PrimaryKey val id: String, val airtableRecordId: String? = null, val nom: String = "", val pendingExport: Boolean = false,
) {
    /**
     * A supplier counts as dirty only when it is flagged for export.
     */
    val dirty get() = pendingExport
}

@Entity
data class ProduitEntity(
    @PrimaryKey val id: String, val airtableRecordId: String? = null, val nom: String = "", val fournisseurRecordId: String = "", val photoUrl: String = "",
    val pendingPhotoLocalPath: String = "", val localOnly: Boolean = false, val synced: Boolean = true, val pendingExport: Boolean = false,
) {
    /**
     * A product is dirty when it is flagged for export or not yet synced.
     */
    val dirty get() = pendingExport || !synced
}

@Entity
data class SyncMetaEntity(@PrimaryKey val id: Int = 1, val fournisseurModifiedSinceIso: String = "", val produitModifiedSinceIso: String = "")

@Entity data class InfoPaysEntity(@PrimaryKey val id: String, val nom: String)
@Entity data class SalonEntity(@PrimaryKey val id: String, val nom: String)
@Entity data class TypeProduitEntity(@PrimaryKey val id: String, val nom: String)
@Entity data class EquipeEntity(@PrimaryKey val id: String, val nom: String)
@Entity data class ParametreEntity(@PrimaryKey val id: String, val nom: String)

interface UpsertDao<T> {
    @Upsert fun upsert(row: T)
    @Upsert fun upsertAll(rows: List<T>)
}

@Dao
interface FournisseurDao : UpsertDao<FournisseurEntity> {
    /**
     * Room stores the Boolean as an integer, so the bare WHERE keeps the rows where it is true.
     */
    @Query("SELECT * FROM FournisseurEntity WHERE pendingExport") fun getPendingExport(): List<FournisseurEntity>
    @Query("SELECT * FROM FournisseurEntity WHERE id = :id") fun getById(id: String): FournisseurEntity?
    @Query("SELECT * FROM FournisseurEntity WHERE airtableRecordId = :id") fun getByAirtableId(id: String): FournisseurEntity?
    @Query("DELETE FROM FournisseurEntity WHERE id = :id") fun deleteById(id: String)
}

@Dao
interface ProduitDao : UpsertDao<ProduitEntity> {
    @Query("SELECT * FROM ProduitEntity WHERE pendingExport") fun getPendingExport(): List<ProduitEntity>
    @Query("SELECT * FROM ProduitEntity WHERE airtableRecordId = :id") fun getByAirtableId(id: String): ProduitEntity?
    @Query("DELETE FROM ProduitEntity WHERE id = :id") fun deleteById(id: String)
    /**
     * After a supplier export, repoints products from the local supplier id to the Airtable id.
     */
    @Query("UPDATE ProduitEntity SET fournisseurRecordId = :newId WHERE fournisseurRecordId = :oldId")
    fun relinkFournisseur(oldId: String, newId: String)
}

/**
 * Returns null before the first watermark is written.
 */
@Dao interface SyncMetaDao : UpsertDao<SyncMetaEntity> { @Query("SELECT * FROM SyncMetaEntity LIMIT 1") fun getOne(): SyncMetaEntity? }
/**
 * clear empties the whole table.
 */
@Dao interface InfoPaysDao : UpsertDao<InfoPaysEntity> { @Query("DELETE FROM InfoPaysEntity") fun clear() }
@Dao interface SalonDao : UpsertDao<SalonEntity> { @Query("DELETE FROM SalonEntity") fun clear() }
@Dao interface TypeProduitDao : UpsertDao<TypeProduitEntity> { @Query("DELETE FROM TypeProduitEntity") fun clear() }
@Dao interface EquipeDao : UpsertDao<EquipeEntity> { @Query("DELETE FROM EquipeEntity") fun clear() }
@Dao interface ParametreDao : UpsertDao<ParametreEntity> { @Query("DELETE FROM ParametreEntity") fun clear() }

/**
 * With version 1 and no exported schema, any change to an entity needs a version bump together
 * with a migration or a destructive rebuild.
 */
@Database(
    entities = [
        FournisseurEntity::class, ProduitEntity::class, SyncMetaEntity::class, InfoPaysEntity::class,
        SalonEntity::class, TypeProduitEntity::class, EquipeEntity::class, ParametreEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase(), Daos

interface Daos {
    val fourDao: FournisseurDao
    val prodDao: ProduitDao
    val syncMetaDao: SyncMetaDao
    val infoPaysDao: InfoPaysDao
    val salonDao: SalonDao
    val typeProduitDao: TypeProduitDao
    val equipeDao: EquipeDao
    val parametreDao: ParametreDao
}
