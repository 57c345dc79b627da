/*
 * Checks DeviceInfo and PlatformIdentification under Robolectric, with the package version,
 * telephony country codes, model, locale and time zone set by the tests. setUp writes version 42
 * and name "1.2.3" before each test. tearDown restores the default locale and time zone, because
 * the tests change them for the whole process.
 */
package com.beltatia.platform

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tm = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // The shadow package info is changed in place, so the code reads the version code back as
        // the text "42".
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.longVersionCode = 42
        info.versionName = "1.2.3"
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
        TimeZone.setDefault(zone)
    }

    @Test
    fun appAndSystemInfo() {
        ShadowBuild.setModel("Pixel 9")
        val now = System.currentTimeMillis()
        assertEquals("42", DeviceInfo.getAppVersionCode(app))
        assertEquals("1.2.3", DeviceInfo.getAppVersionName(app))
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.getSystemVersion())
        assertEquals(35, DeviceInfo.getSystemSdkInt())
        // Boot time is checked as now minus elapsed realtime, within one second, because the two
        // sides are read at slightly different moments.
        assertEquals((now - SystemClock.elapsedRealtime()).toDouble(), DeviceInfo.getSystemBootTime().toDouble(), 1000.0)
        assertEquals("Pixel 9", DeviceInfo.getDeviceModel())
    }

    @Test
    fun languageRegionAndTimezone() {
        // The language is expected in lower case even from "DE". The region comes from the SIM
        // country "fr", upper-cased, ahead of the locale's "AT".
        Locale.setDefault(Locale("DE", "AT"))
        tm.setSimCountryIso("fr")
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
        assertEquals("de", DeviceInfo.getLanguageCode())
        assertEquals("FR", DeviceInfo.getRegionCode(app))
        // Offsets are formatted as a sign and four digits, e.g. GMT+05:30 gives "+0530".
        assertEquals("+0530", DeviceInfo.getRegionTimezone())
    }

    @Test
    fun regionFallsBackFromSimToNetworkToLocaleToUs() {
        Locale.setDefault(Locale("fil", "AT"))
        tm.setSimCountryIso("")
        // With an empty SIM country, a GSM phone falls back to the network country.
        tm.setNetworkCountryIso("br")
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        assertEquals("BR", DeviceInfo.getRegionCode(app))
        // On a CDMA phone the network country is skipped, so the locale country AT is used.
        tm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA)
        assertEquals("AT", DeviceInfo.getRegionCode(app))
        Locale.setDefault(Locale("fil"))
        // With no country in the locale the region falls back to US. The language "fil" is then
        // read as "en".
        assertEquals("US", DeviceInfo.getRegionCode(app))
        assertEquals("en", DeviceInfo.getLanguageCode())
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"))
        assertEquals("-0330", DeviceInfo.getRegionTimezone())
    }

    @Test
    fun platformIdentification() {
        assertFalse(DeviceInfo.isRooted())
        assertEquals("42", PlatformIdentification.getBuildNumber(app))
        assertEquals("", PlatformIdentification.getAdId(app))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertEquals("", PlatformIdentification.getLegacyDeviceId(app))
        prefs.edit().putString("fiu", "legacy-1").commit()
        assertEquals("legacy-1", PlatformIdentification.getLegacyDeviceId(app))
        // A preference holding only a blank is read as empty.
        prefs.edit().putString("fiu", " ").commit()
        assertTrue(PlatformIdentification.getLegacyDeviceId(app).isEmpty())
    }
}
