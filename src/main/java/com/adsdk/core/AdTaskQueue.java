package com.adsdk.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class AdTaskQueue {

    public static final String TAG = "Y";
    /**
     * 15 is only the starting capacity. The queue grows past it.
     */
    public final Queue pendingTasks = new PriorityQueue(15, new RevenueComparator());
    public final String queueName;

    public AdTaskQueue(String name) {
        this.queueName = name;
    }

    /**
     * Drops invalid tasks, hands every remaining task to the caller and leaves the queue empty.
     * The list follows the heap's internal order, so only its first element is sure to carry the
     * highest revenue.
     */
    public synchronized List drainValidTasks() {
        Iterator iterator = this.pendingTasks.iterator();
        while (iterator.hasNext()) {
            AdTask mAdTask = (AdTask) iterator.next();
            if (!mAdTask.isValid()) {
                iterator.remove();
            }
        }

        ArrayList securityPaddingLayerList = new ArrayList(this.pendingTasks);
        this.pendingTasks.clear();

        AdLogger.logDebugTagged(TAG, this.queueName + " get " + securityPaddingLayerList.size() + ", " + pendingTasks.size() + " left");
        return securityPaddingLayerList;
    }

    // Orders tasks by descending revenue
    public static class RevenueComparator
            implements Comparator {
        public RevenueComparator() {
        }

        /**
         * Revenue is scaled to thousandths and truncated before the subtraction. 0.0025 and 0.0021
         * both become 2 and compare equal.
         */
        public int compareRevenue(AdTask mAdTask1, AdTask mAdTask2) {
            return (int) (mAdTask2.getMaxAd().getRevenue() * 1000.0D) - (int) (mAdTask1.getMaxAd().getRevenue() * 1000.0D);
        }

        @Override
        public int compare(Object paramObject1, Object paramObject2) {
            return compareRevenue((AdTask) paramObject1, (AdTask) paramObject2);
        }
    }
}
