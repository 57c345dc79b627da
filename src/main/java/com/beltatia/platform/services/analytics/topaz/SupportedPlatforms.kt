package com.beltatia.platform.services.analytics.topaz

/** The store platform that analytics uploads name. */
enum class SupportedPlatforms {
    GOOGLE
}
