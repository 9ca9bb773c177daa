/*
 * Static helpers for ad code. They parse a comma-separated id list into positive ints, search int
 * arrays linearly or by binary search, count calendar days between two epoch-millisecond times,
 * and swap one view for another in its parent. The methods share no state and can be called in any
 * order.
 */
package com.adsdk.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Declared abstract and holds only static methods, so callers use it without an instance.
 */
public abstract class AdUtils {

    /**
     * 过滤空值
     */
    public static int[] parseIntArray(String ids) {
        // Null or empty input gives an empty array rather than an exception.
        if (ids == null || ids.isEmpty()) {
            return new int[]{};
        } else {
            String[] split = ids.split(",");
            List<Integer> list = new ArrayList<>();
            try {
                for (String idStr : split) {
                    // Blank entries are skipped, so "3,,5" gives {3, 5}.
                    if (!idStr.trim().isEmpty()) { // 检查空字符串
                        int id = Integer.parseInt(idStr.trim());
                        // One non-positive id throws away the whole result. "3,0,5" returns an
                        // empty array, not {3, 5}.
                        if (id > 0) { // 确保值大于0：如果有1个值是负数或者0则使用int[0]
                            list.add(id);
                        } else {
                            return new int[]{};
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // A non-numeric or out-of-int-range entry, such as "3,x", also empties the result
                // instead of passing the exception on.
                return new int[]{};
            }
            int[] idsArray = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                idsArray[i] = list.get(i);
            }
            return idsArray;
        }
    }

    /**
     * 返回对应层的search的下标
     */
    public static int indexOf(int[] ids, int search) {
        // The first match wins, so a later duplicate is never reported. Null or absent gives -1.
        if (ids == null) {
            return -1;
        }

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == search) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 二分插入
     */
    public static int findInsertIndex(int[] sortedArray, int newId) {
        // The array must be ascending. result tracks the last index whose value is below newId,
        // and the answer is one past it. For [2,5,9] and 6: mid 1 (5<6) sets result 1 and start 2,
        // mid 2 (9>6) sets end 1, and 2 is returned. An equal value returns its own index.
        if (sortedArray == null || sortedArray.length == 0) return 0;

        int start = 0;
        int end = sortedArray.length - 1;
        int result = -1;

        while (start <= end) {
            // Written as start + (end - start) / 2 so that large indexes cannot overflow int the
            // way start + end could.
            int mid = start + (end - start) / 2;
            if (sortedArray[mid] == newId) {
                return mid; // 如果找到相同的 ID，返回当前索引
            } else if (sortedArray[mid] < newId) {
                start = mid + 1;
                result = mid; // 记录当前结果，插入到该位置后面
            } else {
                end = mid - 1;
            }
        }

        // 返回插入点位置
        return result + 1;
    }

    /**
     * 计算两个时间相差的天数
     */
    public static int daysBetween(long startDate, long endDate) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(startDate);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(endDate);

        // 去除一天内的时分秒影响
        int year1 = calendar1.get(Calendar.YEAR);
        int month1 = calendar1.get(Calendar.MONTH);
        int day1 = calendar1.get(Calendar.DAY_OF_MONTH);

        int year2 = calendar2.get(Calendar.YEAR);
        int month2 = calendar2.get(Calendar.MONTH);
        int day2 = calendar2.get(Calendar.DAY_OF_MONTH);

        // clear() zeroes the time-of-day fields, so set() lands on local midnight. 23:59 on one
        // day to 00:01 the next therefore counts as 1 day. The result is negative when endDate
        // comes before startDate.
        calendar1.clear();
        calendar1.set(year1, month1, day1);

        calendar2.clear();
        calendar2.set(year2, month2, day2);

        long millis1 = calendar2.getTimeInMillis() - calendar1.getTimeInMillis();

        // Rounded to whole days, so a span across a daylight-saving change (a day of 23 or 25
        // hours) still counts its calendar days.
        return (int) Math.round(millis1 / (1000d * 3600 * 24));
    }

    /**
     * A previous ad view in a container gives its place there, and its visibility, to the next
     * one. False when the previous view is in no container.
     */
    public static boolean takePlace(View previous, View next) {
        ViewParent parent = previous.getParent();
        if (!(parent instanceof ViewGroup)) {
            return false;
        }
        next.setVisibility(previous.getVisibility());
        ((ViewGroup) parent).removeView(previous);
        ((ViewGroup) parent).addView(next);
        return true;
    }
}
