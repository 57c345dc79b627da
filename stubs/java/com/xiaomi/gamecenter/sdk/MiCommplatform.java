// Stand-in for the Xiaomi game-center SDK's MiCommplatform (sign-in and billing service,
// not rebuilt). Answers are given synchronously, on the caller's thread:
// - miUniPayOffline answers unpaid: code -18004 (user cancelled) by default;
// - miLogin answers failure: code -102 by default, with an account of uid 0.
// Test hooks: setNextPayCode(int) / setNextLoginCode(int, long uid) set the answer of the
// next call only (then it goes back to the default); getLastAppInfo() gives the MiAppInfo
// last passed to Init; reset() clears all of this.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

public class MiCommplatform {

    public static final int DEFAULT_PAY_CODE = -18004;
    public static final int DEFAULT_LOGIN_CODE = -102;

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private static MiAppInfo lastAppInfo;
    private static Integer nextPayCode;
    private static Integer nextLoginCode;
    private static long nextLoginUid;

    private MiCommplatform() {
    }

    public static synchronized void Init(Context context, MiAppInfo appInfo) {
        lastAppInfo = appInfo;
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public static synchronized MiAppInfo getLastAppInfo() {
        return lastAppInfo;
    }

    public static synchronized void setNextPayCode(int code) {
        nextPayCode = code;
    }

    public static synchronized void setNextLoginCode(int code, long uid) {
        nextLoginCode = code;
        nextLoginUid = uid;
    }

    public static synchronized void reset() {
        lastAppInfo = null;
        nextPayCode = null;
        nextLoginCode = null;
        nextLoginUid = 0;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        int code;
        long uid;
        synchronized (MiCommplatform.class) {
            code = nextLoginCode != null ? nextLoginCode : DEFAULT_LOGIN_CODE;
            uid = nextLoginCode != null ? nextLoginUid : 0;
            nextLoginCode = null;
            nextLoginUid = 0;
        }
        listener.finishLoginProcess(code, new MiAccountInfo(uid));
    }

    public void miUniPayOffline(Activity activity, MiBuyInfoOffline info, OnPayProcessListener listener) {
        int code;
        synchronized (MiCommplatform.class) {
            code = nextPayCode != null ? nextPayCode : DEFAULT_PAY_CODE;
            nextPayCode = null;
        }
        listener.finishPayProcess(code);
    }
}
