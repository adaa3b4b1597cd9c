/*
 * Runs the sync jobs between the Room database and Airtable. Each public entry point moves to
 * Dispatchers.IO through onIo, which reads a fresh SessionManager and copies its API URL into
 * AirtableConfig before the job builds an AirtableClient. Supplier export pushes the pending rows,
 * rekeys each one to its Airtable id and relinks its products. The watermark refresh can only
 * raise the stored DATE MODIFICATION values. Image caching writes supplier cards and product
 * photos under files/images.
 */
package com.example.appsalon.data.local

import android.content.Context
import androidx.room.Room
import com.example.appsalon.data.AirtableClient
import com.example.appsalon.data.AirtableConfig
import com.example.appsalon.data.Fournisseur
import com.example.appsalon.data.ProduitLite
import com.example.appsalon.data.RefRow
import com.example.appsalon.data.SessionManager
import com.example.appsalon.data.maxIso8601Utc
import com.example.appsalon.data.maxIsoInList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One report type serves both import and export; any field a job does not set keeps its zero, null
 * or empty default.
 */
data class SyncReport(
    val summary: String,
    val importedFournisseurs: Int = 0, val skippedFournisseurs: Int = 0, val importedProduits: Int = 0, val skippedProduits: Int = 0,
    val produitsImportDetail: String? = null,
    val infoPaysCount: Int = 0, val salonsCount: Int = 0, val typesProduitCount: Int = 0, val equipeCount: Int = 0, val parametresCount: Int = 0,
    val imagesCarteVisitesCacheOk: Int = 0, val imagesProduitsCacheOk: Int = 0,
    val exportedFournisseurs: Int = 0, val exportedProduits: Int = 0, val errorCount: Int = 0, val errorLines: List<String> = emptyList(),
)

/**
 * The counts are derived from the lists, so they always match them.
 */
class FournisseurExportResult(val exportedAirtableIds: List<String>, val errorLines: List<String>) {
    val exportedCount get() = exportedAirtableIds.size
    val errorCount get() = errorLines.size
}

internal object LocalMappers {
    /**
     * Imported rows use the Airtable id as both the local id and the record id, and they start out
     * not pending.
     */
    fun fournisseurFromRemote(r: Fournisseur) = FournisseurEntity(r.id, r.id, r.nom)
    fun produitFromRemote(r: ProduitLite) = ProduitEntity(r.id, r.id, r.nom, r.fournisseurRecordId, r.photoUrl)
    /**
     * Only the record id, the name and the supplier link are carried over.
     */
    fun produitToUpdate(p: ProduitEntity) = ProduitLite(p.airtableRecordId.orEmpty(), p.nom, p.fournisseurRecordId)
    fun produitToDraft(p: ProduitEntity) = produitToUpdate(p)
    fun infoPaysFromRemote(r: RefRow) = InfoPaysEntity(r.id, r.nom)
    fun salonFromRemote(r: RefRow) = SalonEntity(r.id, r.nom)
    fun typeProduitFromRemote(r: RefRow) = TypeProduitEntity(r.id, r.nom)
    fun equipeFromRemote(r: RefRow) = EquipeEntity(r.id, r.nom)
    fun parametreFromRemote(r: RefRow) = ParametreEntity(r.id, r.nom)
}

