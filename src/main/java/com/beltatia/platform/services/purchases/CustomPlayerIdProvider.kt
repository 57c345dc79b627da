package com.beltatia.platform.services.purchases

/** Gives the game's own player id, sent with each receipt verification request. */
interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?
}
