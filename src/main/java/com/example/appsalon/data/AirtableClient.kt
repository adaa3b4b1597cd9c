/*
 * Calls the Airtable REST API through OkHttp for suppliers, products and five reference tables,
 * and maps the records to plain data classes. Every request goes through call, which adds the
 * bearer token and throws an IOException carrying the server's message on a non-2xx reply. listAll
 * follows offset pages and can filter on DATE MODIFICATION. The base URL is read from
 * AirtableConfig.apiUrl when a client is built, so that value must be set first. Writes return an
 * id-or-message pair instead of throwing.
 */
package com.example.appsalon.data

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.util.Base64
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object AirtableConfig {
    const val API_URL = "https://api.airtable.com"
    var apiUrl = API_URL // SessionManager's, set before each sync
    const val BASE_ID = "appSalonBase00001"
    const val FOURNISSEURS_TABLE = "tblFournisseurs"
    const val PRODUITS_TABLE = "tblProduits"
}

data class Fournisseur(val id: String, val nom: String, val carteVisiteUrl: String = "", val airtableDateModification: String = "")

data class ProduitLite(val id: String, val nom: String, val fournisseurRecordId: String = "", val photoUrl: String = "", val airtableDateModification: String = "")

data class RefRow(val id: String, val nom: String)

/**
 * Keeps the table id that was used even when listing failed; in that case items is empty and error
 * holds the message.
 */
class ProduitsOutcome(val items: List<ProduitLite>, val tableId: String, val error: String?)

class AirtableClient(private val token: String) {
    /**
     * Read once here, so a later change to AirtableConfig.apiUrl does not reach an existing
     * client.
     */
    private val api = AirtableConfig.apiUrl
    private val base = "$api/v0/${AirtableConfig.BASE_ID}/"
    private val fournisseurs = AirtableConfig.FOURNISSEURS_TABLE

    /**
     * Fetched once per client from the metadata endpoint; any failure, a missing PRODUITS table
     * included, leaves it null.
     */
    private val produitsSchema by lazy {
        runCatching { objects(call("$api/v0/meta/bases/${AirtableConfig.BASE_ID}/tables"), "tables").first { it.getString("name") == "PRODUITS" } }.getOrNull()
    }
    private val produits get() = produitsSchema?.getString("id") ?: AirtableConfig.PRODUITS_TABLE

    fun listAllFournisseurs(since: String?) = listAll(fournisseurs, since).map(::fournisseur)

    /**
     * Listing never throws here: a failure gives empty items plus the message.
     */
    fun listAllProduitsWithOutcome(since: String?) = produits.let { table ->
        runCatching { ProduitsOutcome(listAll(table, since).map(::produit), table, null) }.getOrElse { ProduitsOutcome(emptyList(), table, it.message) }
    }

    /**
     * Reads the choice names of the DEVISE field from the cached schema, so it needs the schema
     * lookup to have succeeded.
     */
    fun listProduitDeviseOptions() =
        objects(objects(produitsSchema!!, "fields").first { it.getString("name") == "DEVISE" }.getJSONObject("options"), "choices").map { it.getString("name") }

    fun listAllInfoPays() = listRefRows("tblInfoPays")
    fun listAllSalonsFull() = listRefRows("tblSalons")
    fun listAllTypeProduitRows() = listRefRows("tblTypeProduit")
    fun listAllEquipe() = listRefRows("tblEquipe")
    fun listAllParametre() = listRefRows("tblParametre")

    /**
     * Any failure, a 404 included, yields null.
     */
    fun getFournisseurById(id: String) = runCatching { fournisseur(call("$base$fournisseurs/$id")) }.getOrNull()
    fun getProduitById(id: String) = runCatching { produit(call("$base$produits/$id")) }.getOrNull()

    /**
     * Only NOM is sent for a supplier; the result is the new record id or the error message.
     */
    fun createFournisseur(f: Fournisseur) = save(fournisseurs, "POST", JSONObject().put("NOM", f.nom))
    fun createProduit(p: ProduitLite) = save(produits, "POST", fields(p))
    /**
     * accepted turns the returned id into a success flag and keeps the message.
     */
    fun updateFournisseur(id: String, f: Fournisseur) = save("$fournisseurs/$id", "PATCH", JSONObject().put("NOM", f.nom)).accepted()
    fun updateProduit(id: String, p: ProduitLite) = save("$produits/$id", "PATCH", fields(p)).accepted()

