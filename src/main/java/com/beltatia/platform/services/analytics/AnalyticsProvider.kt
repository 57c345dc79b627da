package com.beltatia.platform.services.analytics

import android.content.Context

/** A destination of analytics sessions, events and screens. */
interface AnalyticsProvider {
    fun startSession(context: Context)

    fun endSession(context: Context)

    fun sendEvent(name: String, params: Map<String, String>)

    fun trackScreen(screenName: String)
}
