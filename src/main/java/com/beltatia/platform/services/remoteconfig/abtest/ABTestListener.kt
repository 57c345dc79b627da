package com.beltatia.platform.services.remoteconfig.abtest

/** Told of A/B test events; RemoteConfigBuilder gives an empty one when none is set. */
interface ABTestListener
