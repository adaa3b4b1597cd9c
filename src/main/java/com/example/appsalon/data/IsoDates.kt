package com.example.appsalon.data

import java.time.Instant

/** One second past the watermark, the newest record already imported. */
fun isoUtcPlusBufferForIsAfter(iso: String): String = Instant.parse(iso).plusSeconds(1).toString()

/** The later of two ISO-8601 UTC instants; a blank one loses. */
fun maxIso8601Utc(a: String, b: String) = if (a.isBlank() || b.isNotBlank() && Instant.parse(b) > Instant.parse(a)) b else a

fun List<String?>.maxIsoInList(): String = fold("") { newest, iso -> maxIso8601Utc(newest, iso.orEmpty()) }
