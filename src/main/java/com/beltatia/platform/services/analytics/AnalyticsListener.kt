/*
 * Callbacks for session start, session end and each posted event.
 */
package com.beltatia.platform.services.analytics

interface AnalyticsListener {
    fun onSessionStarted()

    fun onSessionEnded()

    fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean)
}
