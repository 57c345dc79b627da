package com.beltatia.platform.services.analytics

/** An event kept while no session is open; stored as JSON and read back with Gson. */
data class Event(val name: String, val params: Map<String, String>, val unique: Boolean)
