/*
 * Brings Airtable data into the local database in one pass and returns a SyncReport with counts
 * and French status text. Fournisseurs, and produits when enabled, are fetched from a stored
 * modification watermark and upserted unless the local row is dirty, and then the watermark is
 * moved forward. Info pays, salons, types, équipe and paramètres are cleared and reloaded in full.
 * The SyncMetaEntity row is read or created first and saved after each watermark update, so the
 * fournisseur step must run before the produit step that copies it. Images are cached only for
 * records fetched incrementally.
 */
package com.example.appsalon.data.local

import com.example.appsalon.ProduitFieldDefaults
import com.example.appsalon.data.AirtableClient
import com.example.appsalon.data.Fournisseur
import com.example.appsalon.data.ProduitLite
import com.example.appsalon.data.SessionManager
import com.example.appsalon.data.isoUtcPlusBufferForIsAfter
import com.example.appsalon.data.maxIso8601Utc
import com.example.appsalon.data.maxIsoInList

internal suspend fun LocalSyncService.importFromAirtableBody(
    token: String,
    importProduits: Boolean,
): SyncReport {
    val client = AirtableClient(token)
    // When no meta row exists, a default one is created and stored so that later copies and
    // upserts have a row to update.
    var meta = syncMetaDao.getOne()
    if (meta == null) {
        meta = SyncMetaEntity()
        syncMetaDao.upsert(meta)
    }

    var impF = 0
    var skipF = 0
    // A non-blank stored watermark makes this an incremental run, and the since value is derived
    // from it by isoUtcPlusBufferForIsAfter. A blank watermark passes null to the listing.
    val fourIncremental = meta.fournisseurModifiedSinceIso.trim().isNotEmpty()
    val fourSince = meta.fournisseurModifiedSinceIso.trim().takeIf { it.isNotEmpty() }
        ?.let { isoUtcPlusBufferForIsAfter(it) }
    val fourImported = mutableListOf<Fournisseur>()
    val fourList = client.listAllFournisseurs(fourSince)
    for (remote in fourList) {
        val existing = fourDao.getByAirtableId(remote.id)
        // A local copy flagged dirty is skipped and counted, so the remote version never
        // overwrites it.
        if (existing != null && existing.dirty) {
            skipF++
            continue
        }
        fourDao.upsert(LocalMappers.fournisseurFromRemote(remote))
        fourImported.add(remote)
        impF++
    }
    // The new watermark is the later of the stored value and the newest airtableDateModification
    // in the fetched list. Because that list includes skipped dirty records, they count toward the
    // watermark too.
    val newFourWatermark =
        maxIso8601Utc(
            meta.fournisseurModifiedSinceIso,
            fourList.map { it.airtableDateModification }.maxIsoInList(),
        )
    meta = meta.copy(fournisseurModifiedSinceIso = newFourWatermark)
    syncMetaDao.upsert(meta)

    var impP = 0
    var skipP = 0
    var produitsImportDetail: String? = null
    val prodIncremental = meta.produitModifiedSinceIso.trim().isNotEmpty()
    val prodImported = mutableListOf<ProduitLite>()
    if (importProduits) {
        val prodSince = meta.produitModifiedSinceIso.trim().takeIf { it.isNotEmpty() }
            ?.let { isoUtcPlusBufferForIsAfter(it) }
        val produitsOutcome = client.listAllProduitsWithOutcome(prodSince)
        // An error message takes priority. A successful but empty result gets a hint naming the
        // table id. Otherwise the detail stays null.
        produitsImportDetail = produitsOutcome.error?.let { "Produits: $it" }
            ?: if (produitsOutcome.items.isEmpty()) {
                "Produits: 0 ligne (table ${produitsOutcome.tableId}). Si la base en contient : vérifier l’id dans AirtableConfig ou ajouter le scope schema.bases:read au token pour le bon id de table."
            } else {
                null
            }
        for (remote in produitsOutcome.items) {
            val existing = prodDao.getByAirtableId(remote.id)
            if (existing != null && existing.dirty) {
                skipP++
                continue
            }
            prodDao.upsert(LocalMappers.produitFromRemote(remote))
            prodImported.add(remote)
            impP++
        }
        val newProdWatermark =
            maxIso8601Utc(
                meta.produitModifiedSinceIso,
                produitsOutcome.items.map { it.airtableDateModification }.maxIsoInList(),
            )
        // Builds on the copied meta so the fournisseur watermark just saved is kept.
        syncMetaDao.upsert(meta.copy(produitModifiedSinceIso = newProdWatermark))

        // runCatching keeps a failure here from aborting the import, and the cached devise options
        // then stay as they were.
        runCatching {
            val deviseOptions = client.listProduitDeviseOptions()
            SessionManager(appContext).saveProduitDeviseOptionsCache(
                ProduitFieldDefaults.deviseOptionsForUi(deviseOptions),
            )
        }
    } else {
        produitsImportDetail =
            "Produits : import désactivé dans Administration — aucune liste ni image produit pour cet import."
    }

    // The fetch runs before clear(), so an exception from the client leaves the local table
    // untouched. An empty remote result still empties the table, because the clear always runs.
    val infoRows = client.listAllInfoPays().map(LocalMappers::infoPaysFromRemote)
    infoPaysDao.clear()
    if (infoRows.isNotEmpty()) {
        infoPaysDao.upsertAll(infoRows)
    }
    val salonRows = client.listAllSalonsFull().map(LocalMappers::salonFromRemote)
    salonDao.clear()
    if (salonRows.isNotEmpty()) {
        salonDao.upsertAll(salonRows)
    }
    val typeRows = client.listAllTypeProduitRows().map(LocalMappers::typeProduitFromRemote)
    typeProduitDao.clear()
    if (typeRows.isNotEmpty()) {
        typeProduitDao.upsertAll(typeRows)
    }
    val equipeRows = client.listAllEquipe().map(LocalMappers::equipeFromRemote)
    equipeDao.clear()
    if (equipeRows.isNotEmpty()) {
        equipeDao.upsertAll(equipeRows)
    }
    val paramRows = client.listAllParametre().map(LocalMappers::parametreFromRemote)
    parametreDao.clear()
    if (paramRows.isNotEmpty()) {
        parametreDao.upsertAll(paramRows)
    }

    // Images are only cached automatically for incremental imports.
    val (imgC, imgP) =
        if (!fourIncremental && (!importProduits || !prodIncremental)) {
            // Nothing is downloaded when fournisseurs are fully imported and produits are either
            // disabled or also fully imported.
            0 to 0
        } else {
            // Each list is passed only when its own side is incremental. With full fournisseurs
            // and incremental produits, for example, only produit images are cached.
            cacheImagesForImportedBatch(
                fournisseurs = if (fourIncremental) fourImported else emptyList(),
                produits = if (importProduits && prodIncremental) prodImported else emptyList(),
            )
        }

    val modeNote = buildString {
        if (fourIncremental) append("Fournisseurs : import incrémental. ") else append("Fournisseurs : import complet. ")
        when {
            !importProduits -> append("Produits : non importés (réglage). ")
            prodIncremental -> append("Produits : import incrémental. ")
            else -> append("Produits : import complet. ")
        }
        when {
            // Branch order matters here. The cases with produits disabled come first, so the third
            // branch fires only when both sides are full imports. The else branch covers the mixed
            // and fully incremental cases.
            !importProduits && fourIncremental ->
                append("Images : cache uniquement cartes visites (import incrémental fournisseurs).")
            !importProduits && !fourIncremental ->
                append("Images : aucun cache auto — utiliser « Images » pour les PJ.")
            !fourIncremental && !prodIncremental ->
                append("Images : aucun téléchargement automatique (import complet) — utiliser « Images » pour tout mettre en cache.")
            else ->
                append("Images : cache uniquement pour les fiches importées ci-dessus (pas de téléchargement massif).")
        }
    }

    // The reference-table counts are the number of rows fetched and written, not a count of rows
    // that changed.
    return SyncReport(
        "Import terminé. $modeNote",
        impF,
        skipF,
        impP,
        skipP,
        produitsImportDetail,
        infoRows.size,
        salonRows.size,
        typeRows.size,
        equipeRows.size,
        paramRows.size,
        imagesCarteVisitesCacheOk = imgC,
        imagesProduitsCacheOk = imgP,
    )
}
