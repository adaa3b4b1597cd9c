/*
 * Keeps the admin settings in the private "session" SharedPreferences file, each stored under its
 * Kotlin property name through the Setting delegate.
 */
package com.example.appsalon.data

import android.content.Context
import kotlin.reflect.KProperty

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    var airtableToken by Setting("")
    var airtableApiUrl by Setting(AirtableConfig.API_URL)
    var importProduits by Setting(true)
    var connectedMode by Setting(false)
    var debugSyncDates by Setting(false)

    /**
     * The options are joined with newlines into one string.
     */
    fun saveProduitDeviseOptionsCache(options: List<String>) = prefs.edit().putString("produitDeviseOptions", options.joinToString("\n")).apply()

    private inner class Setting<T : Any>(private val default: T) {
        @Suppress("UNCHECKED_CAST")
        operator fun getValue(owner: Any, property: KProperty<*>) = prefs.all[property.name] as T? ?: default

        operator fun setValue(owner: Any, property: KProperty<*>, value: T) = prefs.edit().apply {
            // Booleans keep their type; every other value is stored with toString, and apply
            // writes asynchronously.
            if (value is Boolean) putBoolean(property.name, value) else putString(property.name, value.toString())
        }.apply()
    }
}
