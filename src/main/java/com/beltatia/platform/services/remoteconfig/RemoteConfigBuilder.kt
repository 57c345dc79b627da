/*
 * Gathers settings through chained with* calls; build() then creates a RemoteConfig with the
 * chosen interval and passive flag, applies debug, and registers the optional update listener.
 * Unless A/B setup is disabled, it also wires an ABTestManager to the new instance. Fields are
 * read only in build(), so the setters may run in any order before it.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context

import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager

import java.util.concurrent.TimeUnit

class RemoteConfigBuilder internal constructor(
    private val context: Context
) {

    internal var updateListener : UpdateListener? = null
    /**
     * Default is 5 minutes (300000 ms). RemoteConfig updates when more time than this has passed
     * since the last stored update.
     */
    internal var updateIntervalMillis : Long = TimeUnit.MINUTES.toMillis(5)
    internal var passiveMode = false
    internal var debug = false
    internal var abTestListener: ABTestListener? = null
    internal var disableABTestInitialization = false
    /**
     * build() reads this whenever A/B setup is enabled, so withAnalyticsManager must be called
     * first, or an UninitializedPropertyAccessException is thrown.
     */
    internal lateinit var analyticsManager: AnalyticsManager

    fun withUpdateInterval(updateIntervalMillis : Long) : RemoteConfigBuilder {
        // Values below 1 are rejected, matching RemoteConfig's own check that the interval is
        // greater than 0.
        if (updateIntervalMillis < 1) throw IllegalArgumentException("Update interval can't be smaller than 1") else this.updateIntervalMillis = updateIntervalMillis
        return this
    }

    fun withUpdateListener(updateListener : UpdateListener) : RemoteConfigBuilder {
        this.updateListener = updateListener
        return this
    }

    fun withAnalyticsManager(analyticsManager: AnalyticsManager) : RemoteConfigBuilder {
        this.analyticsManager = analyticsManager
        return this
    }

    fun withPassiveMode(passiveMode : Boolean) : RemoteConfigBuilder {
        this.passiveMode = passiveMode
        return this
    }

    fun withDebug(debug : Boolean) : RemoteConfigBuilder {
        this.debug = debug
        return this
    }

    fun withABTestListener(abTestListener: ABTestListener) : RemoteConfigBuilder {
        this.abTestListener = abTestListener
        return this
    }

    fun disableABTestInitialization() : RemoteConfigBuilder {
        this.disableABTestInitialization = true
        return this
    }

    fun build() : RemoteConfig {
        // The application context is passed, so the stored singleton keeps it rather than the
        // caller's context.
        val remoteConfig = RemoteConfig(context.applicationContext, updateIntervalMillis, passiveMode).apply {
            setDebug(debug)
            updateListener?.let { registerListener(it) }
        }

        if (!disableABTestInitialization) {
            // Used when no A/B test listener was provided
            val defaultABTestListener = object : ABTestListener {}
            remoteConfig.abTestManager = ABTestManager
                .init(context)
                .withAnalyticsManager(analyticsManager)
                .withRemoteConfig(remoteConfig)
                .withListener(abTestListener ?: defaultABTestListener)
                .build()
        }

        return remoteConfig
    }
}