    fun uploadProduitPhoto(recordId: String, bytes: ByteArray, filename: String): String {
        // The file travels inline as base64, with its content type guessed from the file name.
        val body = JSONObject().put("filename", filename).put("file", Base64.getEncoder().encodeToString(bytes))
            .put("contentType", URLConnection.guessContentTypeFromName(filename) ?: "application/octet-stream")
        // Airtable takes uploads on its content host; any other address serves both.
        val content = "${api.replace("://api.", "://content.")}/v0/${AirtableConfig.BASE_ID}/$recordId/PHOTO/uploadAttachment"
        // Returns the url of the last PHOTO attachment on the updated record, or an empty string.
        return call(content, "POST", body).getJSONObject("fields").lastUrl("PHOTO")
    }

    /**
     * Any HTTP or JSON failure gives (null, message); success gives (id, null).
     */
    private fun save(path: String, method: String, fields: JSONObject): Pair<String?, String?> =
        runCatching { call(base + path, method, JSONObject().put("fields", fields)).getString("id") to null }.getOrElse { null to it.message }

    private fun Pair<String?, String?>.accepted() = (first != null) to second

    /**
     * FOURNISSEUR is sent as a one-element array of record ids; a blank id leaves the link out.
     */
    private fun fields(p: ProduitLite) = JSONObject().put("NOM", p.nom).apply {
        if (p.fournisseurRecordId.isNotBlank()) put("FOURNISSEUR", JSONArray().put(p.fournisseurRecordId))
    }

    /**
     * Reference tables are always read in full with no date filter; a missing NOM reads as empty.
     */
    private fun listRefRows(table: String) = listAll(table, null).map { RefRow(it.getString("id"), it.getJSONObject("fields").optString("NOM")) }

    private fun listAll(table: String, since: String?): List<JSONObject> {
        val records = mutableListOf<JSONObject>()
        var offset: String? = null
        do {
            val url = (base + table).toHttpUrl().newBuilder()
            // The since value goes verbatim inside the quotes, and IS_AFTER keeps only records
            // strictly later than it.
            since?.let { url.addQueryParameter("filterByFormula", "IS_AFTER({DATE MODIFICATION}, '$it')") }
            offset?.let { url.addQueryParameter("offset", it) }
            val page = call(url.toString())
            records += objects(page, "records")
            // The filter is added again on each page because every request is built afresh; a
            // missing or empty offset ends the loop.
            offset = page.optString("offset").ifEmpty { null }
        } while (offset != null)
        return records
    }

    private fun call(url: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(url).header("Authorization", "Bearer $token")
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        http.newCall(request).execute().use {
            // A blank body parses as an empty object, so a failed reply without content still
            // produces an error message.
            val json = JSONObject(it.body!!.string().ifBlank { "{}" })
            // The message comes from error.message when error is an object, and otherwise from the
            // error string.
            if (!it.isSuccessful) throw IOException("Airtable ${it.code} : ${json.optJSONObject("error")?.optString("message") ?: json.optString("error")}")
            return json
        }
    }

    private fun fournisseur(r: JSONObject) = with(r.getJSONObject("fields")) {
        Fournisseur(r.getString("id"), optString("NOM"), lastUrl("CARTE VISITE"), optString("DATE MODIFICATION"))
    }

    private fun produit(r: JSONObject) = with(r.getJSONObject("fields")) {
        // Only the first linked supplier is kept; when there is no link the id is empty.
        ProduitLite(r.getString("id"), optString("NOM"), optJSONArray("FOURNISSEUR")?.optString(0).orEmpty(), lastUrl("PHOTO"), optString("DATE MODIFICATION"))
    }

    /**
     * A missing field or an empty array gives an empty string.
     */
    private fun JSONObject.lastUrl(field: String) = optJSONArray(field)?.let { it.optJSONObject(it.length() - 1)?.optString("url") }.orEmpty()

    private fun objects(o: JSONObject, name: String) = o.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    companion object {
        private val http = OkHttpClient()
        /**
         * The download goes through java.net.URL, not OkHttp, and sends no token.
         */
        fun download(url: String) = URL(url).readBytes()
    }
}
