package com.beltatia.platform.services.analytics.topaz

object Constants {
    /** Whether TopazAnalytics logs what it keeps and uploads; a debug Init turns it on. */
    @JvmField
    var IS_LOGGABLE = false
}
