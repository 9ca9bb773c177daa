/*
 * Counts whole calendar days since the app's first install. Both the install time and the current
 * time are moved to local midnight, and their gap is divided by one day's length. A null context
 * or a missing package gives 0 and logs a tracked error event; otherwise the result is floored at
 * 0.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public abstract class InstallDaysHelper {

    /**
     * Number of calendar days since the app was first installed, never negative.
     *
     * @param context context
     * @return 0 on the install day or on error
     */
    public static int getNaturalInstallDays(Context context) {
        try {
            if (context == null) {
                AdLogger.logWarning("DynamicConfigManager context is null");
                AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : DynamicConfigManager context is null");
                return 0;
            }

            // 获取包管理器
            PackageManager packageManager = context.getPackageManager();

            // 获取应用信息
            String packageName = context.getPackageName();
            // Flags 0 asks for basic package info, which is enough to read firstInstallTime.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            // 获取应用首次安装时间
            long firstInstallTime = packageInfo.firstInstallTime;
            long currentTime = System.currentTimeMillis();

            // Calendar.getInstance uses the device's default time zone, so day boundaries follow
            // local time.
            Calendar startDate = Calendar.getInstance();
            startDate.setTimeInMillis(firstInstallTime);

            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(currentTime);
            clearTimeOfDay(startDate);
            clearTimeOfDay(endDate);
            // Midnight-to-midnight gap. For example, an install at 23:50 and a check at 00:10 the
            // next day both truncate to midnight, giving exactly 24 hours, which is 1 day.
            long diff = endDate.getTimeInMillis() - startDate.getTimeInMillis();
            // Rounded, so a daylight-saving change in between (a day of 23 or 25 hours) counts
            // as one day.
            int days = (int) Math.round(diff / (double) TimeUnit.DAYS.toMillis(1));
            AdLogger.logDebug("Install Days " + days);
            // A device clock set earlier than the install time would give a negative count, which
            // is clamped to 0 here.
            return Math.max(0, days);

        } catch (PackageManager.NameNotFoundException e) {
            AdLogger.logDebug("Install Days Error : " + e.getMessage());
            AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : " + e.getMessage());
            return 0;
        }
    }

    /**
     * Changes the given calendar in place, zeroing its time fields in the calendar's own time
     * zone.
     */
    public static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

}
