package com.beltatia.platform.services.remoteconfig

import org.json.JSONObject

/** Asked before a fetched config is accepted, and for extra params of the config request. */
interface UpdateCallback {
    fun shouldAcceptConfig(config: JSONObject): Boolean

    fun retrieveAdditionalParams(): Map<String, String>?
}
