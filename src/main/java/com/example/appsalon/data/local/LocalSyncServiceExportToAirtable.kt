/*
 * Exports locally pending suppliers and products to Airtable and returns a SyncReport with counts
 * and error messages. Suppliers go first through exportPendingFournisseurs, then each product from
 * getPendingExport is either updated, when it already has an Airtable record id, or created, with
 * any pending photo uploaded along the way. A created product is re-keyed: its local row is
 * deleted and stored again under the Airtable id. If anything was exported, modification markers
 * are refreshed for the exported ids before the summary text is built. A failing product adds to
 * the error count and messages instead of stopping the loop.
 */
package com.example.appsalon.data.local

import com.example.appsalon.data.AirtableClient

internal suspend fun LocalSyncService.exportToAirtableBody(syncToken: String): SyncReport {
    val client = AirtableClient(syncToken)
    // expF and expP count exported suppliers and products, and err counts failures; readable
    // messages for them go into errorLines.
    var expF = 0
    var expP = 0
    var err = 0
    val errorLines = mutableListOf<String>()
    val exportedFourAirtableIds = mutableListOf<String>()
    val exportedProdAirtableIds = mutableListOf<String>()
    val pendFo = exportPendingFournisseurs(client)
    expF += pendFo.exportedCount
    err += pendFo.errorCount
    errorLines.addAll(pendFo.errorLines)
    exportedFourAirtableIds.addAll(pendFo.exportedAirtableIds)
    for (pending in prodDao.getPendingExport()) {
        // p is a var so that the error messages, including the one in the catch, use the latest
        // copy with the updated photo fields.
        var p = pending
        try {
            val rid = p.airtableRecordId
            // A record id sends the product down the update path; the continue at the end of it
            // skips creation.
            if (rid != null) {
                if (p.pendingPhotoLocalPath.isNotBlank()) {
                    val url = uploadPendingProduitPhoto(client, rid, p.pendingPhotoLocalPath)
                    // A null url means the upload failed and the photo stays pending. A blank url
                    // keeps the old photoUrl. The field update runs in both cases.
                    if (url != null) {
                        p = p.copy(photoUrl = url.ifBlank { p.photoUrl }, pendingPhotoLocalPath = "")
                        prodDao.upsert(p)
                    }
                }
                val update = LocalMappers.produitToUpdate(p).copy(fournisseurRecordId = resolveProduitFournisseurAirtableId(p))
                val (ok, serverMessage) = client.updateProduit(rid, update)
                if (ok) {
                    // On success the row is stored as synced and no longer pending; on refusal the
                    // local row is left as it was.
                    prodDao.upsert(p.copy(localOnly = false, synced = true, pendingExport = false))
                    exportedProdAirtableIds.add(rid)
                    expP++
                } else {
                    err++
                    errorLines.add("Produit «${p.nom}» [${p.id}] : ${serverMessage ?: "mise à jour Airtable refusée."}")
                }
                continue
            }
            val fourId = resolveProduitFournisseurAirtableId(p)
            val draft = LocalMappers.produitToDraft(p).copy(fournisseurRecordId = fourId)
            val (airtableId, serverMessage) = client.createProduit(draft)
            // A null or blank id is treated as a refused creation.
            if (airtableId != null && airtableId.isNotBlank()) {
                var merged = p.copy(
                    id = airtableId,
                    airtableRecordId = airtableId,
                    fournisseurRecordId = fourId.ifBlank { p.fournisseurRecordId },
                    localOnly = false,
                )
                if (p.pendingPhotoLocalPath.isNotBlank()) {
                    val url = uploadPendingProduitPhoto(client, airtableId, p.pendingPhotoLocalPath)
                    merged = if (url != null) {
                        merged.copy(
                            photoUrl = url.ifBlank { merged.photoUrl },
                            pendingPhotoLocalPath = "",
                            synced = true,
                            pendingExport = false,
                        )
                    } else {
                        // Upload failed: keep the product pending for the next export.
                        merged.copy(synced = false, pendingExport = true)
                    }
                } else {
                    merged = merged.copy(synced = true, pendingExport = false)
                }
                // The created record is read back, and its trimmed name replaces the local one
                // only when it is non-blank and isAirtableNomError does not flag it; for example,
                // "  Gel " becomes "Gel".
                val fromAt = client.getProduitById(airtableId)
                if (fromAt != null) {
                    val nom = fromAt.nom.trim()
                    val bad = isAirtableNomError(nom)
                    merged = merged.copy(nom = if (bad) merged.nom else nom.ifBlank { merged.nom })
                }
                // The local id becomes the Airtable id: replace the old row.
                prodDao.deleteById(p.id)
                prodDao.upsert(merged)
                exportedProdAirtableIds.add(airtableId)
                expP++
            } else {
                err++
                errorLines.add("Produit «${p.nom}» [${p.id}] : création refusée — ${serverMessage ?: "erreur inconnue"}")
            }
        } catch (ex: Exception) {
            err++
            errorLines.add("Produit «${p.nom}» [${p.id}] : ${ex.message ?: ex.javaClass.simpleName}")
        }
    }
    // If every supplier and product failed, the refresh is skipped and the summary leaves out the
    // marker sentence.
    if (exportedFourAirtableIds.isNotEmpty() || exportedProdAirtableIds.isNotEmpty()) {
        refreshAirtableModificationAfterExport(client, exportedFourAirtableIds, exportedProdAirtableIds)
    }
    val summaryText = buildString {
        if (errorLines.isEmpty()) {
            append("Export terminé.")
        } else {
            // For example, two error lines give "Export terminé avec 2 erreur(s).".
            append("Export terminé avec ${errorLines.size} erreur(s).")
        }
        if (exportedFourAirtableIds.isNotEmpty() || exportedProdAirtableIds.isNotEmpty()) {
            append(" Repères DATE MODIFICATION (import incrémental) alignés avec Airtable.")
        }
    }
    return SyncReport(
        summary = summaryText,
        exportedFournisseurs = expF,
        exportedProduits = expP,
        errorCount = err,
        errorLines = errorLines.toList(),
    )
}
