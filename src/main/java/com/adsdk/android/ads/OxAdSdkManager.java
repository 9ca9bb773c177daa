/*
 * Acts as a single entry point that picks one of two mediation managers by an integer platform (0
 * or 1, anything else throws), keeps it in mAdManager and forwards most setters and queries to it,
 * using defaults or doing nothing while it is null. initialize has to run first: it records the
 * contexts and a session id, persists the platform choice, and runs the one-time initInternal
 * chain of SDK setups before the chosen manager initializes. switchMediationPlatform and its
 * remote-config variant replace the manager later and decide whether initialization runs again.
 * Mute state and game level are also kept locally or in other singletons, whether or not a manager
 * exists.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.adsdk.core.AdMobSdkManager;
import com.adsdk.core.AdNetworkConfigurator;
import com.adsdk.core.AdRestrictor;
import com.adsdk.core.AdSdkManager;
import com.adsdk.core.ConnectivityEngine;
import com.adsdk.core.DynamicConfigManager;
import com.adsdk.core.FirebaseAdCallback;
import com.adsdk.core.AdLogger;
import com.adsdk.core.LtvCalculator;
import com.adsdk.core.MediationPrefs;
import com.adsdk.core.PrilaRenApi;
import com.adsdk.core.PangleInitializer;
import com.adsdk.core.PubMaticBridge;
import com.adsdk.core.RemoteConfigReader;
import com.adsdk.core.SdkPreferences;
import com.adsdk.core.UnityGdprBridge;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.adsdk.android.ads.util.OxApsAdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OxAdSdkManager implements PrilaRenApi {

    private static final String TAG = "AdSdkManager";
    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed object.
     */
    private static volatile OxAdSdkManager instance;
    private boolean mDebugEnabled = false;
    private boolean isLogTaEvent = false; // 是否记录埋点事件
    private boolean isLogFirebaseAdImpressionEvent = true; // 是否打点 AD Impression 事件, 可自行配置 true/false
    /**
     * Only read and written through its getter and setter; none of the methods here use it to
     * choose a manager.
     */
    private int mDefaultMediationPlatform = 0; // 默认的广告

    /**
     * 标记 sdk 内部是否已初始化
     */
    private boolean isinitInternal = false;
    /**
     * Null until initialize or switchMediationPlatform assigns it, which is why every forwarding
     * method checks for null first.
     */
    private PrilaRenApi mAdManager;
    private Context mContext;
    /**
     * Holds whatever Context was passed to initialize, not necessarily an Activity, through a
     * strong reference.
     */
    private Context mActivity;
    /**
     * Wall-clock milliseconds taken at the latest initialize call, so each call starts a new
     * session id.
     */
    private long mSessionID;
    /**
     * A plain list: the same callback can be added twice, remove drops one occurrence, and
     * switchMediationPlatformByRemoteConfig iterates it.
     */
    private List<FirebaseAdCallback> mFirebaseCallbacks = new ArrayList<>();
    private AdEventCallback mAdEventCallback;
    private boolean isAdMute = false;

    private void initInternal(Context context, OnSdkInitializationListener listener) {
        // The flag is set before any step runs, so a repeated or nested call returns at once.
        if (isinitInternal) {
            return;
        } else {
            isinitInternal = true;
        }
        // init dcm
        DynamicConfigManager.getInstance().init(context);
        // Uses the application context that initialize stored rather than the parameter, so
        // mContext must already be set.
        AppUtils.handleWebView(this.mContext);
        AdNetworkConfigurator.getInstance().configure();
        // The stored keywords are loaded before the manager builds its keywords from them.
        KeywordsAndUserPropertiesManager.getInstance().initialize(context);
        // Relies on mAdManager having been chosen by initialize, and hands the caller's listener
        // to it.
        mAdManager.initialize(context, listener);
        PubMaticBridge.getInstance().initAdapter(context);
        SdkPreferences.getInstance().init(context);
        ConnectivityEngine.getInstance().registerNetworkChangeListener(context);
        AdRestrictor.getInstance().initialize(context);
    }

    private OxAdSdkManager() {
        // 避免外部调用构造方法
    }

    public static OxAdSdkManager getInstance() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (OxAdSdkManager.class) {
                if (instance == null) {
                    instance = new OxAdSdkManager();
                }
            }
        }
        return instance;
    }

    public void addFirebaseCallbacks(FirebaseAdCallback firebaseAdCallback) {
        mFirebaseCallbacks.add(firebaseAdCallback);
    }

    @Override
    public void enableDebug(boolean enable) {
        mDebugEnabled = enable;
        AdLogger.setDebugEnabled(enable);
        // When called before a manager exists, only the logger and APS receive the setting.
        if (mAdManager!=null) {
            mAdManager.enableDebug(enable);
        }
        OxApsAdManager.getInstance().enableApsDebug(enable);
    }

    public Context getActivity() {
        return mActivity;
    }

    public AdEventCallback getAdEventCallback() {
        return mAdEventCallback;
    }

    public Context getContext() {
        return mContext;
    }

    public int getDefaultMediationPlatform() {
        return mDefaultMediationPlatform;
    }

    public int getFrequencyOfEvent(int eventCode) {
        return AdEventUtil.getFrequencyOfEvent(eventCode);
    }

    public double getLtAdValue() {
        return LtvCalculator.getLtAdValue();
    }

    public int getMediationPlatform(Context context) {
        return MediationPrefs.getMediationType(context);
    }

    public boolean getMute() {
        return isAdMute;
    }

    public Map<String, String> getOxExtraParameter() {
        return OxExtraParameters.getExtraParameterMap();
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        // Before any manager is chosen, callers get a fresh default configuration instead of null.
        if (mAdManager == null)
            return new PrilaRenConfigurationImpl();
        return mAdManager.getSdkConfiguration();
    }

    public long getSessionID() {
        return mSessionID;
    }

    @Override
    public void initialize(Context activity, OnSdkInitializationListener listener) {
        // Uses the platform persisted by an earlier call, so the last choice is reused.
        initialize(activity, getMediationPlatform(activity), listener);
    }

    public boolean isDebugEnabled() {
        return mDebugEnabled;
    }

    public boolean isLogFirebaseAdImpressionEvent() {
        return isLogFirebaseAdImpressionEvent;
    }

    public boolean isLogTaEvent() {
        return isLogTaEvent;
    }

    @Override
    public boolean isSdkInitialed() {
        // False before a manager is chosen, so callers need no separate null check.
        return mAdManager != null && mAdManager.isSdkInitialed();
    }

    /**
     * updateConfig receives getContext(), which stays null until initialize or a switch has stored
     * a context.
     */
    public void onRemoteConfigFetchCompleted() {
        OxRemoteConfigHelper.saveGdprTool();
        AdNetworkConfigurator.getInstance().updateConfig(getContext());
        AdRestrictor.getInstance().loadRemoteConfig();
    }

    public void removeFirebaseCallbacks(FirebaseAdCallback firebaseAdCallback) {
        mFirebaseCallbacks.remove(firebaseAdCallback);
    }

    public void setAdEventCallback(AdEventCallback mAdEventCallback) {
        this.mAdEventCallback = mAdEventCallback;
    }



    public void setDefaultMediationPlatform(int mDefaultMediationPlatform) {

        this.mDefaultMediationPlatform = mDefaultMediationPlatform;
    }

    @Override
    public void setExtraParameter(Context context, String key, String value) {
        if (mAdManager != null) {
            mAdManager.setExtraParameter(context, key, value);
        }
    }

    @Override
    public void setGameLevel(Context context, int level) {
        if (mAdManager != null) {
            mAdManager.setGameLevel(context, level);
        }
        // The level is persisted even when no manager exists yet.
        SdkPreferences.getInstance().setGameLevel(level);
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        if (mAdManager != null) {
            mAdManager.setHasUserConsent(hasUserConsent, context);
        }
        // The Unity bridge receives consent whether or not a manager exists.
        UnityGdprBridge.getInstance().setGdprConsent(context, hasUserConsent);
    }

    public void setIsLogFirebaseAdImpressionEvent(boolean isLogFirebaseAdImpressionEvent) {
        this.isLogFirebaseAdImpressionEvent = isLogFirebaseAdImpressionEvent;
    }

    public void setIsLogTaEvent(boolean logTaEvent) {
        isLogTaEvent = logTaEvent;
    }

    @Override
    public void setMute(Context context, boolean mute) {
        // The local flag is kept so getMute reflects the request even before a manager exists.
        isAdMute = mute;
        if (mAdManager != null) {
            mAdManager.setMute(context, mute);
        }
    }

    public void setOxExtraParameter(String key, String value) {
        OxExtraParameters.addExtraParameterMap(key, value);
    }

    @Override
    public void setUserId(Context context, String uId) {
        if (mAdManager != null) {
            mAdManager.setUserId(context, uId);
        }
    }

    @Override
    public boolean shouldShowConsentDialog() {
        return mAdManager != null && mAdManager.shouldShowConsentDialog();
    }

    @Override
    public void showMediationDebugger(final Activity activity) {
        if (mAdManager != null) {
            mAdManager.showMediationDebugger(activity);
        }
    }

    public void switchMediationPlatform(Context context, int mediationPlatform, OnSdkInitializationListener listener) {
        // Only the application context is stored here; mActivity and the session id are left
        // unchanged.
        mContext = context.getApplicationContext();
        if (mediationPlatform == 0) {
            mAdManager = AdSdkManager.getInstance();
        } else if (mediationPlatform == 1) {
            mAdManager = AdMobSdkManager.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        // Read before anything is written, so it holds the earlier choice. Example: stored 0,
        // request 1, manager 1 not initialized, so type 1 is saved and the call falls through to
        // initialize manager 1.
        int currentPlatformType = getMediationPlatform(context);
        // 要切换的平台和切换前的平台一样且已经完成初始化操作则直接返回。
        if (mediationPlatform == currentPlatformType && isSdkInitialed()) {
            if (listener != null) {
                listener.onInitializationComplete();
            }
            return;
        }
        if (mediationPlatform != currentPlatformType) {
            MediationPrefs.setMediationType(context, mediationPlatform);
            // This checks the newly chosen manager, so switching to one that is already
            // initialized completes without initializing it again.
            if (isSdkInitialed()) {
                if (listener != null) {
                    listener.onInitializationComplete();
                }
                return;
            }
        }
        // Reached when the same platform is not yet initialized or a new platform is not
        // initialized; initInternal is not run here, so the other SDK setups depend on initialize.
        mAdManager.initialize(context, listener);
    }

    public int switchMediationPlatformByRemoteConfig(Context context, OnSdkInitializationListener listener) {
        int adMdStyle = 0;
        // Only a value of exactly 1 selects platform 1; 0, 2 or a missing key all give 0.
        if (RemoteConfigReader.getInstance().getLong("ad_md_style", 0) == 1L) {
            adMdStyle = 1;
        }
        switchMediationPlatform(context, adMdStyle, listener);
        
        // Callbacks are told even when the platform did not change and nothing was initialized
        // again.
        for(FirebaseAdCallback callback : mFirebaseCallbacks) {
            callback.onMediationPlatformSwitched();
        }
        
        return adMdStyle;
    }

    public void trackEvent(String event, Bundle params) {
        AdEventUtil.trackClientEvent(event, params);
    }


    public void initialize(Context activity, int mediationPlatform,
                                  OnSdkInitializationListener listener) {
        // Stored as given for getActivity, while the application context is kept separately.
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mSessionID = System.currentTimeMillis();
        if (mediationPlatform == 0) {
            mAdManager = AdSdkManager.getInstance();
        } else if (mediationPlatform == 1) {
            mAdManager = AdMobSdkManager.getInstance();
        } else {
            throw new IllegalArgumentException("Unknown Platform");
        }
        // Persisted before initialization so that a later initialize(Context, listener) reuses
        // this choice.
        MediationPrefs.setMediationType(activity, mediationPlatform);
        // initInternal runs only once. A later call hands the listener to the chosen manager, which
        // initializes it if needed; either way the manager tells the listener, once.
        if (isinitInternal) {
            mAdManager.initialize(activity, listener);
        } else {
            initInternal(activity, listener);
        }
        // Runs on every initialize call, first or not, with no listener.
        PangleInitializer.getInstance().init(activity, null);
    }

}
