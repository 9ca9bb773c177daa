/*
 * Builds analytics bundles for ad lifecycle, revenue, SDK-init and diagnostic events, then routes
 * them to the event trackers. Most ad-event methods post a task to the IO handler that starts from
 * buildEventBundle, which adds ad format, unit id, placement, request tag, session id, app version
 * and a network code. Each then adds its own optional fields and hands off to trackAdEvent, which
 * posts again and applies the direct-event and remote event-level filters. sendEvent drops bundles
 * whose ad format is banned by remote config, forwards the rest to the Firebase tracker and then
 * counts them through recordEvent. The only state persisted here is a per-event counter in a
 * private SharedPreferences file, read by getFrequencyOfEvent and bumped on each send. The three
 * impression-revenue methods take a separate path: they add revenue to LtvCalculator before any
 * ban check and hand off to OxDiscoveryEventTracker.
 */
package com.adsdk.android.ads.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.adsdk.core.AdEventConfig;
import com.adsdk.core.AdLogger;
import com.adsdk.core.AdUserValueManager;
import com.adsdk.core.AnalyticsRecorder;
import com.adsdk.core.HandlerThreads;
import com.adsdk.core.InstallDaysHelper;
import com.adsdk.core.LtvCalculator;
import com.adsdk.core.SdkPreferences;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static helpers and constants, so it has no instance state. Several methods post to
 * the IO handler and then call trackAdEvent, which posts once more, so their events are sent two
 * handler messages after the call.
 */
public class AdEventUtil {
    /**
     * Reason strings a caller can pass to trackAdShowEvent, which stores them under the
     * "Limitation" key.
     */
    public static final String LIMITATION_AD_CONTAINER_NOT_FOUND = "Ad Container Not Found";
    public static final String LIMITATION_AD_NOT_READY = "Ad Not Ready";
    public static final String LIMITATION_MEMORY_LIMIT_REACHED = "Memory limit reached";
    public static final String LIMITATION_NETWORK_UNAVAILABLE = "Network unavailable";
    public static final String LISTENER_NULL = "listener is null";
    public static final String LOAD_STATUS_IDLE = "load status idle";

    /**
     * Compares the label case-insensitively against both a plain lowercase name and the matching
     * MaxAdFormat label, then asks remote config with one per-format code (1, 2, 4 or 8). For
     * example, "MREC" matches the mrec branch and returns isEventsBanned(2). A null, empty or
     * unrecognised format is never banned.
     */
    public static boolean isAdFormatBanned(String adFormat) {
        if (TextUtils.isEmpty(adFormat)) {
            return false;
        }
        // Banner and leader labels share code 1, so banning one bans both.
        if ("banner".equalsIgnoreCase(adFormat) || MaxAdFormat.BANNER.getLabel().equalsIgnoreCase(adFormat) || MaxAdFormat.LEADER.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(1);
        }
        if ("mrec".equalsIgnoreCase(adFormat) || MaxAdFormat.MREC.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(2);
        }
        if ("interstitial".equalsIgnoreCase(adFormat) || MaxAdFormat.INTERSTITIAL.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(4);
        }
        if ("rewarded".equalsIgnoreCase(adFormat) || MaxAdFormat.REWARDED.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(8);
        }
        return false;
    }

