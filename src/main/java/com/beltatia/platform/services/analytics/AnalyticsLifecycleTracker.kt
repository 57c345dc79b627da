/*
 * Turns the resume and pause of one chosen activity into analytics session boundaries and ignores
 * all other activities and lifecycle events. Each handler passes its work to the executor, so the
 * manager calls run off the calling thread. With the default single-thread executor, these calls
 * also run one at a time in the order the callbacks arrived. On resume, a session is started and
 * then a foreground event is sent. On pause, a background event is sent before the session ends,
 * so both events fall inside a session.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.tfg.libs.core.Logger
import com.topfreegames.eventscatalog.catalog.libs.analytics.AppEnteredBackground
import com.topfreegames.eventscatalog.catalog.libs.analytics.AppEnteredForeground
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** Opens and closes the analytics session when the tracked activity resumes and pauses. */
class AnalyticsLifecycleTracker(
  private val analyticsManager: AnalyticsManager,
  private val trackedActivity: Activity,
  private val backgroundThreadExecutor: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AnalyticsLifecycleTrackerExecutor")
    }
) : Application.ActivityLifecycleCallbacks {

    // The manager is given the application context, not the activity itself.
    private val applicationContext = trackedActivity.applicationContext

    override fun onActivityResumed(activity: Activity) {
        // Only the exact instance passed to the constructor matches; any other activity returns
        // without queuing work.
        if (activity == trackedActivity) {
            backgroundThreadExecutor.execute {
                Logger.log(this, "`onActivityResumed()` called - opening session")
                analyticsManager.startSession(applicationContext)
                analyticsManager.sendProtobufEvent(AppEnteredForeground.getDefaultInstance())
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity == trackedActivity) {
            backgroundThreadExecutor.execute {
                Logger.log(this, "`onActivityPaused()` called - closing session")
                analyticsManager.sendProtobufEvent(AppEnteredBackground.getDefaultInstance())
                // The session is ended last so that the background event above is still sent
                // within it.
                analyticsManager.endSession(applicationContext)
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // NO-OP implementation.
    }

    override fun onActivityStopped(activity: Activity) {
        // NO-OP implementation.
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // NO-OP implementation.
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        // NO-OP implementation.
    }

    override fun onActivityDestroyed(activity: Activity) {
        // NO-OP implementation.
    }
}
