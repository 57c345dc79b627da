/*
 * Static entry points that set up one AnalyticsManager and forward event logging, screen tracking
 * and install queries to it. Init must run first: it stores the application context used by the
 * info getters and builds instance with two modifiers that merge the current header and extra-data
 * maps into outgoing data. SetHeader and SetExtraData swap the static maps those modifiers read
 * each time they run, so changes take effect on later calls without re-initializing.
 */
package com.beltatia.platform_unity.services.analytics;

import android.app.Activity;
import android.content.Context;

import com.tfg.libs.core.Logger;
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.topaz.Constants;
import com.beltatia.platform.services.playerconsent.PlayerConsent;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class AnalyticsWrapper {

    /**
     * Held by reference, because SetHeader and SetExtraData assign the caller's map rather than a
     * copy; a null here makes the matching modifier skip merging.
     */
    private static Map<String, String> header = new HashMap<String, String>();
    private static Map<String, String> extraData = new HashMap<String, String>();
    public static AnalyticsManager instance;
    private static Context context;

    public static void Init(Activity activity, boolean debug, String sid)
    {
        context = activity.getApplicationContext();

        instance = AnalyticsManager.init(activity, PlayerConsent.getInstance())
            .withTopaz(true)
            .withTopazAppId(sid)
            .withDebug(debug)
            .withModifier((evt, data) -> {
                // Reads extraData when the modifier runs, not when Init ran. putAll overwrites any
                // data keys that share a name with extra-data keys.
                if (extraData != null && extraData.size() > 0) {
                    data.putAll(extraData);
                }
            })
            .withModifier(map -> {
                if (AnalyticsWrapper.header != null && AnalyticsWrapper.header.size() > 0) {
                    map.putAll(AnalyticsWrapper.header);
                }
            })
            .finishInit();

        // The logging flags are only ever switched on here, so a later Init with debug false
        // leaves them on. Each Init call builds a new manager and replaces instance.
        if (debug)
        {
            Logger.setEnabled(true);
            Constants.IS_LOGGABLE = true;
        }
    }

    public static void Init(Activity activity, boolean debug)
    {
        Init(activity, debug, null);
    }

    public static void LogEvent(final String eventType, Map<String, String> params, boolean once) {

        if (once)
        {
            instance.sendEventOnce(eventType, params);
        }
        else {
            instance.sendEvent(eventType, params);
        }
    }

    public static void LogEvent(final String eventType, String[] paramsKeys, String[] paramsValues, int paramsSize, boolean once) {

        // TreeMap orders the keys: keys {"b","a"} with values {"2","1"} and size 2 give {a=1,
        // b=2}. A repeated key keeps its last value, and a paramsSize above either array's length
        // throws ArrayIndexOutOfBoundsException.
        Map<String, String> map = new TreeMap<String, String>();

        for (int i = 0; i < paramsSize; i++) {
            map.put(paramsKeys[i], paramsValues[i]);
        }

        LogEvent(eventType, map, once);
    }

    public static void TrackScreen(final String screen) {
        instance.trackScreen(screen);
    }

    public static boolean IsRooted() {
        return false;
    }

    public static boolean IsFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    public static boolean IsReinstall() {
        return !AnalyticsInfoRetriever.isFirstInstall(context);
    }

    public static String GetActivationDate() {
        return AnalyticsInfoRetriever.getActivationDate(context);
    }

    public static int GetSessionCount() {
        return (int) AnalyticsInfoRetriever.getSessionCount(context);
    }

    public static String GetFirstInstallId() {
        return AnalyticsInfoRetriever.getFirstInstallId(context);
    }

    public static String GetFirstInstallAppVersion() {
        return AnalyticsInfoRetriever.getFirstInstallAppVersion(context);
    }

    public static void SetHeader(Map<String, String> header) {
        AnalyticsWrapper.header = header;
    }

    public static void AddHeaderModifier(String key, String value) {
        instance.addHeaderModifier(key, value);
    }

    public static void SetExtraData(Map<String, String> extraData) {
        AnalyticsWrapper.extraData = extraData;
    }

    public static void TriggerAllEventsUpload()
    {
        instance.triggerAllEventsUpload();
    }
}
