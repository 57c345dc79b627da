package com.beltatia.platform.services.analytics

import android.content.Context
import android.content.SharedPreferences
import com.beltatia.platform.DeviceInfo
import com.beltatia.platform.PlatformIdentification
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Install and session figures, kept in preferences. The first read of any of them records the
 * install: its id, activation time and app version.
 */
object AnalyticsInfoRetriever {
    private const val PREFS_NAME = "AnalyticsInfo"
    private const val FIRST_INSTALL_ID = "first_install_id"
    private const val ACTIVATION_TIME = "activation_time"
    private const val FIRST_INSTALL_APP_VERSION = "first_install_app_version"
    private const val SESSION_COUNT = "session_count"

    @JvmStatic
    fun getFirstInstallId(context: Context): String =
        installRecord(context).getString(FIRST_INSTALL_ID, "")!!

    /** Blocks on Play Services, so call it off the main thread; "" when it can't be had. */
    @JvmStatic
    fun getAdvertisingId(context: Context): String? = PlatformIdentification.getAdId(context)

    /** True until a second session has started. */
    @JvmStatic
    fun isFirstRun(context: Context): Boolean = getSessionCount(context) <= 1

    /**
     * False when the install record is older than this installation of the app, which happens when
     * the preferences came back from a backup after a reinstall.
     */
    @JvmStatic
    fun isFirstInstall(context: Context): Boolean {
        val installTime = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        return installRecord(context).getLong(ACTIVATION_TIME, 0) >= installTime
    }

    /** The activation time in UTC, e.g. "2026-12-16 20:15:01". */
    @JvmStatic
    fun getActivationDate(context: Context): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(installRecord(context).getLong(ACTIVATION_TIME, 0)))
    }

    @JvmStatic
    fun getSessionCount(context: Context): Long = prefs(context).getLong(SESSION_COUNT, 0)

    @JvmStatic
    fun getFirstInstallAppVersion(context: Context): String =
        installRecord(context).getString(FIRST_INSTALL_APP_VERSION, "")!!

    internal fun incrementSessionCount(context: Context) {
        val prefs = installRecord(context)
        prefs.edit().putLong(SESSION_COUNT, prefs.getLong(SESSION_COUNT, 0) + 1).apply()
    }

    @Synchronized
    private fun installRecord(context: Context): SharedPreferences {
        val prefs = prefs(context)
        if (!prefs.contains(FIRST_INSTALL_ID)) {
            // An id stored by an earlier version of the app is kept as the first install id.
            val id = PlatformIdentification.getLegacyDeviceId(context).ifEmpty { UUID.randomUUID().toString() }
            prefs.edit()
                .putString(FIRST_INSTALL_ID, id)
                .putLong(ACTIVATION_TIME, System.currentTimeMillis())
                .putString(FIRST_INSTALL_APP_VERSION, DeviceInfo.getAppVersionName(context) ?: "")
                .apply()
        }
        return prefs
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
