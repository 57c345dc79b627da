// Stand-in for the Xiaomi game-center SDK's payment callback (single method, so Kotlin
// callers can pass a lambda).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {

    void finishPayProcess(int code);
}
