/*
 * Cleans currency choices for display: trims them, drops blanks and duplicates, and falls back to
 * EUR when none remain.
 */
package com.example.appsalon

object ProduitFieldDefaults {
    const val DEVISE = "EUR"

    fun deviseOptionsForUi(options: List<String>) =
        options.map { it.trim() }.filter { it.isNotEmpty() }.distinct().ifEmpty { listOf(DEVISE) }
}
