/*
 * A singleton that starts the Google Mobile Ads SDK and tells queued listeners once it is ready.
 * initialize stores the application context and answers at once when the manager is already
 * initialized. Otherwise it queues the listener and checks whether MobileAds already reports
 * READY, finishing synchronously if so. Failing that, it calls MobileAds.initialize. That callback
 * sets the flag, logs adapter status in debug mode, drains the queue, gives ConsentManager the
 * context and tracks how long initialization took.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Map;

public class AdMobSdkManager implements PrilaRenApi {
    /**
     * Volatile and paired with the double-checked lock in getInstance, so only one instance is
     * created and other threads see it fully built.
     */
    private static volatile AdMobSdkManager instance;
    private final PrilaRenConfigurationImpl sdkConfiguration = new PrilaRenConfigurationImpl(); // Đối tượng cấu hình SDK
    /**
     * Listeners from initialize calls made while startup is pending. Each completion path notifies
     * them once, then clears the list.
     */
    private final ArrayList<OnSdkInitializationListener> pendingListeners = new ArrayList<>(); // Danh sách chờ lắng nghe hoàn tất
    /**
     * Volatile because it is written inside the completion callback and read through
     * isSdkInitialed.
     */
    private volatile boolean initialized; // Trạng thái initialized SDK
    private boolean debugEnabled = false; // Bật/tắt chế độ debug
    private Context context;
    /**
     * Set by every initialize call that gets past the early return. The completion callback
     * subtracts it to get the elapsed milliseconds it reports.
     */
    private long initStartTime = 0;

    private AdMobSdkManager() {

    }

    public static AdMobSdkManager getInstance() {
        if (instance == null) {
            synchronized (AdMobSdkManager.class) {
                if (instance == null) {
                    instance = new AdMobSdkManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void enableDebug(boolean isEnable) {
        debugEnabled = isEnable;
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public void initialize(Context context, OnSdkInitializationListener onSdkInitializationListener) {
        // Stored before the early return, so even a repeat call replaces the stored context.
        this.context = context.getApplicationContext();
        // The early return needs a non-null listener. With null, the code below runs again: it
        // resets the flag and starts initialization once more.
        if (isSdkInitialed() && onSdkInitializationListener != null) {
            onSdkInitializationListener.onInitializationComplete();
            return;
        }

        Log.i("OxAdSdk", getSdkVersion() + " (AdMob) is initializing...");

        initStartTime = System.currentTimeMillis();

        // Reset here so isSdkInitialed reads false until one of the completion paths below sets
        // it.
        initialized = false;

        // Thêm listener vào danh sách chờ nếu có
        if (onSdkInitializationListener != null) {
            pendingListeners.add(onSdkInitializationListener);
        }

        try {
            // Kiểm tra trạng thái khởi tạo
            InitializationStatus status = MobileAds.getInitializationStatus();
            // This fast path counts only a READY state under the
            // "com.google.android.gms.ads.MobileAds" key. A null status, a missing entry or any
            // exception falls through to MobileAds.initialize.
            if (status != null) {
                AdapterStatus adapterStatus = status.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
                AdapterStatus.State state = adapterStatus != null ? adapterStatus.getInitializationState() : null;
                if (AdapterStatus.State.READY == state) {
                    initialized = true;
                    Log.i("OxAdSdk", getSdkVersion() + " (AdMob) initialization completed.");
                    for (OnSdkInitializationListener listener : pendingListeners) {
                        if (listener != null) {
                            listener.onInitializationComplete();
                        }
                    }
                    pendingListeners.clear();
                    // Passes the caller's context, not the stored application context. This path
                    // records no init-time event.
                    ConsentManager.INSTANCE.setContext(context);
                    return;
                }
            }
        } catch (Exception e) {
            // Tiếp tục khởi tạo nếu lỗi kiểm tra trạng thái
        }

        // Khởi tạo SDK AdMob
        MobileAds.initialize(context, initializationStatus -> {
            // Runs when MobileAds finishes, and only then are the flag and listeners updated.
            initialized = true;
            Log.i("OxAdSdk", getSdkVersion() + " (AdMob) initialization completed.");
            // Ghi log trạng thái adapter nếu debug được bật
            if (debugEnabled) {
                // Adapter details are logged only after enableDebug(true), with one line per entry
                // in the status map.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus adapterStatus = statusMap.get(adapterClass);
                    if (adapterStatus != null) {
                        Log.d("OxAdSdk", String.format("Adapter name: %s, Description: %s, Latency: %d, Sate: %s",
                                adapterClass, adapterStatus.getDescription(), adapterStatus.getLatency(), adapterStatus.getInitializationState()));
                    }
                }
            }
            // Thông báo cho các listener
            for (OnSdkInitializationListener listener : pendingListeners) {
                if (listener != null) {
                    listener.onInitializationComplete();
                }
            }
            // Cleared after notifying, so a later initialize call won't call these listeners
            // again.
            pendingListeners.clear();

            ConsentManager.INSTANCE.setContext(context);

            // For example, a start at 1000 ms and a callback at 1750 ms report 750 ms, along with
            // whether a WebView is installed.
            long timeToInit = System.currentTimeMillis() - initStartTime;
            AdEventUtil.trackInitSdkEvent(context, timeToInit, AppUtils.isWebViewInstalled(context));
        });
    }

    @Override
    public boolean isSdkInitialed() {
        return initialized;
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @Override
    public void setMute(Context context, boolean isMute) {
        try {
            // Any Throwable is caught and logged as a warning, so a mute failure never reaches the
            // caller.
            MobileAds.setAppMuted(isMute);
        } catch (Throwable e) {
            AdLogger.logWarning("Admob setMute error : " + e.getMessage());
        }
    }

    @Override
    public boolean shouldShowConsentDialog() {
        // True only when the configuration's consent dialog state equals APPLIES; every other
        // state gives false.
        return getSdkConfiguration().getConsentDialogState() == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        // The error callback is empty, so a failure to open the ad inspector is silently dropped.
        MobileAds.openAdInspector(activity, adError -> {
        });
    }
}
