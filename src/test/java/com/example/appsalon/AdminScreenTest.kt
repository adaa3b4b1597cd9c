/*
 * Robolectric tests drive the admin screen against a local Python HTTP server started before each
 * test from a JSON data file. The port the server prints becomes the API URL saved in the session.
 * Helpers open the activity, run DAO calls off the main thread, and click a view and then spin the
 * main looper until the log leaves its busy text, before checking fragments of the log. The three
 * tests cover switch persistence, incremental import that keeps local edits, and export of
 * suppliers before products, with refused rows left pending.
 */
package com.example.appsalon

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.widget.Switch
import android.widget.TextView
import com.example.appsalon.data.AirtableClient
import com.example.appsalon.data.SessionManager
import com.example.appsalon.data.local.FournisseurEntity
import com.example.appsalon.data.local.ProduitEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/**
 * setup() runs create, start and resume, so the listeners and the first date-panel pass are in
 * place.
 */
private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Room refuses queries on the main thread by default, so DAO work runs on IO and blocks until it
 * is done.
 */
private fun <T> db(block: () -> T) = runBlocking(Dispatchers.IO) { block() }

private fun MainActivity.view(id: Int) = findViewById<TextView>(id)!!

/**
 * Idling lets the launched coroutines resume and the sleep gives the IO work time; the loop stops
 * once the log no longer starts with the busy marker, and each part must then appear in the log.
 */
private fun MainActivity.click(id: Int, vararg parts: String) {
    view(id).performClick()
    do {
        idleMainLooper()
        Thread.sleep(10)
    } while (view(R.id.text_admin_log).text.startsWith("En cours"))
    // assertTrue takes the whole log as its failure message.
    val log = view(R.id.text_admin_log).text.toString().also(::println)
    parts.forEach { assertTrue(log, it in log) }
}

@RunWith(RobolectricTestRunner::class)
class AdminScreenTest {
    private lateinit var standIn: Process

    @Before
    fun startStandIn() = startStandIn("stubs/airtable_data.json")

    private fun startStandIn(data: String) {
        standIn = ProcessBuilder("python3", "stubs/airtable_stub.py", data, "pat", "0", "2").start()
        // The first line the server writes to stdout is read as its port.
        val url = "http://localhost:" + standIn.inputStream.bufferedReader().readLine()
        // The session is saved before any activity opens, and onIo reads it fresh for every job.
        SessionManager(getApplication()).apply { airtableToken = "pat"; airtableApiUrl = url; connectedMode = true }
    }

    @After
    fun stopStandIn() = standIn.destroy()

    @Test
    fun switchesAreSavedAndShownAgain() {
        val switches = listOf(R.id.switch_import_produits, R.id.switch_connected_mode, R.id.switch_debug_sync_dates)
        with(open()) {
            switches.forEach { view(it).performClick() }
            click(R.id.button_import_airtable, "Produits : non importés")
            // The supplier watermark is set, while the product one still shows the dash because
            // products were not imported.
            assertTrue(view(R.id.text_debug_sync_info).text.endsWith("Fournisseurs : 2026-01-12T15:30:00.000Z\nProduits : —"))
        }
        with(open()) {
            assertEquals(listOf(false, false, true), switches.map { (view(it) as Switch).isChecked })
            // Turning the switch off sets the panel to GONE, so isShown is false.
            click(R.id.switch_debug_sync_dates)
            assertEquals(false, view(R.id.text_debug_sync_info).isShown)
            click(R.id.button_admin_back)
            assertTrue(isFinishing)
        }
    }