class LocalSyncService(internal val appContext: Context) :
    Daos by Room.databaseBuilder(appContext, AppDatabase::class.java, "appsalon.db").build() {

    suspend fun importFromAirtable() = onIo { importFromAirtableBody(it.airtableToken, it.importProduits) }
    suspend fun exportToAirtable() = onIo { exportToAirtableBody(it.airtableToken) }
    suspend fun exportFournisseurs() = onIo { exportPendingFournisseurs(AirtableClient(it.airtableToken)) }
    /**
     * A missing watermark row reads as a SyncMetaEntity with empty watermarks.
     */
    suspend fun syncMeta() = onIo { syncMetaDao.getOne() ?: SyncMetaEntity() }

    suspend fun cacheAllImages() = onIo {
        val client = AirtableClient(it.airtableToken)
        // Both lists are fetched in full; a failed product listing simply yields no photos.
        cacheImagesForImportedBatch(client.listAllFournisseurs(null), client.listAllProduitsWithOutcome(null).items)
    }

    /**
     * The URL is set before the job runs, so every client created inside the job points at the
     * configured server.
     */
    private suspend fun <T> onIo(job: suspend (SessionManager) -> T) = withContext(Dispatchers.IO) {
        val session = SessionManager(appContext)
        AirtableConfig.apiUrl = session.airtableApiUrl
        job(session)
    }

    internal fun exportPendingFournisseurs(client: AirtableClient): FournisseurExportResult {
        val errorLines = mutableListOf<String>()
        val exportedIds = mutableListOf<String>()
        // Each pending supplier is handled on its own; a refusal adds an error line and the loop
        // moves on.
        for (f in fourDao.getPendingExport()) {
            val rid = f.airtableRecordId
            val remote = Fournisseur(rid.orEmpty(), f.nom)
            // With no record id the supplier is created; an update counts only when it is
            // accepted, and then keeps the existing id.
            val (airtableId, serverMessage) =
                if (rid == null) client.createFournisseur(remote) else client.updateFournisseur(rid, remote).let { (ok, m) -> rid.takeIf { ok } to m }
            if (airtableId.isNullOrBlank()) {
                // A missing server message is reported as a refusal.
                errorLines.add("Fournisseur «${f.nom}» [${f.id}] : ${serverMessage ?: "refusé par Airtable."}")
                continue
            }
            // A created supplier takes its Airtable id, as products do, and its products follow.
            fourDao.deleteById(f.id)
            fourDao.upsert(f.copy(id = airtableId, airtableRecordId = airtableId, pendingExport = false))
            // This runs after the rekey, so products linked to f1, for example, now carry the id
            // Airtable returned.
            prodDao.relinkFournisseur(f.id, airtableId)
            exportedIds.add(airtableId)
        }
        return FournisseurExportResult(exportedIds, errorLines)
    }

    internal fun uploadPendingProduitPhoto(client: AirtableClient, recordId: String, path: String) =
        runCatching { File(path).let { client.uploadProduitPhoto(recordId, it.readBytes(), it.name) } }.getOrNull()

    /**
     * The supplier is looked up by its local id; an unknown or not-yet-exported supplier yields an
     * empty string.
     */
    internal fun resolveProduitFournisseurAirtableId(p: ProduitEntity) = fourDao.getById(p.fournisseurRecordId)?.airtableRecordId.orEmpty()

    /**
     * The watermarks only move forward: each one becomes the later of its stored value and the
     * newest DATE MODIFICATION among the re-fetched records. A record that cannot be fetched
     * contributes a blank, which never wins.
     */
    internal fun refreshAirtableModificationAfterExport(client: AirtableClient, fournisseurIds: List<String>, produitIds: List<String>) {
        val meta = syncMetaDao.getOne() ?: SyncMetaEntity()
        val four = fournisseurIds.map { client.getFournisseurById(it)?.airtableDateModification }.maxIsoInList()
        val prod = produitIds.map { client.getProduitById(it)?.airtableDateModification }.maxIsoInList()
        syncMetaDao.upsert(SyncMetaEntity(meta.id, maxIso8601Utc(meta.fournisseurModifiedSinceIso, four), maxIso8601Utc(meta.produitModifiedSinceIso, prod)))
    }

    /**
     * Flags names that contain #ERROR or that equal NaN.
     */
    internal fun isAirtableNomError(nom: String) = nom.contains("#ERROR") || nom == "NaN"

    internal fun cacheImagesForImportedBatch(fournisseurs: List<Fournisseur>, produits: List<ProduitLite>): Pair<Int, Int> {
        val dir = File(appContext.filesDir, "images").apply { mkdirs() }
        // A blank URL counts as a miss without any download, and so does any download or write
        // failure.
        fun cache(url: String, name: String) = url.isNotBlank() && runCatching { File(dir, name).writeBytes(AirtableClient.download(url)) }.isSuccess
        // Files are named after the record id, so a later run overwrites the same file; the result
        // is (cards, photos).
        return fournisseurs.count { cache(it.carteVisiteUrl, "carte_visite_${it.id}") } to produits.count { cache(it.photoUrl, "produit_${it.id}") }
    }
}
