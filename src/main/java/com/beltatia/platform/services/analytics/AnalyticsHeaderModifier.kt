package com.beltatia.platform.services.analytics

/** Edits the header that goes with every events upload. */
fun interface AnalyticsHeaderModifier {
    fun editHeader(header: MutableMap<String, String>)
}
