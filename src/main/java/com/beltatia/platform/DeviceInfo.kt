/*
 * Reads app, OS, locale, telephony and file-system facts about the running device through
 * stateless static calls on one object. Where a lookup can fail, the failure is caught and a fixed
 * value is returned instead: "0" or null for version data, "en" for language, "US" for region and
 * false for the root check. Language and region codes must pass a two-letter check before their
 * case is normalised. The region first comes from the SIM, then the network, then the default
 * locale, and only then is it checked. No call needs another to be made first.
 */
package com.beltatia.platform

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object DeviceInfo {

    private val tag = DeviceInfo::class.java.simpleName

    @JvmStatic
    fun getAppVersionCode(context: Context): String {
        // Stays 0 if the package lookup throws, so the caller gets "0" instead of an exception.
        var version = 0L
        try {
            version = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
            )
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(tag, "Couldn't get version code", e)
        }

        return version.toString()
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String? {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.w(tag, "Couldn't get version name", e)
            // A failed lookup is reported as null, not as an empty string.
            return null
        }

    }

    @JvmStatic
    fun getSystemVersion(): String {
        return Build.VERSION.RELEASE
    }

    @JvmStatic
    fun getSystemSdkInt(): Int {
        return Build.VERSION.SDK_INT
    }

    @JvmStatic
    fun getSystemBootTime(): Long {
        // Subtracting the milliseconds since boot from the current wall-clock time gives the boot
        // moment in epoch milliseconds. The result moves if the wall clock is changed after boot.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime()
    }

    @JvmStatic
    fun getLanguageCode(): String {
        val languageCode = Locale.getDefault().language

        // Three-letter codes such as "fil" fail the two-letter check and fall back to "en".
        if (!isValidLanguage(languageCode)) {
            Log.w(tag, "Illegal language code '$languageCode'")
            return "en"
        }
        return languageCode.toLowerCase(Locale.US)
    }

    @JvmStatic
    fun getRegionCode(context: Context): String {
        var regionCode: String? = null

        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Any exception from the telephony queries is swallowed and leaves regionCode null, so the
        // locale fallback below takes over.
        try {
            when {
                // The SIM country wins. The network country is read only when the SIM value is
                // empty and the phone type is not CDMA; otherwise regionCode stays null.
                !manager.simCountryIso.isNullOrEmpty() -> regionCode = manager.simCountryIso
                TelephonyManager.PHONE_TYPE_CDMA != manager.phoneType -> when {
                    !manager.networkCountryIso.isNullOrEmpty() -> regionCode = manager.networkCountryIso
                }
            }
        } catch (ignored: Exception) {
        }

        if (regionCode == null) {
            regionCode = getSystemRegionCode()
        }

        if (!isValidRegion(regionCode)) {
            Log.w(tag, "Illegal region code '$regionCode'")
            return "US"
        }
        // The !! cannot fail here because isValidRegion rejects null. For example, a SIM value of
        // "gb" becomes "GB".
        return regionCode!!.toUpperCase(Locale.US)
    }

    @JvmStatic
    fun getRegionTimezone(): String {
        val timeZone = TimeZone.getDefault()
        val calendar = GregorianCalendar.getInstance(timeZone)
        val offsetInMillis = timeZone.getOffset(calendar.timeInMillis)

        // Both values are truncated first and made absolute afterwards. For -9000000 ms, hours =
        // abs(-2) = 2 and minutes = abs(-150 % 60) = 30, which gives "-0230".
        val offsetHours = abs(offsetInMillis / (60 * 60 * 1000))
        val offsetMinutes = abs(offsetInMillis / (60 * 1000) % 60)
        val offsetSign = if (offsetInMillis >= 0) "+" else "-"

        // The result is a sign followed by zero-padded HHMM, for example "+0530" for an offset of
        // 19800000 ms.
        return String.format(Locale.US, "%s%02d%02d", offsetSign, offsetHours, offsetMinutes)
    }

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL

    @JvmStatic
    fun isRooted(): Boolean {

        try {
            val paths = arrayOf(
                "/system/app/Superuser.apk", "/sbin/su",
                "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su"
            )
            // Returns true at the first listed path that exists. A SecurityException during the
            // checks leads to false.
            for (path in paths) {
                if (File(path).exists()) {
                    return true
                }
            }
        } catch (ignored: SecurityException) {
        }

        return false
    }

    private fun isValidLanguage(languageCode: String?): Boolean {
        return !TextUtils.isEmpty(languageCode) &&
                (2 == languageCode!!.length) &&
                Character.isLetter(languageCode[0]) &&
                Character.isLetter(languageCode[1])
    }

    private fun getSystemRegionCode(): String? {
        return Locale.getDefault().country
    }

    private fun isValidRegion(regionCode: String?): Boolean {
        return !TextUtils.isEmpty(regionCode) &&
                (2 == regionCode!!.length) &&
                Character.isLetter(regionCode[0]) &&
                Character.isLetter(regionCode[1])
    }
}
