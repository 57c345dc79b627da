package com.beltatia.platform.services.remoteconfig

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.tfg.libs.core.DeviceInfoRetriever
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager
import com.beltatia.platform.services.remoteconfig.abtest.SegXPExposedNotifier

import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton that keeps remote values in memory, persists the last accepted JSON in shared
 * preferences and tells listeners about update progress on the main thread.
 */
class RemoteConfig internal constructor(
    private val context: Context,
    private val updateIntervalMillis: Long,
    private val passiveModeEnabled: Boolean
) {
    companion object {
        /**
         * These names are already written on devices. Renaming any of them loses the stored config
         * and makes the next onStart treat the app as never updated.
         */
        private const val SHARED_PREFS_NAME: String = "com.tfg.libs.remoteconfig"
        private const val SHARED_PREFS_ATTR_FILE: String = "rcd"
        private const val SHARED_PREFS_ATTR_LAST_UPDATE_TIME: String = "lut"
        private const val SHARED_PREFS_ATTR_LAST_APP_VERSION: String = "lav"

        /**
         * Call this method before you try to use the Remote Config.
         * It returns a builder used to configure and create the Remote Config instance.
         *
         * @param context - Your current activity.
         */
        @JvmStatic fun init(context: Context?): RemoteConfigBuilder {
            if (instance != null) {
                Logger.log(null, "RemoteConfig.init is being called more than once.")
            }
            // A null context fails here with a NullPointerException. Repeat calls only log, and
            // building again replaces the instance.
            return RemoteConfigBuilder(context!!)
        }

        /** Internal instance to make sure this library is a singleton */
        private var instance : RemoteConfig? = null

        @JvmStatic fun getInstance(): RemoteConfig {
            if (instance == null) {
                throw IllegalStateException("You must init the remote config manager module before calling this method. Start by calling RemoteConfig.init(context).")
            }
            return instance!!
        }
    }

    private val mainHandler: Handler
    private val sharedPrefs: SharedPreferences
    private val currentAppVersion: String

    private val listeners : MutableList<UpdateListener> = mutableListOf()
    private val callbacks : MutableList<UpdateCallback> = CopyOnWriteArrayList()
    private val dataCache : MutableMap<String, Any> = ConcurrentHashMap()
    private val dataTypeCache : MutableMap<String, Class<*>> = ConcurrentHashMap()

    internal var abTestManager: ABTestManager? = null
    private var source: RemoteConfigSource? = null
    private var debug: Boolean = false

    @Volatile private var updateRunning: Boolean = false

    @Deprecated("")
    constructor(context: Context, updateIntervalMillis: Long, analyticsManager: AnalyticsManager?) : this(context, updateIntervalMillis, passiveModeEnabled = (analyticsManager == null))

    init {
        if (updateIntervalMillis <= 0) {
            throw IllegalArgumentException("Interval must be greater than 0")
        }
        // Initialize values
        this.mainHandler = Handler(Looper.getMainLooper())
        this.sharedPrefs = this.context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        this.currentAppVersion = DeviceInfoRetriever.getAppVersionName(context)

        // Every construction overwrites the singleton, so getInstance returns the most recently
        // built config.
        instance = this
    }

    /**
     * Retrieve the instance of ABTestManager in charge of controlling A/B Testing experiments.
     */
    fun getABTestManager() : ABTestManager? {
        return this.abTestManager
    }

    /**
     * Manually sets the AB Test Manager.
     */
    fun setABTestManager(abTestManager: ABTestManager?) {
        this.abTestManager = abTestManager
    }

    /**
     *  Determines whether there's an available value for this data. The name of the data and its initial default values must be defined using method [defineDefaultValue]. The value defined is just the default value, but is important in order to use inline methods, so it determines the return type. When this method returns true, it guarantees that there will be no exception when using [getData] inline method. Typical use:
     *  ```
     *  RemoteConfig.getInstance().hasDefaultValue(<DATA_NAME>)
     *  ```
     */
    fun hasDefaultValue(name: String) : Boolean {
        return dataTypeCache.containsKey(name) && dataCache.containsKey(name)
    }

    /**
     * Definition of value and data name. The value defined is just the default value, but is important in order to use inline methods, so it determines the return type. Typical use:
     * ```
     * RemoteConfig.getInstance().defineDefaultValue(<DATA_NAME>, new <TYPE>(/* field structure */));
     * ```
     *
     * --> "<DATA_NAME>" is the name with which the server will reference that data, it is referenced the same upon retrieving it.
     *
     * --> Type given in the "<TYPE>" place is the type of the return that the [getData] method will return when accessing this data. If it is a class or structure, initialize it providing the correct fields (if neccessary).
     */
    fun <T> defineDefaultValue(name: String, defaultValue: T) {
        // defaultValue must not be null. The cast to Any below throws for null.
        defaultValue?.let {
            dataTypeCache[name] = it::class.java
        }
        // The default is stored before reading persisted data because readDataFromJson picks its
        // decoder from the default's runtime type.
        dataCache[name] = defaultValue as Any
        getLastUpdateData()?.let {
            readDataFromJson(name)?.let { data ->
                dataCache[name] = data
            }
        }
    }

    /**
     * Forces an update. It should be executed as soon as possible.
     */
    @Synchronized fun forceUpdate() {
        // Only one update runs at a time. The flag is cleared in onError or in setData's finally,
        // on the worker thread.
        if (updateRunning) {
            Logger.warn(this, "Cannot update: already running")
            return
        }

        updateRunning = true

        notifyUpdateStarted()

        // Without an explicit source, a new online source is built on each call with the
        // callbacks' current URL params.
        val actualSource = source ?: RemoteConfigOnlineSource(context, retrieveAdditionalUrlParams(), debug)
        actualSource.retrieve(object: RemoteConfigSource.Listener {
            override fun onSuccess(result: String) {
                setData(result)
            }

            override fun onError(e: Exception) {
                updateRunning = false
                notifyUpdateFailed()
            }
        })
    }

    /**
     * Returns the data, with inline kotlin use the preferred use is
     * ```
     * val <LOCAL_DATA_NAME>: <TYPE> = getData("<DATA_NAME>")
     * ```
     * --> "<LOCAL_DATA_NAME>" refers to how to name a variable where you want to store this data.
     *
     * --> "<TYPE>" is the type of which you implemented this data. If the data was implemented as a String and you trie to retrieve a Int, whether using this method or a local cast, will throw an exception.
     *
     * --> "<DATA_NAME>" is how you reference the data in the server side.
     */
    fun <T> getData(name: String) : T {
        // Only the type map is checked. A wrong T is not caught here and fails with
        // ClassCastException where the caller uses the value.
        if (!dataTypeCache.containsKey(name)) {
            throw DefaultValueNotDefinedException(name)
        }

        @Suppress("UNCHECKED_CAST")
        return dataCache[name] as T
    }

    /**
     * Internally it calls the updateIfNecessary method. As the data is asynchronous, for it to work properly you should encapsulate the RemoteConfig initialization within onStart in your main activities.
     */
    fun onStart() {
        updateIfNecessary()
    }

    @Suppress("EmptyMethod")
    fun onStop() { }

    private fun checkUpdatePossible(): Boolean {
        // Get last update time
        val lastUpdateTime = getLastUpdateTime()

        // Check if an update is needed (new app installed or update interval passed)
        return (currentAppVersion != getLastUpdateAppVersion() || System.currentTimeMillis() - lastUpdateTime > updateIntervalMillis)
    }

    fun getLastUpdateTime() : Long {
        return this.sharedPrefs.getLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, 0)
    }

    private fun getLastUpdateAppVersion() : String? {
        return this.sharedPrefs.getString(SHARED_PREFS_ATTR_LAST_APP_VERSION, "")
    }

    private fun getLastUpdateData() : String? {
        return this.sharedPrefs.getString(SHARED_PREFS_ATTR_FILE, null)
    }

    /**
     * Returns the value to cache for name. It falls back to the current cached value when the key
     * is absent or parsing throws. It returns null only for names never given a default, which
     * callers skip.
     */
    private fun readDataFromJson(name: String): Any? {
        // Try to read configuration. If something wrong happens, return the default value defined with `defineDefaultValue`.
        try {
            val lastUpdateData = getLastUpdateData()
            lastUpdateData?.let {
                val jsonObject = JSONObject(it)
                val defaultValue = dataCache[name]
                if (jsonObject.has(name)) {
                    // The default's runtime type decides how the JSON value is read. For example,
                    // a Float default is read as a double and then narrowed.
                    if (defaultValue !is RemoteConfigCustomDataType) {
                        return when {
                            defaultValue is String -> jsonObject.getString(name)
                            defaultValue is Int -> jsonObject.getInt(name)
                            defaultValue is Long -> jsonObject.getLong(name)
                            defaultValue is Float -> jsonObject.getDouble(name).toFloat()
                            defaultValue is Double -> jsonObject.getDouble(name)
                            defaultValue is Boolean -> jsonObject.getBoolean(name)
                            defaultValue is IntArray -> jsonObject.getJSONArray(name).let { jsonArray ->
                                IntArray(jsonArray.length()).apply {
                                    repeat(jsonArray.length()) { index ->
                                        set(index, jsonArray.getInt(index))
                                    }
                                }
                            }
                            (defaultValue as? Array<Int>) != null -> jsonObject.getJSONArray(name).let { jsonArray ->
                                Array<Int?>(jsonArray.length()) { index ->
                                    jsonArray.getInt(index)
                                }
                            }
                            (defaultValue as? Array<String>) != null -> jsonObject.getJSONArray(name).let { jsonArray ->
                                Array<String?>(jsonArray.length()) { index ->
                                    jsonArray.getString(index)
                                }
                            }
                            defaultValue is FloatArray -> jsonObject.getJSONArray(name).let { jsonArray ->
                                FloatArray(jsonArray.length()).apply {
                                    repeat(jsonArray.length()) { index ->
                                        set(index, jsonArray.getDouble(index).toFloat())
                                    }
                                }
                            }
                            defaultValue is DoubleArray -> jsonObject.getJSONArray(name).let { jsonArray ->
                                DoubleArray(jsonArray.length()).apply {
                                    repeat(jsonArray.length()) { index ->
                                        set(index, jsonArray.getDouble(index))
                                    }
                                }
                            }
                            defaultValue is LongArray -> jsonObject.getJSONArray(name).let { jsonArray ->
                                LongArray(jsonArray.length()).apply {
                                    repeat(jsonArray.length()) { index ->
                                        set(index, jsonArray.getLong(index))
                                    }
                                }
                            }
                            defaultValue is BooleanArray -> jsonObject.getJSONArray(name).let { jsonArray ->
                                BooleanArray(jsonArray.length()).apply {
                                    repeat(jsonArray.length()) { index ->
                                        set(index, jsonArray.getBoolean(index))
                                    }
                                }
                            }
                            (defaultValue as? Array<Boolean>) != null -> jsonObject.getJSONArray(name).let { jsonArray ->
                                Array<Boolean?>(jsonArray.length()) { index ->
                                    jsonArray.getBoolean(index)
                                }
                            }
                            else -> defaultValue
                        }
                    } else {
                        val type : Class<*>? = dataTypeCache[name]
                        // Custom types are parsed with Gson into the class recorded from the
                        // default, then merged into the existing default object. The method then
                        // returns that cached object, not the parsed one.
                        val data : Any? = Gson().fromJson(jsonObject.getJSONObject(name).toString(), type)
                        defaultValue.mergeData(data)
                    }
                }
            }
        } catch (ex: Exception) {
            Logger.warn(this, ex)
        }
        return dataCache[name]
    }

    /**
     * Method to set the config data with a JSON string and use it to update
     * remote values. The data is processed on a new thread.
     */
    fun setData(data: String) {
        // Parsing runs off the calling thread. Listeners get finished or failed on the main
        // thread, and the running flag is always cleared.
        Thread({
            try {
                setDataInternal(data)
                notifyUpdateFinished()
            } catch (ex: Exception) {
                Logger.warn(this, ex)
                notifyUpdateFailed()
            } finally {
                updateRunning = false
            }
        }, "android_RemoteConfig.setData()")
        .start()
    }

    @Throws(JSONException::class)
    private fun setDataInternal(data: String) {

        val jsonObject = JSONObject(data)

        // Any callback can veto the whole payload. The exception reaches setData's catch, so
        // listeners see a failure and nothing is persisted.
        for (callback in callbacks) {
            if (!callback.shouldAcceptConfig(jsonObject)) {
                throw RuntimeException("Remote config blocked by update callback: " + callback.javaClass.name)
            }
        }

        // An empty object has no names, so nothing is stored and the update time is left as is.
        // This still counts as finished, and the next onStart may fetch again.
        val keys = jsonObject.names() ?: return

        // Updates the responses file
        sharedPrefs
            .edit()
            .putString(SHARED_PREFS_ATTR_FILE, data)
            .putString(SHARED_PREFS_ATTR_LAST_APP_VERSION, DeviceInfoRetriever.getAppVersionName(context))
            .putLong(SHARED_PREFS_ATTR_LAST_UPDATE_TIME, System.currentTimeMillis())
            .apply()

        val keysLength = keys.length()
        for (i in 0 until keysLength) {
            val key = keys.getString(i)
            // Keys without a defined default yield null and are not cached.
            readDataFromJson(key)?.let {
                dataCache[key] = it
            }
        }
    }

    private fun updateIfNecessary() {
        // In passive mode return
        if (passiveModeEnabled || !checkUpdatePossible()) {
            notifyUpdateUnnecessary()
            return
        }

        // Perform the update
        forceUpdate()
    }

    /**
     * Registers a listener to be notified on important changes
     */
    fun registerListener(listener: UpdateListener?) {
        if (listener == null) return
        // Duplicates are ignored, so each listener is notified once per event.
        if (listeners.contains(listener)) return
        listeners.add(listener)
    }

    /**
     * Unregisters all the listeners registered associated with this listener
     */
    fun unregisterListener(listener: UpdateListener?) {
        if (listener == null) return
        listeners.remove(listener)
    }

    /**
     * Registers a callback to be notified before updating the config.
     */
    fun registerCallback(callback: UpdateCallback?) {
        if (callback == null) return
        if (callbacks.contains(callback)) return
        callbacks.add(callback)
    }

    /**
     * Unregisters all the callbacks registered associated with this listener
     */
    fun unregisterCallback(callback: UpdateCallback) {
        callbacks.remove(callback)
    }

    fun setSource(source: RemoteConfigSource?) {
        this.source = source
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    private fun notifyUpdateStarted() {
        mainHandler.post {
            // The copy is taken on the main thread when the post runs, so a listener may
            // unregister during the loop.
            for (listener in LinkedList(listeners)) {
                listener.onUpdateStarted()
            }
        }
    }

    private fun notifyUpdateFinished() {
        mainHandler.post {
            for (listener in LinkedList(listeners)) {
                listener.onUpdateFinished()
            }
        }
    }

    private fun notifyUpdateFailed() {
        mainHandler.post {
            for (listener in LinkedList(listeners)) {
                listener.onUpdateFailed()
            }
        }
    }

    private fun notifyUpdateUnnecessary() {
        mainHandler.post {
            for (listener in LinkedList(listeners)) {
                listener.onUpdateUnnecessary()
            }
        }
    }

    fun retrieveAdditionalUrlParams(): Map<String, String>? {
        var additionalParams: MutableMap<String, String>? = null

        // Returns null rather than an empty map when no callbacks are registered. When callbacks
        // share a key, the later one wins.
        if (callbacks.isNotEmpty()) {
            additionalParams = mutableMapOf()

            for (callback in callbacks) {
                val params = callback.retrieveAdditionalParams()
                if (params != null) {
                    additionalParams.putAll(params)
                }
            }
        }
        return additionalParams
    }

    fun trackSegXPExposedExperiments(segXPSlugs: List<String>, trackingValue: String) {
        val url = SegXPExposedNotifier.getSegXPURL(debug)
        val segXPExposedNotifier = SegXPExposedNotifier(segXPSlugs, trackingValue, url)
        segXPExposedNotifier.start()
    }

    fun getQueryBasicParameters(): String {
        return RemoteConfigUrl.getQueryBasicParameters(context)
    }
}
