package com.beltatia.platform.services.remoteconfig

/** Where RemoteConfig gets its JSON from. */
interface RemoteConfigSource {
    fun retrieve(listener: Listener)

    interface Listener {
        fun onSuccess(result: String)

        fun onError(e: Exception)
    }
}
