package com.beltatia.platform.services.purchases.google.verifier

/** Shared by the tasks that verify one purchase: the first one to settle it finishes it. */
internal class SyncData {
    @Volatile
    var finished = false
}
