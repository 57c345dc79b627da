package com.beltatia.platform.services.remoteconfig

/** A default value whose fields take what the server sends, parsed into the same class. */
interface RemoteConfigCustomDataType {
    fun mergeData(data: Any?)
}
