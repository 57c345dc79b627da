// Stand-in for the Xiaomi game-center SDK's account info given to a login callback.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {

    private final long uid;

    public MiAccountInfo(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }
}
