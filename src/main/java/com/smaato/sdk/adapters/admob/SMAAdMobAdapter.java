/*
 * Acts as a Google Mobile Ads mediation adapter that serves Smaato interstitial and native ads.
 * initialize reports success at once, and the Smaato SDK is started lazily inside each load call.
 * That start uses a publisher id read from the server parameter query string, and happens only
 * when the SDK is not yet running with that id. Each load creates a fresh ad wrapper, registers
 * its onDestroy with DestroyActionsList so the static onDestroy can clear every wrapper's
 * callbacks, and passes the wrapper the ad space id from the same query string. Both version
 * getters return the adapter version constant parsed into three numbers.
 */
package com.smaato.sdk.adapters.admob;

import android.app.Application;
import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.arch.core.util.Function;

import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.smaato.sdk.adapters.admob.interstitial.SMAAdMobInterstitialAd;
import com.smaato.sdk.adapters.admob.nativead.SMAAdMobNativeAd;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.log.LogLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SMAAdMobAdapter extends Adapter {
    private static final String TAG = SMAAdMobAdapter.class.getSimpleName();
    private static final String SMA_ADMOB_ADAPTER_VERSION = "23.2.0";
    /**
     * Keys are matched ignoring case, because lookups go through a map ordered by
     * String.CASE_INSENSITIVE_ORDER.
     */
    private static final String AD_SPACE_ID_KEY = "adSpaceId";
    private static final String PUBLISHER_ID_KEY = "publisher_v2";

    /**
     * Name of the server parameter whose value is a query string, such as
     * adSpaceId=123&publisher_v2=456, that holds both ids.
     */
    private static final String PARAMETER_KEY = "parameter";

    public SMAAdMobAdapter() {
        super();
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // No setup happens here; the SDK start waits for a load method, which has the per-request
        // server parameters.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getVersionInfo() {
        return createVersionInfo();
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return createVersionInfo();
    }

    /**
     * Runs the destroy actions registered by the load methods, which clears the callbacks held by
     * the ad wrappers created so far.
     */
    public static void onDestroy() {
        DestroyActionsList.destroy();
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration configuration,
                                   MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback) {
        startSdkIfNeeded(configuration);
        final SMAAdMobInterstitialAd interstitialAd = new SMAAdMobInterstitialAd();
        // Registered before loading, so the wrapper's callbacks are cleared by onDestroy even if
        // its load never completes.
        DestroyActionsList.add(interstitialAd::onDestroy);
        interstitialAd.loadAd(extractAdspaceId(configuration), "SMAAdMobSmaatoInterstitialAdapter", callback);
    }

    @Override
    public void loadNativeAd(MediationNativeAdConfiguration configuration,
                             MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback) {
        startSdkIfNeeded(configuration);
        final SMAAdMobNativeAd nativeAd = new SMAAdMobNativeAd();
        DestroyActionsList.add(nativeAd::onDestroy);
        // The app asks for no image urls in its native ad options, so images come as drawables.
        nativeAd.loadAd(extractAdspaceId(configuration), false, callback);
    }

    /**
     * Only an Application context is passed on; any other application context becomes null, and
     * initialiseSdk then skips the start.
     */
    private void startSdkIfNeeded(MediationAdConfiguration configuration) {
        if (isNotInitialised(configuration)) {
            final Context context = configuration.getContext().getApplicationContext();
            initialiseSdk(configuration, context instanceof Application ? (Application) context : null);
        }
    }

    /**
     * For the parameter adSpaceId=123&publisher_v2=456 this returns 123; a missing or empty
     * parameter, or no such key, gives null.
     */
    protected String extractAdspaceId(MediationAdConfiguration configuration) {
        final String parameter = configuration.getServerParameters().getString(PARAMETER_KEY);
        final Map<String, String> values = parseQueryToCaseInsensitiveMap(parameter);

        return values.get(AD_SPACE_ID_KEY);
    }

    protected String extractPublisherId(MediationAdConfiguration configuration) {
        final String parameter = configuration.getServerParameters().getString(PARAMETER_KEY);
        final Map<String, String> values = parseQueryToCaseInsensitiveMap(parameter);

        return values.get(PUBLISHER_ID_KEY);
    }

    /**
     * Returns true when the SDK needs starting. With a publisher id in the parameters, that is
     * when the SDK is not running, has no publisher id, or has a different one ignoring case, so a
     * changed id leads to another init call. Without one, only a stopped SDK or one with a null or
     * empty publisher id counts, and initialiseSdk then does nothing, since it needs an id.
     */
    protected boolean isNotInitialised(MediationAdConfiguration configuration) {
        final String publisherId = extractPublisherId(configuration);
        if (!TextUtils.isEmpty(publisherId)) {
            return !SmaatoSdk.isSmaatoSdkInitialised()
                    || TextUtils.isEmpty(SmaatoSdk.getPublisherId())
                    || !publisherId.equalsIgnoreCase(SmaatoSdk.getPublisherId());
        } else {
            return !SmaatoSdk.isSmaatoSdkInitialised()
                    || (SmaatoSdk.getPublisherId() == null)
                    || (SmaatoSdk.getPublisherId() != null && SmaatoSdk.getPublisherId().isEmpty());
        }
    }

    protected void initialiseSdk(MediationAdConfiguration configuration, @Nullable Application applicationContext) {
        final String publisherId = extractPublisherId(configuration);

        // Test requests get DEBUG logging; all other requests get only ERROR.
        final Config config = Config.builder()
                .setLogLevel(configuration.isTestRequest() ? LogLevel.DEBUG : LogLevel.ERROR)
                .build();
        // Without a publisher id or an Application, init is skipped silently, and the load still
        // goes ahead.
        if (!TextUtils.isEmpty(publisherId) && applicationContext != null) {
            SmaatoSdk.init(applicationContext, config, publisherId);
        }
    }

    protected String getSmaatoAdapterVersion() {
        return SMA_ADMOB_ADAPTER_VERSION;
    }

    /**
     * Splits the version on dots, so 23.2.0 becomes 23, 2 and 0. Any failure, such as fewer than
     * three parts or a non-numeric part, is logged and gives 0.0.0.
     */
    private static VersionInfo createVersionInfo() {
        VersionInfo versionInfo;

        try {
            final String[] splits = SMA_ADMOB_ADAPTER_VERSION.split("\\.");
            final int major = Integer.parseInt(splits[0]);
            final int minor = Integer.parseInt(splits[1]);
            final int micro = Integer.parseInt(splits[2]);
            versionInfo = new VersionInfo(major, minor, micro);
        } catch (Exception e) {
            Log.d(TAG, "Invalid version name:" + SMA_ADMOB_ADAPTER_VERSION);
            versionInfo = new VersionInfo(0, 0, 0);
        }

        return versionInfo;
    }

    /**
     * Adspaceid and adSpaceId find the same entry here. Keys that differ only by case collapse
     * into one entry, and which value survives follows the HashMap's iteration order.
     */
    public TreeMap<String, String> parseQueryToCaseInsensitiveMap(String queryString) {
        final TreeMap<String, String> treeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        treeMap.putAll(parseQuery(queryString));
        return treeMap;
    }

    public Map<String, String> parseQuery(String queryString) {
        if (queryString == null || queryString.isEmpty()) {
            return Collections.emptyMap();
        }
        final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Without this the sanitizer drops every parameter not registered beforehand, and none are
        // registered here.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(queryString);

        return toMap(sanitizer.getParameterList(), (pair) -> pair.mParameter, (pair) -> pair.mValue);
    }

    /**
     * When two elements map to the same key, the later one in iteration order wins.
     */
    public <F, K, V> Map<K, V> toMap(@NonNull Iterable<F> values,
                                     @NonNull final Function<F, K> keyMapper,
                                     @NonNull final Function<F, V> valueMapper) {
        final HashMap<K, V> resultMap = new HashMap<>();
        for (final F first : values) {
            resultMap.put(keyMapper.apply(first), valueMapper.apply(first));
        }
        return resultMap;
    }
}
