/*
 * Tests RemoteConfig under Robolectric against a local HTTP server at /config and /segxp. listener
 * records update events in order, and waitFor polls that record while idling the main looper,
 * since fetches run on other threads. config() builds an instance with A/B test setup disabled and
 * an update interval of 60_000 by default. Several tests read state that an earlier instance
 * persisted.
 */
package com.beltatia.platform.services.remoteconfig

import android.app.Activity
import android.os.Looper
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private lateinit var server: StandInServer
    private val events = mutableListOf<String>()
    private val listener = object : UpdateListener {
        override fun onUpdateStarted() { events += "started" }
        override fun onUpdateFinished() { events += "finished" }
        override fun onUpdateFailed() { events += "failed" }
        override fun onUpdateUnnecessary() { events += "unnecessary" }
    }

    /**
     * A custom-type default: mergeData copies the fields of the parsed instance into this one, so
     * reading "c" returns the same object with updated fields.
     */
    class Cfg(var level: Int = 1, var name: String = "a") : RemoteConfigCustomDataType {
        override fun mergeData(data: Any?) {
            (data as Cfg).let { level = it.level; name = it.name }
        }
    }

    @Before fun setUp() {
        server = StandInServer.start()
        server.pointSettingsHere()
        AnalyticsManager.instance = null
    }

    @After fun tearDown() {
        server.stop()
        AnalyticsManager.instance = null
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun config(interval: Long = 60_000) = RemoteConfig.init(activity())
        .disableABTestInitialization().withUpdateInterval(interval).withUpdateListener(listener).build()

    /**
     * Fails once 5000 ms pass without count events named what. Each 10 ms wait is followed by
     * idling the main looper.
     */
    private fun waitFor(what: String, count: Int = 1) {
        val end = System.currentTimeMillis() + 5000
        while (events.count { it == what } < count) {
            assertTrue("no $what in $events", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun defaultsAreDefinedAndRead() {
        val rc = config()
        rc.defineDefaultValue("coins", 5)
        assertTrue(rc.hasDefaultValue("coins"))
        assertEquals(5, rc.getData<Int>("coins"))
        assertFalse(rc.hasDefaultValue("gems"))
        // Reading a name with no default throws instead of returning null.
        assertThrows(DefaultValueNotDefinedException::class.java) { rc.getData<Int>("gems") }
    }

    @Test fun onStartFetchesFromServer() {
        server.answer("/config", """{"coins":9}""")
        val rc = config()
        rc.defineDefaultValue("coins", 5)
        // The first start fetches, so started and finished arrive in that order, and the server
        // value 9 replaces the default 5.
        rc.onStart()
        waitFor("finished")
        assertEquals(listOf("started", "finished"), events)
        assertEquals(9, rc.getData<Int>("coins"))
        assertNotNull(server.await("/config", 1000))
    }

    @Test fun setDataIsPersistedForNewInstance() {
        // setData applies the JSON without a fetch and still reports finished. A new instance that
        // only defines a default then reads the stored value.
        config().setData("""{"name":"srv"}""")
        waitFor("finished")
        val rc = config()
        rc.defineDefaultValue("name", "def")
        assertEquals("srv", rc.getData<String>("name"))
        val app = RuntimeEnvironment.getApplication()
        // The basic query begins with app_id and continues with &.
        assertTrue(rc.getQueryBasicParameters().contains("app_id=${app.packageName}&"))
    }

    @Test fun segXPExposureReachesServer() {
        config().trackSegXPExposedExperiments(listOf("xp1", "xp2"), "t7")
        // The exposure is sent on its own thread, so the test waits up to 5000 ms for the /segxp
        // request.
        val body = JSONObject(server.await("/segxp", 5000)!!.body)
        assertEquals("""["xp1","xp2"]""", body.getJSONArray("slugs").toString())
        assertEquals("t7", body.getString("tracking_value"))
    }

    @Test fun abTestManagerBuiltUnlessDisabled() {
        val act = activity()
        val analytics = AnalyticsManager.init(act, PlayerConsent.Builder(act).build()).finishInit()
        val abListener = object : ABTestListener {}
        val rc = RemoteConfig.init(act).withAnalyticsManager(analytics).withABTestListener(abListener).build()
        // Building with an analytics manager and no disable call creates an A/B test manager wired
        // to this config, analytics and listener. disableABTestInitialization leaves it null.
        val ab = rc.getABTestManager()!!
        assertSame(rc, ab.remoteConfig)
        assertSame(analytics, ab.analyticsManager)
        assertSame(abListener, ab.listener)
        assertNull(config().getABTestManager())
    }

    @Test fun everyListedTypeIsReadFromJson() {
        val rc = config()
        val cfg = Cfg()
        val defaults = mapOf<String, Any>(
            "s" to "", "i" to 0, "l" to 0L, "f" to 0f, "d" to 0.0, "b" to false,
            "ia" to intArrayOf(), "ai" to arrayOf<Int>(), "as" to arrayOf<String>(),
            "fa" to floatArrayOf(), "da" to doubleArrayOf(), "la" to longArrayOf(),
            "ba" to booleanArrayOf(), "ab" to arrayOf<Boolean>(), "c" to cfg
        )
        // Defines one default for each supported type, and each JSON value below must come back as
        // that same type.
        defaults.forEach { (k, v) -> rc.defineDefaultValue(k, v) }
        // The values 5000000000 and 6000000000 lie outside the Int range, so they check that long
        // defaults are not read as Int.
        rc.setData("""{"s":"x","i":3,"l":5000000000,"f":1.5,"d":2.25,"b":true,
            "ia":[1,2],"ai":[3,4],"as":["p","q"],"fa":[0.5],"da":[0.25],"la":[6000000000],
            "ba":[true,false],"ab":[false,true],"c":{"level":7,"name":"z"}}""")
        waitFor("finished")
        assertEquals(listOf("x", 3, 5000000000L, 1.5f, 2.25, true),
            listOf("s", "i", "l", "f", "d", "b").map { rc.getData<Any>(it) })
        assertArrayEquals(intArrayOf(1, 2), rc.getData("ia"))
        assertArrayEquals(arrayOf(3, 4), rc.getData<Array<Int>>("ai"))
        assertArrayEquals(arrayOf("p", "q"), rc.getData<Array<String>>("as"))
        assertArrayEquals(floatArrayOf(0.5f), rc.getData("fa"), 0f)
        assertArrayEquals(doubleArrayOf(0.25), rc.getData("da"), 0.0)
        assertArrayEquals(longArrayOf(6000000000L), rc.getData("la"))
        assertArrayEquals(booleanArrayOf(true, false), rc.getData("ba"))
        assertArrayEquals(arrayOf(false, true), rc.getData<Array<Boolean>>("ab"))
        // The custom default object itself is returned, filled through mergeData rather than
        // replaced.
        assertSame(cfg, rc.getData("c"))
        assertEquals(7 to "z", cfg.level to cfg.name)
    }

    @Test fun fetchHappensOnlyWhenIntervalPassedOrAppVersionChanged() {
        server.answer("/config", """{"k":1}""")
        // The first start fetches. The second start, within the interval and with the same app
        // version, is reported unnecessary without a request.
        config().onStart()
        waitFor("finished")
        config().onStart()
        waitFor("unnecessary")
        val app = RuntimeEnvironment.getApplication()
        // Changing versionName forces a fetch even within the interval.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        config().onStart()
        waitFor("finished", 2)
        // Sleeps past an interval of 1 so that the next start sees the interval expired.
        Thread.sleep(5)
        config(interval = 1).onStart()
        waitFor("finished", 3)
        // Passive mode reports unnecessary even with an expired interval, so three fetches reach
        // the server in total.
        RemoteConfig.init(activity()).disableABTestInitialization().withPassiveMode(true)
            .withUpdateInterval(1).withUpdateListener(listener).build().onStart()
        waitFor("unnecessary", 2)
        assertEquals(3, server.received("/config").size)
    }

    @Test fun forceUpdateRunsOneAtATime() {
        val rc = config()
        val pending = mutableListOf<RemoteConfigSource.Listener>()
        // The source only stores the listeners it gets, so each update stays in progress until the
        // test answers it.
        rc.setSource(object : RemoteConfigSource {
            override fun retrieve(listener: RemoteConfigSource.Listener) { pending += listener }
        })
        rc.forceUpdate()
        rc.forceUpdate()
        // A second forceUpdate while one is pending starts no new retrieve and fires no second
        // started event.
        assertEquals(1, pending.size)
        pending[0].onError(Exception())
        waitFor("failed")
        rc.setSource(null)
        // After setSource(null), each forceUpdate still starts and then fails. The next call runs
        // only because the previous one has finished.
        rc.forceUpdate()
        waitFor("failed", 2)
        rc.forceUpdate()
        waitFor("failed", 3)
        assertEquals(listOf("started", "failed", "started", "failed", "started", "failed"), events)
    }

    @Test fun callbacksAddParamsAndCanVeto() {
        server.answer("/config", """{"name":"srv"}""")
        val rc = config()
        rc.defineDefaultValue("name", "def")
        fun callback(accept: Boolean, params: Map<String, String>) = object : UpdateCallback {
            override fun shouldAcceptConfig(config: JSONObject) = accept
            override fun retrieveAdditionalParams() = params
        }
        // Params from both callbacks are added in registration order, so the later k=2 replaces
        // k=1 and the query ends with seg=a+b&k=2.
        rc.registerCallback(callback(true, mapOf("seg" to "a b", "k" to "1")))
        rc.registerCallback(callback(false, mapOf("k" to "2")))
        rc.forceUpdate()
        // One callback rejecting the fetched config makes the update fail and keeps the default.
        waitFor("failed")
        val query = server.received("/config")[0].query
        assertTrue(query, query.startsWith(rc.getQueryBasicParameters() + "&"))
        assertTrue(query, query.endsWith("&seg=a+b&k=2"))
        assertEquals("def", rc.getData<String>("name"))
        // The rejected config is not stored either, so a new instance also reads the default.
        assertEquals("def", config().apply { defineDefaultValue("name", "def") }.getData<String>("name"))
    }
}
