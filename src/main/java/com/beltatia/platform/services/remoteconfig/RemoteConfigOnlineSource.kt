/*
 * Fetches the config text over HTTP on a new thread for each retrieve call. It hands the text, or
 * the failure, to the listener on that same thread. The query holds the basic device parameters,
 * followed by additionalParams when there are any.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import com.tfg.libs.core.Logger
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the config JSON from the remote config server on its own thread, asking with the basic
 * query parameters and the callbacks' additional ones.
 */
class RemoteConfigOnlineSource(
    private val context: Context,
    private val additionalParams: Map<String, String>?,
    private val debug: Boolean
) : RemoteConfigSource {

    override fun retrieve(listener: RemoteConfigSource.Listener) {
        Thread({
            try {
                // Any exception, including a non-2xx answer, goes to onError instead of onSuccess.
                // Listener calls run off the main thread.
                listener.onSuccess(fetch())
            } catch (e: Exception) {
                Logger.warn(this, e)
                listener.onError(e)
            }
        }, "android_RemoteConfigOnlineSource").start()
    }

    private fun fetch(): String {
        var query = RemoteConfigUrl.getQueryBasicParameters(context)
        if (!additionalParams.isNullOrEmpty()) {
            query += "&" + RemoteConfigUrl.toQuery(additionalParams)
        }
        val url = RemoteConfigUrl.getServerUrl() + "?" + query
        if (debug) {
            Logger.log(this, "Fetching remote config: %s", url)
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Only 2xx answers are read. Anything else throws, and the finally block still
            // disconnects.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Remote config server answered ${connection.responseCode}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
