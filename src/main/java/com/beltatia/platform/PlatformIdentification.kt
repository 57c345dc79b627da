package com.beltatia.platform

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/** Provide access to device identification values of the platform. */
object PlatformIdentification {

    /**
     * Returns the android's version code of the current build.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getBuildNumber(context: Context): String {
        // This lookup sits outside the try, so NameNotFoundException reaches the caller as
        // declared.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return try {
            // longVersionCode exists only from API 28; older devices expose just the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "android-build-number-not-available"
        }
    }

    /**
     * Returns the ADID (advertisement id) or empty string if it can't be fetched.
     */
    @JvmStatic
    fun getAdId(context: Context): String {
        var advertisementId = ""
        try {
            // Play Services performs a blocking call here and rejects calls from the main thread;
            // any such failure is caught and leaves the empty string.
            val advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            advertisementId = advertisingInfo.id.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return advertisementId
    }

    /**
     * Returns the stored legacy local ID.
     */
    @JvmStatic
    fun getLegacyDeviceId(context: Context): String {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val legacyDeviceId = sharedPreferences.getString("fiu", "")
        // A missing, null or blank stored value all come back as "".
        return legacyDeviceId?.takeIf { it.isNotBlank() } ?: ""
    }
}
