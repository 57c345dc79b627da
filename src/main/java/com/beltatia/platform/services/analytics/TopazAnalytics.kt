/*
 * Buffers session starts, session ends, events and screens as JSON records, each tagged with the
 * current session id and the time. triggerAllEventsUpload drains the buffer under its lock and
 * wraps the records with the app id, platform and AnalyticsManager's header. It then posts them on
 * one background thread. A failed post puts its records back at the front of the buffer, so they
 * precede anything kept in the meantime.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import android.util.Log
import com.beltatia.platform.postJson
import com.beltatia.platform.services.analytics.topaz.Constants
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The analytics provider that AnalyticsManager creates. It keeps the sessions, events and screens
 * it is given, and triggerAllEventsUpload sends them with AnalyticsManager's header to the
 * analytics server, whose address is the system property [SERVER_URL_PROPERTY].
 */
class TopazAnalytics(
    singleActivity: Boolean,
    private val platform: SupportedPlatforms,
    private val isDebug: Boolean,
    private val appId: String
) : AnalyticsProvider {

    /**
     * Always touched under its own lock, because keep runs on callers' threads and the upload
     * thread re-adds failed batches.
     */
    private val pendingRecords = mutableListOf<JSONObject>()
    private val uploadExecutor = Executors.newSingleThreadExecutor()
    /**
     * Empty until the first startSession, so records kept before then carry an empty session id.
     */
    private var sessionId = ""

    override fun startSession(context: Context) {
        // The count is raised here, so isFirstRun turns false at the second startSession.
        AnalyticsInfoRetriever.incrementSessionCount(context)
        sessionId = UUID.randomUUID().toString()
        keep("session_start", "")
    }

    override fun endSession(context: Context) {
        keep("session_end", "")
    }

    override fun sendEvent(name: String, params: Map<String, String>) {
        keep("event", name, params)
    }

    override fun trackScreen(screenName: String) {
        keep("screen", screenName)
    }

    /** Uploads on a background thread; a failed upload keeps its records for the next one. */
    fun triggerAllEventsUpload() {
        // Copying and clearing under one lock means records kept during the upload go to the next
        // batch.
        val records = synchronized(pendingRecords) {
            pendingRecords.toList().also { pendingRecords.clear() }
        }
        if (records.isEmpty()) {
            return
        }
        val body = JSONObject()
            .put("app_id", appId)
            .put("platform", platform.name)
            .put("header", JSONObject(AnalyticsManager.getInstance().createHeader()))
            .put("records", JSONArray(records))
        // The single thread runs uploads one at a time, in the order they were triggered.
        uploadExecutor.execute {
            try {
                upload(body.toString())
                log("Uploaded ${records.size} records")
            } catch (e: Exception) {
                log("Upload failed, keeping ${records.size} records: $e")
                // Index 0 keeps the order: with a failed batch [a, b] and c kept meanwhile, the
                // buffer becomes [a, b, c].
                synchronized(pendingRecords) { pendingRecords.addAll(0, records) }
                if (isDebug) {
                    Log.w(TAG, e)
                }
            }
        }
    }

    private fun keep(type: String, name: String, params: Map<String, String> = emptyMap()) {
        val record = JSONObject()
            .put("type", type)
            .put("name", name)
            .put("params", JSONObject(params))
            .put("session_id", sessionId)
            .put("time", System.currentTimeMillis())
        synchronized(pendingRecords) { pendingRecords.add(record) }
        log("Kept $type $name")
    }

    private fun upload(body: String) {
        // The property is read on every upload, so changing it redirects later uploads.
        val status = postJson(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)!!, body)
        // Any status outside 2xx throws, which sends the batch back to the buffer through the
        // catch above.
        if (status !in 200..299) {
            throw IllegalStateException("Analytics server answered $status")
        }
    }

    private fun log(message: String) {
        if (Constants.IS_LOGGABLE) {
            Log.d(TAG, message)
        }
    }

    companion object {
        private const val TAG = "TopazAnalytics"
        const val SERVER_URL_PROPERTY = "beltatia.analytics.url"
        private const val DEFAULT_SERVER_URL = "https://topaz.beltatia.com/v1/events"
    }
}
