package com.beltatia.platform

import java.net.HttpURLConnection
import java.net.URL

/** Posts [body] as JSON to [url] and returns the HTTP status. Blocks: call it off the main thread. */
internal fun postJson(url: String, body: String): Int {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.responseCode
    } finally {
        connection.disconnect()
    }
}
