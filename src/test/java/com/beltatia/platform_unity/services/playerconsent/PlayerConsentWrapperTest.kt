/*
 * Robolectric tests check PlayerConsentWrapper's static API and the calls it makes into a Unity
 * callback bridge. The bridge records each callback as a string such as "status0" or "askfalse" in
 * calls, and tests compare that list with expected sequences. setUp clears the wrapper singleton
 * and the TFGGdprHelper preferences, then sets the default locale to France, where status starts
 * at 0 and asking is needed. tearDown restores the saved locale. await idles the main looper
 * between polls so posted callbacks reach the bridge.
 */
package com.beltatia.platform_unity.services.playerconsent

import android.app.Activity
import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PlayerConsentWrapperTest {
    private val calls = mutableListOf<String>()
    private val bridge = object : IPlayerConsentUnityAndroidCallbackBridge {
        override fun OnConsentStatusUpdated(status: Int) { calls += "status$status" }
        override fun OnShouldAskForConsentUpdated(shouldAsk: Boolean) { calls += "ask$shouldAsk" }
        override fun OnConsentResolved(status: Int) { calls += "resolved$status" }
    }
    /**
     * Captured at construction so tearDown can restore whatever the default was before the test.
     */
    private val locale = Locale.getDefault()
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()

    @Before
    fun setUp() {
        PlayerConsentWrapper.instance = null
        // commit writes synchronously, so consent saved by an earlier test is gone before Init
        // reads the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("TFGGdprHelper", Context.MODE_PRIVATE)
            .edit().clear().commit()
        Locale.setDefault(Locale.FRANCE)
    }

    @After
    fun tearDown() {
        PlayerConsentWrapper.instance = null
        Locale.setDefault(locale)
    }

    /**
     * Waits until the bridge has heard the current status, then clears calls so each test sees
     * only what its own actions cause.
     */
    private fun init() {
        PlayerConsentWrapper.Init(controller.get(), bridge)
        await { "status${PlayerConsentWrapper.getCurrentConsentStatus()}" in calls }
        calls.clear()
    }

    private fun awaitCalls(vararg expected: String) = await { calls == expected.toList() }

    /**
     * Polls for up to 3000 ms, sleeping 10 ms and idling the main looper between checks. On
     * timeout the failure message shows the calls seen so far.
     */
    private fun await(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 3000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) fail("got $calls")
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A second Init must keep the first instance and its bridge, so "second bridge" never appears.
     * Switching to US and restarting the activity then resolves status to 1 with no need to ask.
     */
    @Test
    fun initReachesBridgeAndFragmentForwardsOnStart() {
        PlayerConsentWrapper.Init(controller.get(), bridge)
        awaitCalls("status0")
        val first = PlayerConsentWrapper.instance
        PlayerConsentWrapper.Init(controller.get(), object : IPlayerConsentUnityAndroidCallbackBridge by bridge {
            override fun OnConsentStatusUpdated(status: Int) { calls += "second bridge" }
        })
        assertTrue(first === PlayerConsentWrapper.instance)
        Locale.setDefault(Locale.US)
        controller.pause().stop().restart().start()
        awaitCalls("status0", "resolved1", "status1", "askfalse")
    }

    /**
     * France is regulated with status 0, US is unregulated with status 1, and Brazil is regulated.
     * Each getter follows the default locale without a new Init.
     */
    @Test
    fun regionAndStatusFollowLocaleCountry() {
        init()
        assertTrue(PlayerConsentWrapper.shouldAskForConsent())
        assertTrue(PlayerConsentWrapper.isInRegulatedRegion())
        assertEquals(0, PlayerConsentWrapper.getCurrentConsentStatus())
        Locale.setDefault(Locale.US)
        assertFalse(PlayerConsentWrapper.shouldAskForConsent())
        assertFalse(PlayerConsentWrapper.isInRegulatedRegion())
        assertEquals(1, PlayerConsentWrapper.getCurrentConsentStatus())
        Locale.setDefault(Locale("en", "BR"))
        assertTrue(PlayerConsentWrapper.isInRegulatedRegion())
    }

    /**
     * Each action is called twice but must produce callbacks only once. After each one, a fresh
     * instance built from the same preferences must load the saved status: grant 2, revoke 3,
     * reset 0.
     */
    @Test
    fun grantRevokeResetAreSavedAndToldOncePerChange() {
        init()
        PlayerConsentWrapper.grantConsent()
        PlayerConsentWrapper.grantConsent()
        awaitCalls("resolved2", "status2", "askfalse")
        PlayerConsentWrapper.instance = null
        init()
        assertEquals(2, PlayerConsentWrapper.getCurrentConsentStatus())
        PlayerConsentWrapper.instance.revokeConsent()
        PlayerConsentWrapper.instance.revokeConsent()
        awaitCalls("status3")
        PlayerConsentWrapper.instance = null
        init()
        assertEquals(3, PlayerConsentWrapper.getCurrentConsentStatus())
        PlayerConsentWrapper.resetConsent()
        PlayerConsentWrapper.resetConsent()
        // Reset returns the status to 0 and turns asking back on; no resolved callback follows.
        awaitCalls("status0", "asktrue")
        PlayerConsentWrapper.instance = null
        init()
        assertEquals(0, PlayerConsentWrapper.getCurrentConsentStatus())
    }

    /**
     * While the status is 0 the request waits, and granting answers it alongside the grant's own
     * resolution, giving resolved2 twice. Once the status is 3, a new request is answered at once
     * after status3.
     */
    @Test
    fun resolvedCallbackAnsweredAtOnceOrOnResolution() {
        init()
        PlayerConsentWrapper.addNewConsentResolvedCallbackForUnity()
        assertEquals(emptyList<String>(), calls)
        PlayerConsentWrapper.grantConsent()
        assertEquals(listOf("resolved2", "resolved2"), calls.take(2))
        calls.clear()
        PlayerConsentWrapper.instance.revokeConsent()
        PlayerConsentWrapper.addNewConsentResolvedCallbackForUnity()
        awaitCalls("status3", "resolved3")
    }
}
