/*
 * Runs an admin screen where three switches save their state through SessionManager and four
 * buttons run LocalSyncService jobs whose report lines fill the log view. Every job goes through
 * runsJob: it shows a busy marker, runs the job on the main scope, turns any failure into one
 * error line, redraws the sync-date panel and then writes the log.
 */
package com.example.appsalon

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.example.appsalon.data.SessionManager
import com.example.appsalon.data.local.LocalSyncService
import com.example.appsalon.databinding.FragmentAdminBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var binding: FragmentAdminBinding
    /**
     * This is internal, and tests reach the DAOs through it; because it is lazy, the Room database
     * is built only on first use.
     */
    internal val sync by lazy { LocalSyncService(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FragmentAdminBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val session = SessionManager(this)
        with(binding) {
            // The switches are set from the saved values before their listeners are attached, so
            // this first setting writes nothing back.
            switchImportProduits.isChecked = session.importProduits
            switchConnectedMode.isChecked = session.connectedMode
            switchDebugSyncDates.isChecked = session.debugSyncDates
            switchImportProduits.setOnCheckedChangeListener { _, on -> session.importProduits = on }
            switchConnectedMode.setOnCheckedChangeListener { _, on -> session.connectedMode = on }
            switchDebugSyncDates.setOnCheckedChangeListener { _, on ->
                session.debugSyncDates = on
                // The date panel is redrawn at once, reading the switch itself.
                scope.launch { showSyncDates() }
            }
            // listOfNotNull drops produitsImportDetail when it is null; every other entry becomes
            // one log line.
            buttonImportAirtable.runsJob {
                with(sync.importFromAirtable()) {
                    listOfNotNull(
                        summary,
                        "Fournisseurs : $importedFournisseurs importé(s), $skippedFournisseurs ignoré(s)",
                        "Produits : $importedProduits importé(s), $skippedProduits ignoré(s)",
                        produitsImportDetail,
                        "Références : $infoPaysCount pays, $salonsCount salon(s), $typesProduitCount type(s) de produit, " +
                            "$equipeCount membre(s) d’équipe, $parametresCount paramètre(s)",
                        imagesText(imagesCarteVisitesCacheOk, imagesProduitsCacheOk),
                    )
                }
            }
            buttonExportAirtable.runsJob {
                with(sync.exportToAirtable()) {
                    // The error lines are appended after the two summary lines, each on its own
                    // line.
                    listOf(summary, "Exportés : $exportedFournisseurs fournisseur(s), $exportedProduits produit(s) ; erreurs : $errorCount") + errorLines
                }
            }
            buttonExportFournisseurs.runsJob {
                with(sync.exportFournisseurs()) { listOf("Fournisseurs exportés : $exportedCount, erreurs : $errorCount") + errorLines }
            }
            // cacheAllImages returns the card count first and the photo count second.
            buttonSyncImages.runsJob { sync.cacheAllImages().let { listOf(imagesText(it.first, it.second)) } }
            buttonAdminBack.setOnClickListener { finish() }
        }
        scope.launch { showSyncDates() }
    }

    private fun imagesText(cartes: Int, photos: Int) = "Images en cache : $cartes carte(s) de visite, $photos photo(s) produit"

    /**
     * Turns a job into a click handler; the "En cours…" text stays until the job has ended, and
     * the test polls for that.
     */
    private fun View.runsJob(job: suspend () -> List<String>) = setOnClickListener {
        binding.textAdminLog.text = "En cours…"
        scope.launch {
            // Any exception becomes a single "Erreur :" line with its message, or with the class
            // name when there is no message.
            val log = runCatching { job().joinToString("\n") }.getOrElse { "Erreur : ${it.message ?: it.javaClass.simpleName}" }
            // The dates are reread before the log changes, so once the busy text is gone the panel
            // already shows any watermark the job moved.
            showSyncDates()
            binding.textAdminLog.text = log
        }
    }

    private suspend fun showSyncDates() {
        val on = binding.switchDebugSyncDates.isChecked
        binding.textDebugSyncInfo.visibility = if (on) View.VISIBLE else View.GONE
        if (on) {
            val meta = sync.syncMeta()
            // An empty watermark, meaning none recorded yet, is shown as a dash.
            binding.textDebugSyncInfo.text = "Repères DATE MODIFICATION\nFournisseurs : ${meta.fournisseurModifiedSinceIso.ifEmpty { "—" }}\n" +
                "Produits : ${meta.produitModifiedSinceIso.ifEmpty { "—" }}"
        }
    }
}
