/*
 * Builds the config server address and its query string. The address comes from the system
 * property when it is set, otherwise from the built-in default. The query is form-encoded
 * key=value pairs joined by &.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import com.beltatia.platform.DeviceInfo
import java.net.URLEncoder

/** The remote config server's address (the system property [SERVER_URL_PROPERTY]) and query. */
object RemoteConfigUrl {
    const val SERVER_URL_PROPERTY = "beltatia.remoteconfig.url"
    private const val DEFAULT_SERVER_URL = "https://config.beltatia.com/v1/config"

    /**
     * System.getProperty with a default returns that default when the property is missing, so the
     * non-null assertion holds.
     */
    fun getServerUrl(): String = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)!!

    /** The app and device the config is asked for, e.g. "app_id=com.game&app_version=1.2&...". */
    @JvmStatic
    fun getQueryBasicParameters(context: Context): String = toQuery(
        mapOf(
            "app_id" to context.packageName,
            "app_version" to (DeviceInfo.getAppVersionName(context) ?: ""),
            "build" to DeviceInfo.getAppVersionCode(context),
            "os" to "android",
            "os_version" to DeviceInfo.getSystemVersion(),
            "language" to DeviceInfo.getLanguageCode(),
            "region" to DeviceInfo.getRegionCode(context),
            "device_model" to DeviceInfo.getDeviceModel()
        )
    )

    /**
     * Keys and values are form-encoded, so a space becomes +, e.g. "a b" gives "a+b". Pairs keep
     * the map's iteration order.
     */
    fun toQuery(params: Map<String, String>): String =
        params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
}