    /**
     * Returns null when the package lookup fails, and callers store that null under the "Version"
     * key as it is.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Maps the current connection to a small code: 0 for no connection, 5 for Wi-Fi, 6 for a
     * missing phone-state permission or an unlisted radio type, 1 or 2 for the older radio groups
     * in the switch, 3 for LTE and 4 for NR. The checks run in that order, so a device on Wi-Fi
     * returns 5 without the permission check or the TelephonyManager query.
     */
    public static int getCellularNetworkType(Context context) {
        if (getConnectionState(context) == 0) {
            return 0;
        }
        if (isWifiConnected(context)) {
            return 5;
        }
        // Newer Android throws a SecurityException from getNetworkType without this permission,
        // and this check keeps that call from being reached.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            return 6;
        }
        // Reached only with a connected, non-Wi-Fi active network and the phone-state permission
        // granted.
        int networkType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        // LTE maps to 3 and NR to 4.
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            if (networkType != TelephonyManager.NETWORK_TYPE_NR) {
                // NETWORK_TYPE_UNKNOWN and any newer type not listed here fall to default and
                // return 6, the same code as the missing permission, so callers cannot tell those
                // two cases apart.
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 1;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 2;
                    default:
                        return 6;
                }
            }
            return 4;
        }
        return 3;
    }

    /**
     * Returns 1 only when an active network exists and reports connected; getActiveNetworkInfo
     * returns null when there is no default network, and that case yields 0.
     */
    public static int getConnectionState(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) ? 0 : 1;
    }

    /**
     * Resolves the numeric event id to a name through AdEventConfig and returns -1 when the name
     * is empty, the event is not in countedEvents, or the SDK manager has no context. Otherwise it
     * reads the counter that incrementEventFrequency writes, defaulting to 0 if the event has
     * never been sent.
     */
    public static int getFrequencyOfEvent(int event) {
        String eventName = AdEventConfig.getEventName(event);
        if (TextUtils.isEmpty(eventName) || !AdEventConfig.countedEvents.contains(eventName)) {
            // A null name is concatenated as the text "null" in this message.
            AdLogger.logError("Frequency of event " + eventName + " is not counted.");
            return -1;
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            AdLogger.logError("Failed to get context.");
            return -1;
        }
        // The key is the prefix joined to the event name with no separator, so an event named
        // "Ad_Show" is stored under "frequency_ofAd_Show".
        return context.getSharedPreferences("PrilaRen_events_frequency", Context.MODE_PRIVATE).getInt("frequency_of" + eventName, 0);
    }

    /**
     * Called from recordEvent on every send, and only events listed in countedEvents are counted.
     * It returns silently when no context is available, so that send is not counted. It uses the
     * same file and key format as getFrequencyOfEvent.
     */
    public static void incrementEventFrequency(String eventName) {
        if (AdEventConfig.countedEvents.contains(eventName)) {
            Context context = OxAdSdkManager.getInstance().getContext();
            if (context == null) {
                return;
            }
            String spKey = "frequency_of" + eventName;
            SharedPreferences sp = context.getSharedPreferences("PrilaRen_events_frequency", Context.MODE_PRIVATE);
            int frequency = sp.getInt(spKey, 0);
            // The counter starts over once it has reached the int limit
            if (frequency == Integer.MAX_VALUE) {
                frequency = 0;
            }
            // Because the reset happens before the increment, a counter at Integer.MAX_VALUE
            // becomes 0 and then stores 1. Without the reset, MAX_VALUE + 1 would wrap to
            // Integer.MIN_VALUE.
            sp.edit().putInt(spKey, frequency + 1).apply();
        }
    }

    /**
     * Builds its bundle on the caller's thread without buildEventBundle, so it carries no session
     * id, version or network fields. With no "AdFormat" or "adformat" key, the ban check in
     * sendEvent never drops it, but the event-level filter in trackAdEvent still applies.
     */
    public static void logAdUserValueCalculate(String adUnitIdentifier, int impressionCount, float totalValue, boolean isNewPeriod, String order, String calculationMethod, float minThresholdFactor) {
        Bundle bundle = new Bundle();
        bundle.putString("adUnitIdentifier", adUnitIdentifier);
        bundle.putInt("count", impressionCount);
        bundle.putFloat("value", totalValue);
        bundle.putBoolean("isNewPeriod", isNewPeriod);
        bundle.putString("order", order);
        bundle.putString("function", calculationMethod);
        bundle.putFloat("factor", minThresholdFactor);
        trackAdEvent("Ad_User_Value", bundle);
    }

    /**
     * The error key is left out when the message is null or empty, while order and function are
     * always written, even as null.
     */
    public static void logAdUserValueError(String order, String calculationMethod, String error) {
        Bundle bundle = new Bundle();
        bundle.putString("order", order);
        bundle.putString("function", calculationMethod);
        if (!TextUtils.isEmpty(error)) {
            bundle.putString("error", error);
        }
        trackAdEvent("Ad_User_Value_Error", bundle);
    }

    /**
     * Carries the same keys as logAdUserValueCalculate except that isSegment replaces isNewPeriod,
     * and it is sent under its own event name.
     */
    public static void logAdUserValueSegment(String adUnitIdentifier, int impressionCount, float totalValue, boolean isSegment, String order, String calculationMethod, float minThresholdFactor) {
        Bundle bundle = new Bundle();
        bundle.putString("adUnitIdentifier", adUnitIdentifier);
        bundle.putInt("count", impressionCount);
        bundle.putFloat("value", totalValue);
        bundle.putBoolean("isSegment", isSegment);
        bundle.putString("order", order);
        bundle.putString("function", calculationMethod);
        bundle.putFloat("factor", minThresholdFactor);
        trackAdEvent("Ad_User_Value_Segment", bundle);
    }

    /**
     * Runs on the IO handler and does not go through trackAdEvent, so the event-level filter and
     * frequency counting do not apply. The ad-format ban is checked here directly instead, and
     * revenue reaches LtvCalculator even for banned formats.
     */
    public static void logAdmobImpressionRevenue(final String adUnitId, final String adFormat, final String networkName, final AdValue adValue, final String placement, final long requestTag, final long adShowTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            // The AdValue amount is in micros and LTV takes whole currency units, so 2,500 micros
            // adds 0.0025. The bundle below keeps the raw micros under "revenue".
            LtvCalculator.addRevenue(adValue.getValueMicros() / 1000000.0d);
            if (isAdFormatBanned(adFormat)) {
                return;
            }
            long valueMicros = adValue.getValueMicros();
            int precisionType = adValue.getPrecisionType();
            int gameLevel = SdkPreferences.getInstance().getGameLevel();
            OxFirebaseCrashlyticsManager.getInstance().setAdUnitAdsMap(adUnitId);
            Bundle bundle = new Bundle();
            bundle.putLong("revenue", valueMicros);
            if (!TextUtils.isEmpty(placement)) {
                bundle.putString("placement", placement);
            }
            // The precision type is an int in AdValue but is stored as its decimal string.
            bundle.putString("precisionType", String.valueOf(precisionType));
            if (!TextUtils.isEmpty(networkName)) {
                bundle.putString("networkName", networkName);
            }
            if (!TextUtils.isEmpty(adUnitId)) {
                bundle.putString("adUnitIdentifier", adUnitId);
            }
            if (!TextUtils.isEmpty(adFormat)) {
                bundle.putString("adformat", adFormat);
            }
            bundle.putInt("core_level", gameLevel);
            bundle.putLong("Request_Tag", requestTag);
            bundle.putLong("Ad_Tag", adShowTag);
            bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
            OxDiscoveryEventTracker.getInstance().logAdmobImpressionRevenue(bundle);
        });
    }

    /**
     * Revenue comes from the MaxAd and is added to LTV before the ban check, as in the AdMob path.
     * The bundle is sent through OxDiscoveryEventTracker, so trackAdEvent's filters and frequency
     * counting do not apply.
     */
    public static void logMaxImpressionRevenue(final MaxAd ad, final String placement, final long requestTag, final long adShowTag, final String floorPrice, final float jumpHeightPer) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            LtvCalculator.addRevenue(ad.getRevenue());
            if (isAdFormatBanned(ad.getFormat().getLabel())) {
                return;
            }
            double revenue = ad.getRevenue();
            // The country comes from the AppLovin SDK configuration for the SDK manager's context,
            // and the key is omitted when that code is empty.
            String countryCode = AppLovinSdk.getInstance(OxAdSdkManager.getInstance().getContext()).getConfiguration().getCountryCode();
            String adUnitId = ad.getAdUnitId();
            String networkName = ad.getNetworkName();
            String networkPlacement = ad.getNetworkPlacement();
            String creativeId = ad.getCreativeId();
            String adPlacement = ad.getPlacement();
            String label = ad.getFormat().getLabel();
            int gameLevel = SdkPreferences.getInstance().getGameLevel();
            Bundle bundle = new Bundle();
            // The ad unit id is written even when null, unlike the optional network, creative and
            // format fields.
            bundle.putString("adUnitIdentifier", adUnitId);
            if (!TextUtils.isEmpty(networkName)) {
                bundle.putString("networkName", networkName);
            }
            if (!TextUtils.isEmpty(networkPlacement)) {
                bundle.putString("networkPlacement", networkPlacement);
            }
            if (!TextUtils.isEmpty(creativeId)) {
                bundle.putString("creativeIdentifier", creativeId);
            }
            // The placement reported by the ad wins; the caller's placement is used only when the
            // ad has none. The key is written even if both are null.
            if (TextUtils.isEmpty(adPlacement)) {
                adPlacement = placement;
            }
            bundle.putString("placement", adPlacement);
            bundle.putDouble("revenue", revenue);
            if (!TextUtils.isEmpty(label)) {
                bundle.putString("adformat", label);
            }
            if (!TextUtils.isEmpty(countryCode)) {
                bundle.putString("country", countryCode);
            }
            bundle.putInt("core_level", gameLevel);
            bundle.putLong("Request_Tag", requestTag);
            bundle.putLong("Ad_Tag", adShowTag);
            bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
            if (floorPrice != null) {
                bundle.putString("floorPrice", floorPrice);
            }
            // Only a positive value is reported. Zero or negative is omitted, whereas the
            // seven-argument trackAdAdapterRequestEvent always writes it.
            if (jumpHeightPer > 0.0f) {
                bundle.putString("jumpHeightPer", String.valueOf(jumpHeightPer));
            }
            OxFirebaseCrashlyticsManager.getInstance().setAdUnitAdsMap(adUnitId);
            OxDiscoveryEventTracker.getInstance().logMaxImpressionRevenue(bundle);
        });
    }

    /**
     * The revenue is used as given, with no micros conversion, both for LTV and for the bundle.
     * The bundle is tagged with a fixed platform name and the mediation platform number as a
     * string, then sent through OxDiscoveryEventTracker rather than trackAdEvent.
     */
    public static void logPangleImpressionRevenue(final String adUnitId, final double revenue, final String adFormat, final String networkName, final String placement, final long requestTag, final long adShowTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            LtvCalculator.addRevenue(revenue);
            if (isAdFormatBanned(adFormat)) {
                return;
            }
            int gameLevel = SdkPreferences.getInstance().getGameLevel();
            OxFirebaseCrashlyticsManager.getInstance().setAdUnitAdsMap(adUnitId);
            Bundle bundle = new Bundle();
            bundle.putDouble("revenue", revenue);
            bundle.putString("ad_platform", "Pangle");
            bundle.putString("mediation", String.valueOf(OxAdSdkManager.getInstance().getMediationPlatform(OxAdSdkManager.getInstance().getContext())));
            if (!TextUtils.isEmpty(placement)) {
                bundle.putString("placement", placement);
            }
            if (!TextUtils.isEmpty(networkName)) {
                bundle.putString("networkName", networkName);
            }
            if (!TextUtils.isEmpty(adUnitId)) {
                bundle.putString("adUnitIdentifier", adUnitId);
            }
            if (!TextUtils.isEmpty(adFormat)) {
                bundle.putString("adformat", adFormat);
            }
            bundle.putInt("core_level", gameLevel);
            bundle.putLong("Request_Tag", requestTag);
            bundle.putLong("Ad_Tag", adShowTag);
            bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
            OxDiscoveryEventTracker.getInstance().logImpressionRevenue(bundle);
        });
    }

    /**
     * Counts the event before handing it to AnalyticsRecorder; sendEvent calls this after the
     * Firebase tracker, so only events that passed the ban check are counted and recorded.
     */
    public static void recordEvent(String eventName, Bundle bundle) {
        incrementEventFrequency(eventName);
        AnalyticsRecorder.record(eventName, bundle);
    }

    /**
     * Built on the caller's thread and carrying only the session id and whichever of the two names
     * are non-empty, then queued through trackAdEvent.
     */
    public static void trackActivityRecordTest(String activityName, String lifecycleType) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(activityName)) {
            bundle.putString("activityName", activityName);
        }
        if (!TextUtils.isEmpty(lifecycleType)) {
            bundle.putString("lifecycleType", lifecycleType);
        }
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
        trackAdEvent("Ad_Activity_Record_Test", bundle);
    }

    /**
     * Optional string fields are added only when non-null, and a negative networkResponses is
     * treated as unknown and omitted. Revenue is always written, along with the show tag under
     * "Ad_Tag", which the non-adapter Ad_Click event does not carry.
     */
    public static void trackAdAdapterClickEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final String creativeId, final double revenue, final long requestTag, final long adShowTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            bundle.putLong("Ad_Tag", adShowTag);
            trackAdEvent("Ad_Adapter_Click", bundle);
        });
    }

    /**
     * Like the adapter click event, with two extra fields: latency, omitted when negative, and
     * showing duration. The duration arrives as a long but is stored with putDouble, so 1500 is
     * reported as 1500.0.
     */
    public static void trackAdAdapterCloseEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final long latencyMillis, final String creativeId, final double revenue, final long showingDuration, final long requestTag, final long adShowTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (latencyMillis >= 0) {
                bundle.putLong("LatencyMillis", latencyMillis);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            // Readers of this key get a double here, while LoadedDuration and FailedDuration in
            // other events are longs.
            bundle.putDouble("ShowingDuration", showingDuration);
            bundle.putLong("Ad_Tag", adShowTag);
            trackAdEvent("Ad_Adapter_Close", bundle);
        });
    }

    /**
     * Same field set and optional-field rules as trackAdAdapterClickEvent, sent under the adapter
     * credit event name.
     */
    public static void trackAdAdapterGottenCredit(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final String creativeId, final double revenue, final long requestTag, final long adShowTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            bundle.putLong("Ad_Tag", adShowTag);
            trackAdEvent("Ad_Adapter_GottenCredit", bundle);
        });
    }

    /**
     * Adds latency, omitted when negative, to the adapter click field set, and includes the show
     * tag.
     */
    public static void trackAdAdapterImpressionEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final long latencyMillis, final String creativeId, final double revenue, final long requestTag, final long adShowTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (latencyMillis >= 0) {
                bundle.putLong("LatencyMillis", latencyMillis);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            bundle.putLong("Ad_Tag", adShowTag);
            trackAdEvent("Ad_Adapter_Impression", bundle);
        });
    }

    /**
     * The error text is cut to at most 99 characters by truncateErrorMessage before it is stored,
     * and the failed duration is always written.
     */
    public static void trackAdAdapterLoadFailedEvent(final String adFormat, final String adUnitId, final String placement, final String error, final long failedDuration, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (error != null) {
                bundle.putString("Error", truncateErrorMessage(error));
            }
            bundle.putLong("FailedDuration", failedDuration);
            trackAdEvent("Ad_Adapter_Failed", bundle);
        });
    }

    /**
     * The floor price is written only when non-null. The overload without a floorPrice argument
     * sends the same event name and is otherwise identical.
     */
    public static void trackAdAdapterLoadedEvent(final String adFormat, final String adUnitId, final String placement, final long loadedDuration, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final long latencyMillis, final String creativeId, final double revenue, final long requestTag, final String floorPrice) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            // The loaded duration is always written as a long, even when it is zero or negative.
            bundle.putLong("LoadedDuration", loadedDuration);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (latencyMillis >= 0) {
                bundle.putLong("LatencyMillis", latencyMillis);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            if (floorPrice != null) {
                bundle.putString("floorPrice", floorPrice);
            }
            bundle.putDouble("Revenue", revenue);
            trackAdEvent("Ad_Adapter_Loaded", bundle);
        });
    }

    /**
     * Channel and campaign come from KeywordsAndUserPropertiesManager and are skipped when null.
     * The request number is written as given, including negative values. The overload with floor
     * price and jump height sends the same event name with those two extra fields.
     */
    public static void trackAdAdapterRequestEvent(final String adFormat, final String adUnitId, final String placement, final int adRequestCount, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            String formattedChannel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
            if (formattedChannel != null) {
                bundle.putString("Channel", formattedChannel);
            }
            bundle.putInt("RequestNumber", adRequestCount);
            String formattedCampaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
            if (formattedCampaign != null) {
                bundle.putString("Campaign", formattedCampaign);
            }
            trackAdEvent("Ad_Adapter_Request", bundle);
        });
    }

    /**
     * Combines the adapter field set with a truncated error, the failed duration and the show tag.
     */
    public static void trackAdAdapterShowFailedEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final String creativeId, final String error, final long failedDuration, final long requestTag, final long adShowTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            if (error != null) {
                bundle.putString("Error", truncateErrorMessage(error));
            }
            bundle.putLong("FailedDuration", failedDuration);
            bundle.putLong("Ad_Tag", adShowTag);
            trackAdEvent("Ad_Adapter_Show_Failed", bundle);
        });
    }

    /**
     * Same fields as trackAdAdapterClickEvent except that there is no show tag, sent as the
     * non-adapter click event.
     */
    public static void trackAdClickEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final String creativeId, final double revenue, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            trackAdEvent("Ad_Click", bundle);
        });
    }

    /**
     * Non-adapter close event with the same fields and duration handling as
     * trackAdAdapterCloseEvent, minus the show tag.
     */
    public static void trackAdCloseEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final long latencyMillis, final String creativeId, final double revenue, final long showingDuration, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (latencyMillis >= 0) {
                bundle.putLong("LatencyMillis", latencyMillis);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            // As in the adapter close event, the long duration is stored as a double.
            bundle.putDouble("ShowingDuration", showingDuration);
            trackAdEvent("Ad_Close", bundle);
        });
    }

    /**
     * Built on the caller's thread. Here the mediation name goes under "NetworkType" as a string,
     * while buildEventBundle uses the same key for an int network code.
     */
    public static void trackAdCloseEventTest(final String adFormat, final String mediationName, final String step, final String networkId) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(adFormat)) {
            bundle.putString("AdFormat", adFormat);
        }
        if (!TextUtils.isEmpty(mediationName)) {
            bundle.putString("NetworkType", mediationName);
        }
        if (!TextUtils.isEmpty(step)) {
            bundle.putString("step", step);
        }
        if (!TextUtils.isEmpty(networkId)) {
            bundle.putString("networkId", networkId);
        }
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
        trackAdEvent("Ad_Adapter_Close_Test", bundle);
    }

    /**
     * The central filter for most events. On the IO handler it first lets the Firebase
     * ad-impression logger see the impression-revenue event when that option is on; this happens
     * before, and regardless of, the filters below. Direct events then go straight to sendEvent.
     * All other events are sent only if listed at a level no higher than the remote event level,
     * and any event in none of the lists is dropped.
     */
    public static void trackAdEvent(final String eventName, final Bundle bundle) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            if (OxAdSdkManager.getInstance().isLogFirebaseAdImpressionEvent() && eventName.equals("Ad_Impression_Revenue")) {
                OxFirebaseEventTracker.getInstance().logFirebaseAdImp(bundle);
            }
            if (AdEventConfig.isDirectEvent(eventName)) {
                sendEvent(eventName, bundle);
                return;
            }
            // Only events listed for a level up to the configured one are sent
            int eventLevel = OxRemoteConfigHelper.getEventLevel();
            // A level of 0 drops every non-direct event. A negative level fails all three checks
            // below and also drops them.
            if (eventLevel == 0) {
                return;
            }
            // The lists are checked from level 1 upward, so with a configured level of 2, an event
            // listed at level 1 or 2 is sent and one listed only at level 3 is dropped. Any level
            // above 3 behaves like 3.
            if (eventLevel >= 1) {
                List<String> level1Events = AdEventConfig.eventLevels.get(1);
                if (level1Events != null && level1Events.contains(eventName)) {
                    sendEvent(eventName, bundle);
                    return;
                }
            }
            if (eventLevel >= 2) {
                List<String> level2Events = AdEventConfig.eventLevels.get(2);
                if (level2Events != null && level2Events.contains(eventName)) {
                    sendEvent(eventName, bundle);
                    return;
                }
            }
            if (eventLevel >= 3) {
                List<String> level3Events = AdEventConfig.eventLevels.get(3);
                if (level3Events != null && level3Events.contains(eventName)) {
                    sendEvent(eventName, bundle);
                }
            }
        });
    }

    /**
     * Non-adapter credit event, with the same fields as the adapter version minus the show tag.
     */
    public static void trackAdGottenCredit(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final String creativeId, final double revenue, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            trackAdEvent("Ad_GottenCredit", bundle);
        });
    }

    /**
     * Non-adapter impression event with latency, omitted when negative, and no show tag.
     */
    public static void trackAdImpressionEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final long latencyMillis, final String creativeId, final double revenue, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (latencyMillis >= 0) {
                bundle.putLong("LatencyMillis", latencyMillis);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            trackAdEvent("Ad_Impression", bundle);
        });
    }

    /**
     * Non-adapter load failure, with the error truncated to 99 characters and the failed duration
     * always present.
     */
    public static void trackAdLoadFailedEvent(final String adFormat, final String adUnitId, final String placement, final String error, final long failedDuration, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (error != null) {
                bundle.putString("Error", truncateErrorMessage(error));
            }
            bundle.putLong("FailedDuration", failedDuration);
            trackAdEvent("Ad_Failed", bundle);
        });
    }

    /**
     * Non-adapter loaded event: the loaded duration is always present, and the other optional
     * fields follow the usual null and negative rules.
     */
    public static void trackAdLoadedEvent(final String adFormat, final String adUnitId, final String placement, final long loadedDuration, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final long latencyMillis, final String creativeId, final double revenue, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            bundle.putLong("LoadedDuration", loadedDuration);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (latencyMillis >= 0) {
                bundle.putLong("LatencyMillis", latencyMillis);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            trackAdEvent("Ad_Loaded", bundle);
        });
    }

    /**
     * Reports the smaller of the app and device available-memory figures from AppUtils and names
     * which one was smaller. For example, app 200 and device 150 gives FreeMemory 150 with
     * "device_memory_limit". On a tie, "app_memory_limit" is reported.
     */
    public static void trackAdMemoryLimitedEvent(final String adFormat, final String adUnitId, final String placement, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            long appMemory = AppUtils.getAppAvailableMemory();
            long deviceMemory = AppUtils.getDeviceAvailableMemory();
            long freeMemory = Math.min(appMemory, deviceMemory);
            String memoryLimitType = deviceMemory < appMemory ? "device_memory_limit" : "app_memory_limit";
            bundle.putLong("FreeMemory", freeMemory);
            bundle.putString("MemoryLimitType", memoryLimitType);
            trackAdEvent("Ad_Memory_Limited", bundle);
            // The error log is written on the IO handler after the event is queued, whatever the
            // event-level filter later decides.
            AdLogger.logError("Memory limit reached!\nadFormat:" + adFormat + "\nadUnitId:" + adUnitId + "\nplacement:" + placement + "\nfreeMemory" + freeMemory);
        });
    }

    /**
     * Delegates with request number -1, an empty load status and isReload false; the -1 is written
     * to the bundle rather than omitted.
     */
    public static void trackAdRequestEvent(String adFormat, String adUnitId, String placement, long requestTag) {
        trackAdRequestEvent(adFormat, adUnitId, placement, -1, requestTag, "", false);
    }

    /**
     * Limitation, ad status and pre-ad error code are added when non-null, so empty strings are
     * still written. The platform error code is added only when non-empty. The retry flag, ready
     * flag and failed duration are always written.
     */
    public static void trackAdShowEvent(final String adFormat, final String adUnitId, final String placement, final String limitation, final String adStatus, final String preAdErrorCode, final boolean isLoadFailRetry, final long failedDuration, final boolean isAdReady, final long requestTag, final String platformErrorCode) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (limitation != null) {
                bundle.putString("Limitation", limitation);
            }
            if (adStatus != null) {
                bundle.putString("ad_status", adStatus);
            }
            if (preAdErrorCode != null) {
                bundle.putString("pre_ad_error_code", preAdErrorCode);
            }
            if (!TextUtils.isEmpty(platformErrorCode)) {
                bundle.putString("ErrorCode", platformErrorCode);
            }
            bundle.putBoolean("is_load_fail_retry", isLoadFailRetry);
            bundle.putBoolean("is_ready", isAdReady);
            bundle.putLong("FailedDuration", failedDuration);
            trackAdEvent("Ad_Show", bundle);
        });
    }

    /**
     * Non-adapter show failure: the adapter show-failure fields without the show tag, and with the
     * error truncated to 99 characters.
     */
    public static void trackAdShowFailedEvent(final String adFormat, final String adUnitId, final String placement, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final String creativeId, final String error, final long failedDuration, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            if (error != null) {
                bundle.putString("Error", truncateErrorMessage(error));
            }
            bundle.putLong("FailedDuration", failedDuration);
            trackAdEvent("Ad_Show_Failed", bundle);
        });
    }

    /**
     * Carries no revenue or size, only the network name, creative id and adapter id, each added
     * when non-null.
     */
    public static void trackAdShowingEvent(final String adFormat, final String adUnitId, final String placement, final String networkName, final String creativeId, final long requestTag, final String adAdapterId) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            if (adAdapterId != null) {
                bundle.putString("AdAdapterId", adAdapterId);
            }
            trackAdEvent("Ad_Showing", bundle);
        });
    }

    /**
     * The candidate lists are strings already formatted by the caller and stored unchanged, each
     * omitted when null.
     */
    public static void trackAdShowingReasonEvent(final String adFormat, final String adUnitId, final String placement, final String showStrategy, final String showReason, final String showWinner, final String readyCandidates, final String lostCandidates, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (showStrategy != null) {
                bundle.putString("ShowStrategy", showStrategy);
            }
            if (showReason != null) {
                bundle.putString("ShowReason", showReason);
            }
            if (showWinner != null) {
                bundle.putString("ShowWinner", showWinner);
            }
            if (readyCandidates != null) {
                bundle.putString("ReadyCandidates", readyCandidates);
            }
            if (lostCandidates != null) {
                bundle.putString("LostCandidates", lostCandidates);
            }
            trackAdEvent("Ad_Showing_Reason", bundle);
        });
    }

    /**
     * Like the load-failed events, with an optional ad status and the error truncated to 99
     * characters.
     */
    public static void trackApsLoadFinishEvent(final String adFormat, final String adUnitId, final String placement, final String error, final long failedDuration, final String adStatus, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            if (error != null) {
                bundle.putString("Error", truncateErrorMessage(error));
            }
            if (adStatus != null) {
                bundle.putString("ad_status", adStatus);
            }
            bundle.putLong("FailedDuration", failedDuration);
            trackAdEvent("Aps_Finish", bundle);
        });
    }

    /**
     * Sends only the base fields from buildEventBundle. The posted task calls trackAdEvent, which
     * posts again before filtering.
     */
    public static void trackApsLoadRequestEvent(final String adFormat, final String adUnitId, final String placement, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> trackAdEvent("Aps_Request", buildEventBundle(adFormat, adUnitId, placement, requestTag)));
    }

    /**
     * Bypasses trackAdEvent's direct-event and level filters and calls sendEvent directly, so only
     * the ad-format ban applies. A supplied bundle is filled in place, so the caller's Bundle
     * object gains these keys. Without a context, only the session id is added.
     */
    public static void trackClientEvent(final String eventName, final Bundle bundle) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle eventBundle;
            if (bundle == null) {
                eventBundle = new Bundle();
            } else {
                eventBundle = bundle;
            }
            Context context = OxAdSdkManager.getInstance().getContext();
            if (context != null) {
                String appVersionName = getAppVersionName(context);
                int networkType = getNetworkType(context);
                int connectionState = getConnectionState(context);
                eventBundle.putString("Version", appVersionName);
                eventBundle.putInt("NetworkType", networkType);
                eventBundle.putInt("NetworkState", connectionState);
                eventBundle.putBoolean("IsSdkReady", OxAdSdkManager.getInstance().isSdkInitialed());
                // Stores the mediation platform as an int, while logPangleImpressionRevenue writes
                // the same value as a string.
                eventBundle.putInt("Mediation", OxAdSdkManager.getInstance().getMediationPlatform(context));
            }
            eventBundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
            sendEvent(eventName, eventBundle);
        });
    }

    /**
     * Both sizes are ints widened to longs by putLong.
     */
    public static void trackDeleteExpireAdEvent(final String adFormat, final String adUnitId, final String placement, final long requestTag, final int cacheAdSize, final int deleteAdSize) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            bundle.putLong("Cache_Size", cacheAdSize);
            bundle.putLong("Delete_Size", deleteAdSize);
            trackAdEvent("Delete_Expire_Ad", bundle);
        });
    }

    /**
     * Built on the caller's thread, each argument stored only when non-empty. It carries no ad
     * format, so sendEvent's ban check never drops it.
     */
    public static void trackFirebaseConfigChangeLog(final String configKeyExploreManifest, final String addIds, final String listNative2Inter, final String disableIds, final String error) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(configKeyExploreManifest)) {
            bundle.putString("exploredConfig", configKeyExploreManifest);
        }
        if (!TextUtils.isEmpty(addIds)) {
            bundle.putString("addIds", addIds);
        }
        if (!TextUtils.isEmpty(listNative2Inter)) {
            bundle.putString("native2InterIds", listNative2Inter);
        }
        if (!TextUtils.isEmpty(disableIds)) {
            bundle.putString("disableIds", disableIds);
        }
        if (!TextUtils.isEmpty(error)) {
            bundle.putString("configError", error);
        }
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
        trackAdEvent("Ad_Firebase_Config_Change", bundle);
    }

    /**
     * Built on the caller's thread. The error key is omitted when the message is empty, and the
     * session id is always present.
     */
    public static void trackGetInstallDaysErrorLog(final String error) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(error)) {
            bundle.putString("Error", error);
        }
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
        trackAdEvent("Ad_Get_Install_Day_Error", bundle);
    }

    /**
     * Built on the caller's thread. Install days are computed from the passed context rather than
     * the SDK manager's. With no ad format in the bundle, only the event-level filter can drop it.
     */
    public static void trackInitSdkEvent(Context context, long initSdkDuration, boolean isInstallWebView) {
        Bundle bundle = new Bundle();
        String formattedChannel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        if (formattedChannel != null) {
            bundle.putString("Channel", formattedChannel);
        }
        String formattedCampaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (formattedCampaign != null) {
            bundle.putString("Campaign", formattedCampaign);
        }
        bundle.putLong("initSdkDuration", initSdkDuration);
        bundle.putBoolean("isInstallWebView", isInstallWebView);
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
        bundle.putLong("Install_Days", InstallDaysHelper.getNaturalInstallDays(context));
        trackAdEvent("Init_Sdk", bundle);
    }

    /**
     * Both strings are written even when null, unlike most optional fields in this class.
     */
    public static void trackListenerInterruptEvent(final String adFormat, final String adUnitId, final String placement, final String eventNameValue, final String listenerInterrupt, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            bundle.putString("ListenerInterrupt", listenerInterrupt);
            bundle.putString("event_name", eventNameValue);
            trackAdEvent("Listener_Interrupt", bundle);
        });
    }

    /**
     * The isAppInstalled flag is stored under the "isInstallWebView" key, and unlike
     * trackInitSdkEvent this bundle has no session id or install days.
     */
    public static void trackPangleInitSdkEvent(long initSdkDuration, boolean isAppInstalled, String error) {
        Bundle bundle = new Bundle();
        String formattedChannel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        if (formattedChannel != null) {
            bundle.putString("Channel", formattedChannel);
        }
        String formattedCampaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (formattedCampaign != null) {
            bundle.putString("Campaign", formattedCampaign);
        }
        bundle.putLong("initSdkDuration", initSdkDuration);
        if (!TextUtils.isEmpty(error)) {
            bundle.putString("Error", error);
        }
        bundle.putBoolean("isInstallWebView", isAppInstalled);
        trackAdEvent("Init_Pangle_Sdk", bundle);
    }

    /**
     * Does not use buildEventBundle, so it has no unit id, placement, version or network fields.
     * The old and new ids and values describe the cached ad being replaced and its replacement.
     */
    public static void trackReplaceAdEvent(final String adFormat, final String oldId, final String newId, final double oldValue, final double newValue, final long requestTag, final String cacheModel, final int cacheAdSize) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = new Bundle();
            bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
            bundle.putString("AdFormat", adFormat);
            bundle.putString("cache_model", cacheModel);
            bundle.putLong("Request_Tag", requestTag);
            bundle.putString("old_id", oldId);
            bundle.putDouble("old_value", oldValue);
            bundle.putString("new_id", newId);
            bundle.putDouble("new_value", newValue);
            bundle.putInt("cache_ad_size", cacheAdSize);
            trackAdEvent("Delete_Replace_Ad", bundle);
        });
    }

    /**
     * Prefers the capabilities of the active network.
     */
    public static boolean isVpnActive(Context context) {
        // When capabilities exist, the answer rests only on the VPN transport flag, and the
        // interface scan below is skipped.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
        if (capabilities != null) {
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        // Without capabilities, look for an active tunnel interface instead
        List<String> validInterfaces = new ArrayList<>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (intf.isUp()) {
                    validInterfaces.add(intf.getName());
                }
            }
        } catch (Exception exception) {
        }
        return validInterfaces.contains("tun0");
    }

    /**
     * A connected Wi-Fi network that is not the active one gives false.
     */
    public static boolean isWifiConnected(Context context) {
        // getCellularNetworkType uses this to return 5 before it touches TelephonyManager.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Supplies the fields shared by the ad events. AdFormat and AdUnitId are written even when
     * null, and placement only when non-null. Without a context, the version and both network
     * fields are left out. The "AdFormat" key written here is what isBundleAdFormatBanned reads
     * later.
     */
    public static Bundle buildEventBundle(String adFormat, String adUnitId, String placement, long requestTag) {
        Bundle bundle = new Bundle();
        bundle.putString("AdFormat", adFormat);
        bundle.putString("AdUnitId", adUnitId);
        bundle.putString("AdUserValueConfig", AdUserValueManager.getInstance().getConfigString());
        bundle.putLong("Request_Tag", requestTag);
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
        if (placement != null) {
            bundle.putString("Placement", placement);
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context != null) {
            String appVersionName = getAppVersionName(context);
            int networkType = getNetworkType(context);
            int connectionState = getConnectionState(context);
            bundle.putString("Version", appVersionName);
            bundle.putInt("NetworkType", networkType);
            bundle.putInt("NetworkState", connectionState);
        }
        return bundle;
    }

    /**
     * Adds 10 for an active VPN to the connection code. VPN over LTE gives 13, plain Wi-Fi gives
     * 5, and a VPN with no connection gives 10. Because the connection codes stay between 0 and 6,
     * the two parts can be read back separately.
     */
    public static int getNetworkType(Context context) {
        return getVpnBonus(context) + getCellularNetworkType(context);
    }

    public static int getVpnBonus(Context context) {
        return isVpnActive(context) ? 10 : 0;
    }

    /**
     * Checks the "AdFormat" key written by buildEventBundle first, then the lowercase "adformat"
     * used by the revenue bundles. A null bundle, or one with neither key, is never banned.
     */
    public static boolean isBundleAdFormatBanned(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        String adFormat = bundle.getString("AdFormat");
        if (TextUtils.isEmpty(adFormat)) {
            adFormat = bundle.getString("adformat");
        }
        return isAdFormatBanned(adFormat);
    }

    /**
     * The last step for trackAdEvent and trackClientEvent. A banned format stops the event before
     * both the Firebase send and recordEvent, so it is neither sent nor counted.
     */
    public static void sendEvent(String eventName, Bundle bundle) {
        if (isBundleAdFormatBanned(bundle)) {
            return;
        }
        OxFirebaseEventTracker.getInstance().trackEvent(eventName, bundle);
        recordEvent(eventName, bundle);
    }

    /**
     * Keeps the first 99 characters, so a 150-character message becomes 99 characters; shorter or
     * null input is returned unchanged.
     */
    public static String truncateErrorMessage(String error) {
        final int MAX_ERROR_LENGTH = 99;
        return (error == null || error.length() <= MAX_ERROR_LENGTH) ? error : error.substring(0, MAX_ERROR_LENGTH);
    }

    /**
     * Same as the floor-price overload above but never writes "floorPrice".
     */
    public static void trackAdAdapterLoadedEvent(final String adFormat, final String adUnitId, final String placement, final long loadedDuration, final String adSize, final String networkName, final String waterfallName, final int networkResponses, final long latencyMillis, final String creativeId, final double revenue, final long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            bundle.putLong("LoadedDuration", loadedDuration);
            if (adSize != null) {
                bundle.putString("Size", adSize);
            }
            if (networkName != null) {
                bundle.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                bundle.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                bundle.putInt("NetworkResponses", networkResponses);
            }
            if (latencyMillis >= 0) {
                bundle.putLong("LatencyMillis", latencyMillis);
            }
            if (creativeId != null) {
                bundle.putString("CreativeId", creativeId);
            }
            bundle.putDouble("Revenue", revenue);
            trackAdEvent("Ad_Adapter_Loaded", bundle);
        });
    }

    /**
     * Adds the floor price when non-null, and always writes jumpHeightPer as a string, so 0.0f
     * becomes "0.0". logMaxImpressionRevenue, by contrast, omits a non-positive value.
     */
    public static void trackAdAdapterRequestEvent(final String adFormat, final String adUnitId, final String placement, final int adRequestCount, final long requestTag, final String floorPrice, final float jumpHeightPer) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            String formattedChannel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
            if (formattedChannel != null) {
                bundle.putString("Channel", formattedChannel);
            }
            bundle.putInt("RequestNumber", adRequestCount);
            String formattedCampaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
            if (formattedCampaign != null) {
                bundle.putString("Campaign", formattedCampaign);
            }
            if (floorPrice != null) {
                bundle.putString("floorPrice", floorPrice);
            }
            bundle.putString("jumpHeightPer", String.valueOf(jumpHeightPer));
            trackAdEvent("Ad_Adapter_Request", bundle);
        });
    }

    /**
     * Same as the four-argument version plus the activity name, sent under the same event name.
     */
    public static void trackAdCloseEventTest(final String adFormat, final String mediationName, final String step, final String networkId, final String activityName) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(adFormat)) {
            bundle.putString("AdFormat", adFormat);
        }
        if (!TextUtils.isEmpty(mediationName)) {
            bundle.putString("NetworkType", mediationName);
        }
        if (!TextUtils.isEmpty(step)) {
            bundle.putString("step", step);
        }
        if (!TextUtils.isEmpty(networkId)) {
            bundle.putString("networkId", networkId);
        }
        if (!TextUtils.isEmpty(activityName)) {
            bundle.putString("activityName", activityName);
        }
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
        trackAdEvent("Ad_Adapter_Close_Test", bundle);
    }

    /**
     * Install days use the SDK manager's context, unlike trackInitSdkEvent, which takes its
     * context as an argument.
     */
    public static void trackAdRequestEvent(final String adFormat, final String adUnitId, final String placement, final int requestNumber, final long requestTag, final String loadStatus, final boolean isReload) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildEventBundle(adFormat, adUnitId, placement, requestTag);
            String formattedChannel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
            if (formattedChannel != null) {
                bundle.putString("Channel", formattedChannel);
            }
            bundle.putInt("RequestNumber", requestNumber);
            String formattedCampaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
            if (formattedCampaign != null) {
                bundle.putString("Campaign", formattedCampaign);
            }
            // String.valueOf turns a null load status into the text "null", and the boolean
            // becomes "true" or "false".
            bundle.putString("loadStatus", String.valueOf(loadStatus));
            bundle.putString("isReload", String.valueOf(isReload));
            bundle.putLong("Install_Days", InstallDaysHelper.getNaturalInstallDays(OxAdSdkManager.getInstance().getContext()));
            trackAdEvent("Ad_Request", bundle);
        });
    }

    /**
     * Passes empty strings for ad status and pre-ad error code. Since those are non-null, both
     * keys appear with empty values, and is_load_fail_retry is false.
     */
    public static void trackAdShowEvent(String adFormat, String adUnitId, String placement, String limitation, long failedDuration, boolean isAdReady, long requestTag, String platformErrorCode) {
        trackAdShowEvent(adFormat, adUnitId, placement, limitation, "", "", false, failedDuration, isAdReady, requestTag, platformErrorCode);
    }
}
