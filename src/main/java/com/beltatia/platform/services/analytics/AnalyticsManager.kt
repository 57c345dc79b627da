/*
 * Collects analytics events, strips empty parameters, runs event modifiers and hands each event to
 * every registered provider, notifying listeners along the way. Events posted while no session is
 * open are turned into JSON and appended to one SharedPreferences string, then replayed through
 * the same send paths when startSession runs. One-time events are remembered by a boolean
 * preference keyed by the event name. The nested Builder constructs the manager, stores it as the
 * shared instance, and posts a main-thread task that registers a lifecycle tracker, opens the
 * first session and sends an AppEnteredForeground event.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import com.google.protobuf.Message
import com.tfg.libs.core.Logger
import com.topfreegames.eventscatalog.catalog.libs.analytics.AppEnteredForeground
import com.beltatia.platform.services.analytics.json.GsonProvider
import com.beltatia.platform.services.analytics.protobuf.protoName
import com.beltatia.platform.services.analytics.protobuf.toStringMap
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.playerconsent.PlayerConsent

class AnalyticsManager private constructor(
        useTopaz: Boolean,
        singleActivity: Boolean,
        platform: SupportedPlatforms,
        val isDebug: Boolean,
        activity: Activity,
        playerConsent: PlayerConsent,
        internal val topazAppId: String) {

    /**
     * Assigned only when useTopaz is true, so any access must first check isInitialized, as
     * triggerAllEventsUpload does.
     */
    private lateinit var topazAnalytics: TopazAnalytics

    /**
     * Providers are called in list order for session start, session end, events and screens.
     */
    internal val analyticsProviders = mutableListOf<AnalyticsProvider>()
    internal val eventModifiers = mutableSetOf<AnalyticsEventModifier>()
    internal val headerModifiers = mutableSetOf<AnalyticsHeaderModifier>()
    private val listeners = mutableSetOf<AnalyticsListener>()
    private val applicationContext: Context = activity.applicationContext

    /**
     * One preference file holds both the sent-once flags, keyed by event name, and the pending
     * event queue under PREF_PENDING_EVENTS.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        applicationContext.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE)
    }

    init {
        if (useTopaz) {
            topazAnalytics = TopazAnalytics(singleActivity, platform, isDebug, topazAppId)
            analyticsProviders.add(topazAnalytics)
        }

        // Runs on every construction, so each manager registers with the given consent object as
        // soon as it is built.
        AnalyticsPlayerConsentSubscriber.subscribe(this, playerConsent)
    }

    private var sessionStarted = false

    /**
     * Idempotent: a second call while a session is open only logs. The flag is set before flushing
     * so that replayed events see an open session and reach providers instead of being queued
     * again.
     */
    @Synchronized
    internal fun startSession(context: Context) {
        Logger.log(this, "Start session requested; sessionStarted=" + sessionStarted)
        if (sessionStarted) {
            return
        }
        sessionStarted = true
        for (provider in analyticsProviders) {
            provider.startSession(context)
        }
        for (listener in listeners) {
            listener.onSessionStarted()
        }
        // Runs while still holding this monitor; the nested sendEventOnce and sendEventInternal
        // calls are synchronized on the same object and re-enter it.
        flushPendingEvents()
    }

    @Synchronized
    internal fun endSession(context: Context) {
        Logger.log(this, "End session requested; sessionStarted=" + sessionStarted)
        if (!sessionStarted) {
            return
        }
        sessionStarted = false
        for (provider in analyticsProviders) {
            provider.endSession(context)
        }
        for (listener in listeners) {
            listener.onSessionEnded()
        }
    }

    fun sendProtobufEvent(protoMessage: Message) {
        sendEvent(protoMessage.protoName, protoMessage.toStringMap())
    }

    /**
     * Listeners hear about the event before the session check, so a queued event is reported to
     * them now and again when it is replayed.
     */
    @JvmOverloads
    fun sendEvent(name: String, params: Map<String, String> = emptyMap()) {
        val filteredParams = filterInvalidParams(params, name)
        for (listener in listeners) {
            listener.onEventPosted(name, filteredParams, false)
        }
        sendEventInternal(name, filteredParams)
    }

    fun sendProtobufEventOnce(protoMessage: Message): Boolean {
        return sendEventOnce(protoMessage.protoName, protoMessage.toStringMap())
    }

    fun triggerAllEventsUpload() {
        // Without Topaz there is no provider that uploads.
        if (::topazAnalytics.isInitialized) {
            topazAnalytics.triggerAllEventsUpload()
        }
    }

    /**
     * The sent flag is written only after a real send. When no session is open the event is queued
     * as unique, and on replay this method checks the flag again, so it still reaches providers at
     * most once.
     */
    @Synchronized
    @JvmOverloads
    fun sendEventOnce(name: String, params: Map<String, String> = emptyMap()): Boolean {
        val shouldSend = !sharedPrefs.getBoolean(name, false)
        if (shouldSend) {
            val filteredParams = filterInvalidParams(params, name)
            for (listener in listeners) {
                listener.onEventPosted(name, filteredParams, true)
            }
            if (isSessionOpen) {
                sendEventInternal(name, filteredParams)
                sharedPrefs.edit().putBoolean(name, true).apply()
            } else {
                addPendingEvent(name, filteredParams, true)
            }
        }
        return shouldSend
    }

    @Synchronized
    private fun sendEventInternal(eventName: String, params: Map<String, String>) {
        if (isSessionOpen) {
            try {
                val editedParams = callEventModifiers(eventName, params)
                for (provider in analyticsProviders) {
                    provider.sendEvent(eventName, editedParams)
                }
                Logger.log(this, "Event %s - Params: %s", eventName, editedParams)
            } catch (e: Exception) {
                if (isDebug) {
                    throw e
                }
            }
        } else {
            addPendingEvent(eventName, params, false)
        }
    }

    /**
     * Builds a new map keeping only entries whose key and value are both non-empty, logging each
     * dropped one. For example {"a":"1","":"2","b":""} becomes {"a":"1"} with two warnings.
     */
    private fun filterInvalidParams(params: Map<String, String>, eventName: String): Map<String, String> {
        if (validateParams(params)) {
            return params
        }
        val ret = HashMap<String, String>()
        for (key in params.keys) {
            val value = params[key]
            if (key.isNotEmpty() && !value.isNullOrEmpty()) {
                ret[key] = value
            } else {
                Logger.warn(params, "Send event '$eventName' - Removing invalid attribute: '$key'='$value'")
            }
        }
        return ret
    }

    private fun validateParams(params: Map<String, String>): Boolean {
        for (key in params.keys) {
            if (key.isEmpty() || params[key].isNullOrEmpty()) {
                break
            }
        }
        // Params always go through filtering, even when every entry is valid
        return false
    }

    /**
     * Each modifier edits the same map in set iteration order, so a later modifier sees and can
     * overwrite the earlier ones' changes.
     */
    private fun callEventModifiers(eventName: String, params: Map<String, String> = emptyMap()): MutableMap<String, String> {
        val editableParams = params.toMutableMap()
        for (modifier in eventModifiers) {
            modifier.editParameters(eventName, editableParams)
        }
        return editableParams
    }

    /**
     * Only IllegalStateException is caught here; any other exception from a provider propagates
     * even in release builds.
     */
    fun trackScreen(screenName: String) {
        try {
            for (provider in analyticsProviders) {
                provider.trackScreen(screenName)
            }
            Logger.log(this, "Track screen %s", screenName)
        } catch (e: IllegalStateException) {
            if (isDebug) {
                throw e
            }
        }
    }

    /**
     * Flush pending events into providers using "sendEvent" and "sendEventOnce"
     */
    private fun flushPendingEvents() {
        Logger.log(this, "Flushing pending events now")
        pendingEvents.forEach { event ->
            if (event.unique) {
                sendEventOnce(event.name, event.params)
            } else {
                sendEvent(event.name, event.params)
            }
        }
    }

    /**
     * Reading is destructive: the stored queue is removed before parsing, so each call returns the
     * pending events once. Entries that fail to parse are dropped in release builds and rethrown
     * in debug.
     */
    private val pendingEvents: List<Event>
        get() {
            val eventQueue = sharedPrefs.getString(PREF_PENDING_EVENTS, null)

            sharedPrefs.edit().remove(PREF_PENDING_EVENTS).apply() // erase any old data

            if (eventQueue.isNullOrEmpty()) {
                return listOf()
            }

            // A stored string "A<#!E!#>B" splits into the two JSON records A and B.
            return eventQueue.split(EVENT_SEPARATOR).mapNotNull { rawEvent ->
                try {
                    GsonProvider.getGsonInstance().fromJson(rawEvent, Event::class.java)
                } catch (e: Exception) {
                    if (isDebug) {
                        throw e
                    }
                    null
                }
            }
        }

    fun addEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.add(modifier)
    }

    fun removeEventModifier(modifier: AnalyticsEventModifier) {
        eventModifiers.remove(modifier)
    }

    fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.add(modifier)
    }

    /**
     * A null key makes requireNotNull throw IllegalArgumentException, which is logged and rethrown
     * only in debug. Each call adds a new anonymous modifier, so repeated calls are not merged,
     * and the one added last wins for a shared key because it writes last.
     */
    fun addHeaderModifier(key: String?, value: String) {
        try {
            requireNotNull(key) { "key cannot be null" }
            val newHeaderModifier = object : AnalyticsHeaderModifier {
                override fun editHeader(header: MutableMap<String, String>) {
                    header[key] = value
                }
            }
            headerModifiers.add(newHeaderModifier)
            Logger.log(this, "Add header modifier %s:%s", key, value)
        } catch (e: Exception) {
            Logger.warn(this, "Could not add header modifier %s:%s. Exception: %s", key, value, e)
            if (isDebug) {
                throw e
            }
        }
    }

    fun removeHeaderModifier(modifier: AnalyticsHeaderModifier) {
        headerModifiers.remove(modifier)
    }

    /**
     * Returns a fresh map on every call. If a modifier throws in a release build, the entries
     * written before the failure are still returned.
     */
    fun createHeader(): Map<String, String> {
        val headerMap: MutableMap<String, String> = HashMap()
        if (headerModifiers.isEmpty()) {
            return headerMap
        }
        try {
            for (modifier in headerModifiers) {
                modifier.editHeader(headerMap)
            }
        } catch (e: Exception) {
            if (isDebug) {
                throw e
            }
        }
        return headerMap
    }

    fun addListener(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    /**
     * A session counts as open from startSession until endSession; sends made outside that window
     * go to the pending queue.
     */
    private val isSessionOpen: Boolean
        get() = sessionStarted

    /**
     * Stores the event so it can be sent once a session is started
     */
    @Synchronized
    private fun addPendingEvent(eventName: String, params: Map<String, String>, unique: Boolean) {
        Logger.warn(this, "Event '%s' will be sent when a session is started - Params: %s", eventName, params)
        // Adds a marker entry, so {"level":"3"} is stored as
        // {"level":"3","event_sent_on_closed_session":"true"}, and providers receive that marker
        // when the event is replayed.
        val event = Event(eventName, params + mapOf("event_sent_on_closed_session" to "true"), unique)
        val eventAsJson = GsonProvider.getGsonInstance().toJson(event)
        val eventQueue = sharedPrefs.getString(PREF_PENDING_EVENTS, null) ?: ""
        // The first event is stored bare; later ones are appended after EVENT_SEPARATOR, giving
        // "A", then "A<#!E!#>B".
        val newQueue = if (eventQueue.isEmpty()) {
            eventAsJson
        } else {
            eventQueue + EVENT_SEPARATOR + eventAsJson
        }
        sharedPrefs.edit().putString(PREF_PENDING_EVENTS, newQueue).apply()
    }

    class Builder {

        private val activity: Activity
        private val playerConsent: PlayerConsent
        private var isDebug: Boolean
        private var singleActivity: Boolean
        private var useTopaz: Boolean
        private val eventModifiers: MutableSet<AnalyticsEventModifier>
        private val headerModifiers: MutableSet<AnalyticsHeaderModifier>
        private var platform: SupportedPlatforms
        private val uiThreadHandler: Handler
        private var topazAppId: String

        constructor(activity: Activity, playerConsent: PlayerConsent) {
            this.activity = activity
            this.playerConsent = playerConsent
            isDebug = false
            singleActivity = false
            useTopaz = false
            eventModifiers = mutableSetOf()
            headerModifiers = mutableSetOf()
            platform = SupportedPlatforms.GOOGLE
            uiThreadHandler = Handler(activity.mainLooper)
            topazAppId = ""
        }

        /**
         * Enables the Topaz provider; without this call the manager has no provider unless one is
         * added elsewhere.
         */
        fun withTopaz(singleActivity: Boolean): Builder {
            useTopaz = true
            this.singleActivity = singleActivity
            return this
        }

        /**
         * A null or blank id leaves the current value unchanged.
         */
        fun withTopazAppId(topazAppId: String?): Builder {
            if (!topazAppId.isNullOrBlank()) {
                this.topazAppId = topazAppId
            }

            return this
        }

        fun withDebug(isDebug: Boolean): Builder {
            this.isDebug = isDebug
            return this
        }

        fun withModifier(modifier: AnalyticsEventModifier): Builder {
            eventModifiers.add(modifier)
            return this
        }

        fun withModifier(modifier: AnalyticsHeaderModifier): Builder {
            headerModifiers.add(modifier)
            return this
        }

        fun withPlatform(platform: SupportedPlatforms): Builder {
            this.platform = platform
            return this
        }

        /**
         * The lifecycle task is posted, not run, so the method returns before the session opens.
         * When called on the main thread, the copied modifiers are therefore in place before the
         * first session event is sent, and events sent earlier are queued.
         */
        fun finishInit(): AnalyticsManager {
            val analyticsManager = AnalyticsManager(
                    useTopaz,
                    singleActivity,
                    platform,
                    isDebug,
                    activity,
                    playerConsent,
                    topazAppId)

            trackActivityLifecycle(analyticsManager, activity)
            for (modifier in eventModifiers) {
                analyticsManager.addEventModifier(modifier)
            }
            for (modifier in headerModifiers) {
                analyticsManager.addHeaderModifier(modifier)
            }
            // Overwrites any earlier instance, so getInstance returns the most recently built
            // manager.
            instance = analyticsManager
            return analyticsManager
        }

        private fun trackActivityLifecycle(analyticsManager: AnalyticsManager, activity: Activity) {
            // Runs on the main looper. The tracker is held in the companion, so building again
            // unregisters the previous tracker instead of registering a second one.
            uiThreadHandler.post {
                val applicationContext = activity.applicationContext
                val application = applicationContext as Application

                //Remove existing lifecycle tracker
                tracker?.let { tracker ->
                    application.unregisterActivityLifecycleCallbacks(tracker)
                }

                //Registering an application-level lifecycle tracker
                tracker = AnalyticsLifecycleTracker(analyticsManager, activity).also {
                    application.registerActivityLifecycleCallbacks(it)
                }

                analyticsManager.startSession(applicationContext)

                analyticsManager.sendProtobufEvent(AppEnteredForeground.getDefaultInstance())
            }
        }

    }

    companion object {
        const val SHARED_PREFERENCE_TAG = "Analytics"
        private const val PREF_PENDING_EVENTS = "pending_events"
        private const val EVENT_SEPARATOR = "<#!E!#>"

        /**
         * Shared by every manager, which is why each build replaces it rather than adding another
         * callback.
         */
        private var tracker: AnalyticsLifecycleTracker? = null
        @JvmField
        var instance: AnalyticsManager? = null

        @JvmStatic
        fun getInstance(): AnalyticsManager {
            return instance ?: throw IllegalArgumentException("You must call init() first")
        }

        @JvmStatic
        fun init(activity: Activity, playerConsent: PlayerConsent) = Builder(activity, playerConsent)
    }
}
