/*
 * Holds the context, analytics manager, remote config and listener used for A/B tests. An instance
 * can only be made through init(context) and the Builder it returns.
 */
package com.beltatia.platform.services.remoteconfig.abtest

import android.content.Context
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.remoteconfig.RemoteConfig

/** Controls A/B testing experiments over the remote config and analytics. */
class ABTestManager private constructor(
    val context: Context,
    val analyticsManager: AnalyticsManager,
    val remoteConfig: RemoteConfig,
    val listener: ABTestListener
) {

    class Builder internal constructor(private val context: Context) {
        /**
         * Has no default: build() throws if withAnalyticsManager was not called first, and the
         * same holds for withRemoteConfig.
         */
        private lateinit var analyticsManager: AnalyticsManager
        private lateinit var remoteConfig: RemoteConfig
        /**
         * Defaults to an empty implementation, so calling withListener is optional.
         */
        private var listener: ABTestListener = object : ABTestListener {}

        fun withAnalyticsManager(analyticsManager: AnalyticsManager): Builder {
            this.analyticsManager = analyticsManager
            return this
        }

        fun withRemoteConfig(remoteConfig: RemoteConfig): Builder {
            this.remoteConfig = remoteConfig
            return this
        }

        fun withListener(listener: ABTestListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * Each call makes a new manager from the builder's current values.
         */
        fun build(): ABTestManager = ABTestManager(context, analyticsManager, remoteConfig, listener)
    }

    companion object {
        @JvmStatic
        fun init(context: Context): Builder = Builder(context)
    }
}
