/*
 * One Gson instance with default settings, shared by all callers.
 */
package com.beltatia.platform.services.analytics.json

import com.google.gson.Gson

object GsonProvider {
    private val gson = Gson()

    fun getGsonInstance(): Gson = gson
}
