/*
 * Drives the plug-in's Unity-facing wrappers once, in a fixed order, and prints every callback and
 * result. The order is consent, then analytics, then billing for the chosen store, then an
 * analytics upload, and last a remote config update. Under Robolectric the main looper is paused,
 * so settle() repeatedly advances it while the real thread sleeps, which lets callbacks posted to
 * the main thread and background work both move forward. A local StandInServer is started and
 * pointed at before any wrapper is initialised. It later receives the analytics upload and answers
 * the config request.
 */
package example;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;
import com.beltatia.platform.services.remoteconfig.RemoteConfig;
import com.beltatia.platform.services.remoteconfig.UpdateListener;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.beltatia.platform_unity.services.playerconsent.IPlayerConsentUnityAndroidCallbackBridge;
import com.beltatia.platform_unity.services.playerconsent.PlayerConsentWrapper;
import com.beltatia.platform_unity.services.purchases.BillingWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part once, in the order a game calls the plug-in, and prints what Unity and the
 * caller receive. The store is chosen with -Dstore=google|amazon|xiaomi (README). Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        // Without the property the store is google, and any value other than amazon or xiaomi also
        // takes the Google branch below.
        String store = System.getProperty("store", "google");
        StandInServer server = StandInServer.start();
        server.pointSettingsHere();
        // setup() takes the activity through create, start and resume, so each wrapper gets a
        // running Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Each callback only prints, so the output shows which consent notifications reach Unity
        // and in what order.
        PlayerConsentWrapper.Init(activity, new IPlayerConsentUnityAndroidCallbackBridge() {
            public void OnConsentStatusUpdated(int status) { print("Unity <- OnConsentStatusUpdated(" + status + ")"); }
            public void OnShouldAskForConsentUpdated(boolean shouldAsk) { print("Unity <- OnShouldAskForConsentUpdated(" + shouldAsk + ")"); }
            public void OnConsentResolved(int status) { print("Unity <- OnConsentResolved(" + status + ")"); }
        });
        // Lets work that consent Init posted to the main looper run before the getters below are
        // read.
        settle(500);
        print("shouldAskForConsent = " + PlayerConsentWrapper.shouldAskForConsent()
                + ", isInRegulatedRegion = " + PlayerConsentWrapper.isInRegulatedRegion()
                + ", currentConsentStatus = " + PlayerConsentWrapper.getCurrentConsentStatus());
        PlayerConsentWrapper.grantConsent();
        // Registered after grantConsent, so any OnConsentResolved line it produces comes after the
        // grant.
        PlayerConsentWrapper.addNewConsentResolvedCallbackForUnity();
        print("after grantConsent: currentConsentStatus = " + PlayerConsentWrapper.getCurrentConsentStatus());

        AnalyticsWrapper.Init(activity, true, "example-app");
        // Lets work that analytics Init posted to the main looper run before the header, extra
        // data and events are set.
        settle(500);
        AnalyticsWrapper.SetHeader(Collections.singletonMap("player_level", "3"));
        AnalyticsWrapper.AddHeaderModifier("ab_group", "B");
        AnalyticsWrapper.SetExtraData(Collections.singletonMap("build", "example"));
        AnalyticsWrapper.LogEvent("level_start", Collections.singletonMap("level", "3"), false);
        // This overload pairs the key and value arrays by index, giving step=5 and time=42.
        AnalyticsWrapper.LogEvent("tutorial_done", new String[]{"step", "time"}, new String[]{"5", "42"}, 2, true);
        print("LogEvent once again sent: " + AnalyticsWrapper.instance.sendEventOnce("tutorial_done"));
        AnalyticsWrapper.TrackScreen("shop");
        print("IsFirstRun = " + AnalyticsWrapper.IsFirstRun() + ", IsReinstall = " + AnalyticsWrapper.IsReinstall()
                + ", ActivationDate = " + AnalyticsWrapper.GetActivationDate() + ", SessionCount = " + AnalyticsWrapper.GetSessionCount()
                + ", FirstInstallId = " + AnalyticsWrapper.GetFirstInstallId() + ", FirstInstallAppVersion = " + AnalyticsWrapper.GetFirstInstallAppVersion());

        // Only the Amazon and Google branches use this list, while Xiaomi takes its own
        // name;id;price strings.
        String[] products = {"gems_100", "vip_monthly"};
        if (store.equals("amazon")) {
            BillingWrapper.InitAmazon(activity, products, new String[0], true);
        } else if (store.equals("xiaomi")) {
            BillingWrapper.InitWithXiaomi(activity, "example-app-id", "example-app-key",
                    new String[]{"100 Gems;gems_100;0.99"}, new String[]{"No Ads;no_ads;2.99"}, false);
            BillingWrapper.logOnMiCenter();
        } else {
            // Prices are in micros, a million per currency unit: 990000 is 0.99 USD and 4990000 is
            // 4.99 USD.
            PlayStoreStandIn.addProduct("gems_100", "inapp", "100 Gems", "$0.99", 990000, "USD");
            PlayStoreStandIn.addProduct("vip_monthly", "subs", "VIP", "$4.99", 4990000, "USD");
            // The products are added before Init, so any query that Init starts already finds
            // them.
            BillingWrapper.Init(activity, "example-public-key", products, new String[]{"vip_monthly"}, true);
        }
        // Amazon's SDK answers each request only after failing to reach the Appstore (~7 s).
        long wait = store.equals("amazon") ? 9000 : 1500;
        settle(wait);
        print("IsAvailable = " + BillingWrapper.IsAvailable());
        BillingWrapper.UpdateProducts();
        settle(wait);
        print("GetProductsList = " + BillingWrapper.GetProductsList());
        // No custom parameters go with the purchase.
        BillingWrapper.BuyProduct(activity, "gems_100", "shop", Collections.<String, String>emptyMap());
        settle(wait);
        // Consumed only after the purchase has had time to complete, and UpdatePurchases then
        // refreshes what GetPurchase and IsPayingUser report.
        BillingWrapper.Consume("gems_100");
        settle(1000);
        BillingWrapper.UpdatePurchases();
        settle(wait);
        print("GetPurchase(gems_100) = " + BillingWrapper.GetPurchase("gems_100") + ", IsPayingUser = " + BillingWrapper.IsPayingUser());

        AnalyticsWrapper.TriggerAllEventsUpload();
        // await returns null if nothing reaches /analytics within 5000 ms, and that case prints as
        // "nothing".
        StandInServer.Request upload = server.await("/analytics", 5000);
        print("analytics server received: " + (upload == null ? "nothing" : upload.body));

        // The builder takes the same analytics manager instance that the wrapper calls above went
        // through.
        RemoteConfig remoteConfig = RemoteConfig.init(activity)
                .withAnalyticsManager(AnalyticsWrapper.instance)
                .withUpdateListener(new UpdateListener() {
                    public void onUpdateStarted() { print("RemoteConfig: update started"); }
                    public void onUpdateFinished() { print("RemoteConfig: update finished"); }
                    public void onUpdateFailed() { print("RemoteConfig: update failed"); }
                    public void onUpdateUnnecessary() { print("RemoteConfig: update unnecessary"); }
                })
                .build();
        // Before the update getData returns the default 10, and after a successful forced update
        // it returns the 25 that /config answers.
        remoteConfig.defineDefaultValue("daily_bonus", 10);
        print("daily_bonus before update = " + remoteConfig.<Integer>getData("daily_bonus"));
        // The answer is registered before forceUpdate, so the request finds it.
        server.answer("/config", "{\"daily_bonus\": 25}");
        remoteConfig.forceUpdate();
        settle(1500);
        print("daily_bonus after update = " + remoteConfig.<Integer>getData("daily_bonus"));
        // Stopped only after every step that talks to the server.
        server.stop();
    }

    /** Runs what is posted to the main thread while background work goes on, for about ms. */
    private static void settle(long ms) {
        // Runs in 50 ms rounds and rounds up: settle(1500) makes 30 rounds, and settle(120) makes
        // 3 rounds, about 150 ms.
        for (long waited = 0; waited < ms; waited += 50) {
            // idleFor moves the paused main looper's clock forward by 50 ms and runs the tasks
            // that fall due, while the sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes an unchecked exception and ends the run.
                throw new IllegalStateException(e);
            }
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
