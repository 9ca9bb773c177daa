package com.adsdk.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.HandlerThread;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.core.AdMobSdkManager;
import com.adsdk.core.AdSdkManager;
import com.adsdk.core.HandlerThreads;
import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinStandIn;
import com.google.android.gms.ads.GmaStandIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.prilaren.amazon.adapter.OxApsManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.StandIn;

/**
 * Tests share one JVM, so the SDK's singletons and the stand-ins' settings are reset before each.
 */
public final class SdkTestReset {

    private SdkTestReset() {
    }

    /** The app's remote-config fetch of the given key/value pairs, then the SDK's start on the platform. */
    public static void start(Activity activity, int platform, String... config) {
        for (int i = 0; i < config.length; i += 2) {
            FirebaseRemoteConfig.serverValues.put(config[i], config[i + 1]);
        }
        FirebaseRemoteConfig.getInstance().fetchAndActivate(null);
        ShadowLooper.idleMainLooper();
        OxAdSdkManager.getInstance().initialize(activity, platform, () -> { });
        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, a few ms of its clock at a time, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The device is online, so the helpers' reload after a failure runs. */
    public static void goOnline(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    public static void resetAll() {
        renewIoThread();
        StandIn.reset();
        AppLovinStandIn.reset();
        GmaStandIn.reset();
        FirebaseRemoteConfig.reset();
        FirebaseAnalytics.reset();
        clearInstance(OxAdSdkManager.class);
        clearInstance(AdSdkManager.class);
        clearInstance(AdMobSdkManager.class);
        clearInstance(KeywordsAndUserPropertiesManager.class);
        AdRegistration.reset();
        clearApsStarted();
        clearInterstitialHelpers();
    }

    /** createAd hands back a live helper kept for its placement name: each test gets new ones. */
    private static void clearInterstitialHelpers() {
        try {
            Field field = OxInterstitialAdHelper.class.getDeclaredField("mAdHelpers");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the SDK's IO thread run what the last test posted (events, revenue) while the singletons
     * it reads are still set, then gives the SDK a new IO thread: a task that a background load
     * posts later goes to the old, quit one, so it can't run in the next test's setup and end the
     * thread for every later test.
     */
    private static void renewIoThread() {
        Handler old = HandlerThreads.getInstance().getIoHandler();
        CountDownLatch drained = new CountDownLatch(1);
        old.post(drained::countDown);
        try {
            drained.await(5, TimeUnit.SECONDS);
            HandlerThread thread = new HandlerThread(old.getLooper().getThread().getName());
            thread.start();
            Field field = HandlerThreads.class.getDeclaredField("ioHandler");
            field.setAccessible(true);
            field.set(HandlerThreads.getInstance(), new Handler(thread.getLooper()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        old.getLooper().quitSafely();
    }

    /** OxApsManager (a Kotlin object) keeps in a static flag that APS was started with an app id. */
    private static void clearApsStarted() {
        try {
            Field field = OxApsManager.class.getDeclaredField("sAppIdSet");
            field.setAccessible(true);
            field.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops a singleton held in a static field named "instance", so the next getInstance builds a new one. */
    public static void clearInstance(Class<?> type) {
        try {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
