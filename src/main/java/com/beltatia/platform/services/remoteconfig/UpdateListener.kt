package com.beltatia.platform.services.remoteconfig

/** Told on the main thread how a config update goes. */
interface UpdateListener {
    fun onUpdateStarted()

    fun onUpdateFinished()

    fun onUpdateFailed()

    fun onUpdateUnnecessary()
}
