package com.beltatia.platform.services.analytics

/** Edits the params of each event before it reaches the providers. */
fun interface AnalyticsEventModifier {
    fun editParameters(name: String, params: MutableMap<String, String>)
}
