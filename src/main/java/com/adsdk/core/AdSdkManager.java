/*
 * Singleton that fronts the AppLovin MAX SDK behind PrilaRenApi. initialize reads the SDK key from
 * manifest meta-data, builds audience segments and starts AppLovin. AppLovin's completion callback
 * applies manifest cache-disabled ids, marks the manager initialized, maps consent geography into
 * sdkConfiguration and notifies queued listeners. Most setters forward straight to AppLovin
 * settings through a context the caller passes. enableDebug, disableAdCache and
 * applyCacheDisabledIds instead use the application context stored by initialize, so they depend
 * on it having run. disableAdCache and applyCacheDisabledIds share one comma-separated extra
 * parameter of ad unit ids.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.MaxSegmentCollection;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AdSdkManager implements PrilaRenApi {

    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so other
     * threads see a fully built manager.
     */
    private static volatile AdSdkManager instance;
    /**
     * Set only by initialize, so it is null until then.
     */
    private Context context;
    /**
     * Volatile because it is written in AppLovin's completion callback and read through
     * isSdkInitialed.
     */
    private volatile boolean initialized;
    private boolean verboseLogging = false;
    private long initStartTime = 0;
    private final PrilaRenConfigurationImpl sdkConfiguration = new PrilaRenConfigurationImpl();
    /**
     * Listeners waiting for the start in progress; drained and cleared once AppLovin reports
     * completion.
     */
    private final ArrayList<OnSdkInitializationListener> pendingListeners = new ArrayList<>();

    public static AdSdkManager getInstance() {
        if (instance == null) {
            synchronized (AdSdkManager.class) {
                if (instance == null) {
                    instance = new AdSdkManager();
                }
            }
        }
        return instance;
    }

    private String getMaxSdkKey() {
        // 读取 AndroidManifest 中配置的 MAX SDK Key
        return AppUtils.getStringMeta(context, "max.sdk.key");
    }

    @Override
    public void enableDebug(boolean enable) {
        verboseLogging = enable;
        AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(enable);
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public void initialize(Context context, OnSdkInitializationListener listener) {
        // The application context is kept in the field. The caller's context is still passed to
        // AppLovin and APS below.
        this.context = context.getApplicationContext();
        // 已初始化直接回调
        if (isSdkInitialed()) {
            if (listener != null) {
                listener.onInitializationComplete();
            }
            return;
        }

        initStartTime = System.currentTimeMillis();
        AdLogger.logInfoTagged("OxAdSdk", getSdkVersion() + " (MAX) is initializing...");

        // Cleared before starting, so isSdkInitialed stays false until this start's callback runs.
        initialized = false;

        // Queued before the key check, so with a missing key the listener stays queued while the
        // exception propagates.
        if (listener != null) {
            pendingListeners.add(listener);
        }

        String maxSdkKey = getMaxSdkKey();
        // An empty or missing max.sdk.key meta entry aborts with IllegalStateException before
        // AppLovin is started.
        if (TextUtils.isEmpty(getMaxSdkKey())) {
            throw new IllegalStateException("Max's Appkey is empty, please configure it in the AndroidManifest.xml");
        }

        MaxSegmentCollection.Builder segmentCollectionBuilder = buildSegmentCollection(context);

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder
                        (maxSdkKey, context)
                .setMediationProvider("max")
                .setSegmentCollection(segmentCollectionBuilder.build())
                .build();

        AppLovinSdk.getInstance(context).initialize(initConfig, appLovinConfig -> {
            // Runs before initialized is set, so manifest ids are applied before isSdkInitialed
            // reports true.
            applyCacheDisabledIds();
            initialized = true;
            AdLogger.logInfoTagged("OxAdSdk", getSdkVersion() + " (MAX) initialization completed.");
            AppLovinSdkConfiguration.ConsentFlowUserGeography geography = appLovinConfig.getConsentFlowUserGeography();
            AdLogger.logInfoTagged("OxAdSdk", "state: (MAX)" + geography);
            // GDPR maps to APPLIES, OTHER maps to DOES_NOT_APPLY, and any other value, null
            // included, maps to UNKNOWN.
            if (geography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
                sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.APPLIES);
            } else if (geography == AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER) {
                sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.DOES_NOT_APPLY);
            } else {
                sdkConfiguration.setConsentDialogState(PrilaRenConfiguration.ConsentDialogState.UNKNOWN);
            }
            // 只需要初始化一次，等待本次初始化之间注册到了 listener 进行统一通知
            for (OnSdkInitializationListener pendingListener : pendingListeners) {
                if (pendingListener != null) {
                    pendingListener.onInitializationComplete();
                }
            }
            pendingListeners.clear();
            ConsentManager.INSTANCE.setContext(context);
            // Measured from the initStartTime of this call, e.g. started at 1,000 ms and done at
            // 1,850 ms gives 850.
            long costMs = System.currentTimeMillis() - initStartTime;

            AdEventUtil.trackInitSdkEvent(context, costMs, AppUtils.isWebViewInstalled(context));
        });

        // APS is started only when the caller passes an Activity; an application context skips it.
        if (context instanceof Activity) {
            initApsSdk((Activity) context);
        }
    }

    @Override
    public boolean isSdkInitialed() {
        return initialized;
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
        if (settings != null) {
            settings.setExtraParameter(key, value);
        }
    }

    @Override
    public void setGameLevel(Context context, int level) {
        // 如果玩家等级大于等于设定阈值,则用于标记深度用户
        if (level >= OxRemoteConfigHelper.getDepthUserLevel()) {
            // Levels below the threshold never clear the flag, so once marked, a user stays
            // marked.
            KeywordsAndUserPropertiesManager.getInstance().setDepthUser(true);
        }
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @Override
    public void setMute(Context context, boolean isMute) {
        AppLovinSdk.getInstance(context).getSettings().setMuted(isMute);
    }

    @Override
    public void setUserId(Context context, String userId) {
        AppLovinSdk.getInstance(context).getSettings().setUserIdentifier(userId);
    }

    @Override
    public boolean shouldShowConsentDialog() {
        return getSdkConfiguration().getConsentDialogState() ==
                PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    // 检查id是否在disabled id列表中
    private boolean containsId(String existingIds, String id) {
        if (TextUtils.isEmpty(existingIds) || TextUtils.isEmpty(id)) {
            return false;
        }
        // Entries are trimmed before an exact match, so "a, b" contains "b".
        String[] ids = existingIds.split(",");
        for (String existingId : ids) {
            if (id.equals(existingId.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads AppLovinSdk's private coreSdk field by reflection and, when it is an instance of
     * com.applovin.impl.sdk.j, calls into it with false. A missing or inaccessible field is
     * rethrown as an unchecked RuntimeException.
     */
    public static void disableCoreFlag(Context context) {
        try {
            AppLovinSdk sdk = AppLovinSdk.getInstance(context);
            Field coreSdkField = sdk.getClass().getDeclaredField("coreSdk");
            coreSdkField.setAccessible(true);
            Object coreSdk = coreSdkField.get(sdk);

            if (coreSdk instanceof com.applovin.impl.sdk.j) {
                ((com.applovin.impl.sdk.j) coreSdk).D().a(false);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private MaxSegmentCollection.Builder buildSegmentCollection(Context context) {

        List<String> applovinKeywords = KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();

        MaxSegmentCollection.Builder segmentCollectionBuilder = MaxSegmentCollection.builder();

        try {
            // Segment 100 carries an app version. It uses the int from getVersionName when that is
            // not -1; otherwise it uses the version code, with -1 or anything over 32000 replaced
            // by 1. E.g. code 45000 gives 1 and code 120 gives 120.
            int versionName = AppUtils.getVersionName(context);
            if (versionName == -1) {
                int versionCode = AppUtils.getVersionCode(context);
                if (versionCode == -1 || versionCode > 32000) {
                    segmentCollectionBuilder.addSegment(new MaxSegment(100, Collections.singletonList(1)));
                } else {
                    segmentCollectionBuilder.addSegment(new MaxSegment(100, Collections.singletonList(versionCode)));
                }
            } else {
                segmentCollectionBuilder.addSegment(new MaxSegment(100, Collections.singletonList(versionName)));
            }

            if (applovinKeywords != null && !applovinKeywords.isEmpty()) {
                for (String s : applovinKeywords) {
                    // Each keyword is "key:value" with both parts numeric, so "5:3" adds segment 5
                    // with value 3. The first non-numeric entry, or one without a value, stops the loop.
                    String[] values = s.split(":");
                    if (values.length < 2 || !AppUtils.isNumeric(values[0]) || !AppUtils.isNumeric(values[1])) {
                        break;
                    }
                    // Entries with more than two numeric parts, such as "5:3:7", pass the check
                    // above but are skipped without stopping the loop.
                    if (values.length == 2) {
                        segmentCollectionBuilder.addSegment(new MaxSegment(Integer.parseInt(values[0]), Collections.singletonList(Integer.parseInt(values[1]))));
                    }
                }
            }
            // The network segment is added last, after all keyword segments.
            segmentCollectionBuilder.addSegment(new MaxSegment(SegmentKeys.NETWORK_KEY, AdNetworkConfigurator.getInstance().getSegmentValues()));
        } catch (Throwable e) {
            AdLogger.logDebug(e.getMessage());
        }

        return segmentCollectionBuilder;
    }

    private void applyCacheDisabledIds() {
        // Manifest IDs are added once init completes. disableAdCache appends more at runtime under
        // the same key.
        String disabledIds = AppUtils.getStringMeta(context, "ox.cache.disabled.ids");
        // Unlike disableAdCache, the manifest string is appended as a whole with no duplicate
        // check.
        if (!TextUtils.isEmpty(disabledIds)) {
            AppLovinSdkSettings settings = AppLovinSdk.getInstance(context).getSettings();
            if (settings != null) {
                // Added to the ids that disableAdCache set before the start completed.
                settings.setExtraParameter("disable_b2b_ad_unit_ids", appendId(settings.getExtraParameters().get("disable_b2b_ad_unit_ids"), disabledIds));
            }
        }
    }

    /**
     * Adds one ad unit id to the comma-separated list, e.g. with "a,b" stored, "c" gives "a,b,c"
     * and "b" only logs. It uses the context set by initialize.
     */
    public void disableAdCache(String id) {
        if (TextUtils.isEmpty(id)) {
            AdLogger.logWarningTagged("OxAdSdk", "disableAdCache: id is null or empty");
            return;
        }

        // 获取AppLovinSdk实例
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        if (sdk == null) {
            AdLogger.logErrorTagged("OxAdSdk", "disableAdCache: AppLovinSdk instance is null");
            return;
        }

        // 获取设置对象
        AppLovinSdkSettings settings = sdk.getSettings();
        if (settings == null) {
            AdLogger.logErrorTagged("OxAdSdk", "disableAdCache: AppLovinSdkSettings is null");
            return;
        }

        try {
            // 获取当前的extra parameters
            Map<String, String> extraParameters = settings.getExtraParameters();

            // 获取当前已禁用的ID列表
            String key = "disable_b2b_ad_unit_ids";
            // A missing key gives null here, which containsId treats as no ids and appendId
            // replaces with the id alone.
            String currentDisabledIds = extraParameters.get(key);

            // 检查该id是否已经存在
            if (containsId(currentDisabledIds, id)) {
                AdLogger.logDebugTagged("OxAdSdk", "disableAdCache: id " + id + " is already disabled");
                return;
            }

            // 添加新的id到现有列表中
            String newDisabledIds = appendId(currentDisabledIds, id);

            // 设置新的ID列表
            settings.setExtraParameter(key, newDisabledIds);

            AdLogger.logDebugTagged("OxAdSdk", "disableAdCache: successfully disabled cache for id: " + id);

        } catch (Exception e) {
            AdLogger.logErrorTagged("OxAdSdk", "disableAdCache: error disabling cache for id: " + id + ", Error: " + e);
        }
    }

    // 将id添加到现有列表中
    private String appendId(String existingIds, String id) {
        // An empty or null list starts with the id alone, so no leading comma appears.
        if (TextUtils.isEmpty(existingIds)) {
            return id;
        }
        return existingIds + "," + id;
    }

    /**
     * Hands APS start-up to OxApsAdManager with the Activity that initialize received.
     */
    private void initApsSdk(Activity context) {
        OxApsAdManager.getInstance().initApsSdk(context);
    }
}
