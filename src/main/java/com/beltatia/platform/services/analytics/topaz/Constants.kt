package com.beltatia.platform.services.analytics.topaz

object Constants {
    /** Whether TopazAnalytics logs what it keeps and uploads. */
    @JvmField
    var IS_LOGGABLE = true
}