    @Test
    fun importSkipsLocalEditsThenFetchesOnlyWhatChanged() = with(open()) {
        // A pending local edit to a product that also exists remotely must survive the import, and
        // it is counted as ignored.
        db { sync.prodDao.upsert(ProduitEntity("recProdLaque", "recProdLaque", "Ma laque", pendingExport = true)) }
        click(R.id.button_import_airtable, "Produits : 2 importé(s), 1 ignoré(s)", "2 pays, 1 salon(s), 1 type(s) de produit, 1 membre(s)")
        db {
            sync.fourDao.upsert(FournisseurEntity("recFourDurand", "recFourDurand", "Durand & Fils", pendingExport = true))
            // Marks an existing supplier as edited locally and fixes the product watermark, which
            // the next import must neither use to fetch old products nor lower.
            sync.syncMetaDao.run { upsert(getOne()!!.copy(produitModifiedSinceIso = "2030-01-01T00:00:00Z")) }
        }
        click(R.id.button_export_fournisseurs, "exportés : 1, erreurs : 0")
        // The second import brings only what changed after the watermarks: one supplier and no
        // products.
        click(R.id.button_import_airtable, "Fournisseurs : 1 importé(s)", "Produits: 0 ligne", "1 carte(s) de visite, 0 photo(s)")
        assertEquals(listOf("Ma laque", "2030-01-01T00:00:00Z"), db { listOf(sync.prodDao.getByAirtableId("recProdLaque")!!.nom, sync.syncMetaDao.getOne()!!.produitModifiedSinceIso) })
        // Image sync ignores the watermarks and downloads every card and every photo.
        click(R.id.button_sync_images, "1 carte(s) de visite, 1 photo(s) produit")
        assertEquals("photo", File(filesDir, "images/produit_recProdShampooing").readText())
        standIn.destroy()
        // Restarts the server on a copy of the data with the reference table renamed, so the
        // InfoPays listing fails.
        startStandIn(File("target/sans_pays.json").apply { writeText(File("stubs/airtable_data.json").readText().replace("tblInfoPays", "tblPays")) }.path)
        click(R.id.button_import_airtable, "tblInfoPays introuvable")
        // Read through raw SQLite: the failed import left the two earlier InfoPays rows in place.
        assertEquals(2L, db { DatabaseUtils.queryNumEntries(SQLiteDatabase.openDatabase(getDatabasePath("appsalon.db").path, null, 0), "InfoPaysEntity") })
    }

    @Test
    fun exportSendsSuppliersThenProductsAndKeepsRefusedOnesPending() = with(open()) {
        db {
            // A new supplier with no record id, and a product linked to it by its local id.
            sync.fourDao.upsert(FournisseurEntity("f1", nom = "Neuf", pendingExport = true))
            listOf(
                ProduitEntity("p1", nom = "Gel", fournisseurRecordId = "f1", pendingExport = true),
                ProduitEntity("recProdBrosse", "recProdBrosse", "Brosse ronde", pendingPhotoLocalPath = "pom.xml", pendingExport = true),
                ProduitEntity("recProdLaque", "recProdLaque", "Laque extra", pendingExport = true),
                ProduitEntity("p2", "recInconnu", "Ancien", pendingExport = true),
                ProduitEntity("p3", pendingPhotoLocalPath = "absent.png", pendingExport = true),
            ).forEach(sync.prodDao::upsert)
        }
        // Of the five products, p2 is refused because its record id is unknown to the server, and
        // the other four are counted as exported.
        click(R.id.button_export_airtable, "1 fournisseur(s), 4 produit(s) ; erreurs : 1", "«Ancien» [p2] : Airtable 404")
        val remote = AirtableClient("pat")
        val gel = remote.listAllProduitsWithOutcome(null).items.single { it.nom == "Gel" }
        // Gel's link now points at the Airtable id the new supplier received.
        assertEquals(remote.listAllFournisseurs(null).single { it.nom == "Neuf" }.id, gel.fournisseurRecordId)
        assertEquals(listOf("Laque extra", "Brosse ronde"), listOf("recProdLaque", "recProdBrosse").map { remote.getProduitById(it)!!.nom })
        assertTrue(db { sync.prodDao.getByAirtableId("recProdBrosse")!!.photoUrl }.endsWith("pom.xml"))
        // The first two pending rows by id are the refused p2 and p3, whose photo file does not
        // exist.
        val (p2, p3) = db { sync.prodDao.getPendingExport() }.sortedBy { it.id }
        // p3 was created and rekeyed to its Airtable id yet stays pending, and Gel's local row is
        // keyed by its Airtable id.
        assertEquals(listOf("p2", p3.airtableRecordId, gel.id), listOf(p2.id, p3.id, db { sync.prodDao.getByAirtableId(gel.id)!!.id }))
    }
}
