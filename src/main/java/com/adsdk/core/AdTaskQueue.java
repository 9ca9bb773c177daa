/*
 * Holds pending ad tasks in a priority queue that puts the highest MaxAd revenue first.
 * drainValidTasks hands the tasks out and empties the queue in one step. The method is
 * synchronized, so draining never overlaps another drain.
 */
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
     * 15 is only the starting capacity of the queue, not a limit.
     */
    public final Queue pendingTasks = new PriorityQueue(15, new RevenueComparator());
    public final String queueName;

    public AdTaskQueue(String name) {
        this.queueName = name;
    }

    /**
     * Invalid tasks are removed first. The rest are copied out and the queue is cleared, so each
     * task is returned by one drain only.
     */
    public synchronized List drainValidTasks() {
        Iterator iterator = this.pendingTasks.iterator();
        while (iterator.hasNext()) {
            AdTask adTask = (AdTask) iterator.next();
            if (!adTask.isValid()) {
                iterator.remove();
            }
        }

        ArrayList validTasks = new ArrayList(this.pendingTasks);
        this.pendingTasks.clear();

        AdLogger.logDebugTagged(TAG, this.queueName + " get " + validTasks.size() + ", " + pendingTasks.size() + " left");
        return validTasks;
    }

    // Orders tasks by descending revenue
    public static class RevenueComparator
            implements Comparator {
        public RevenueComparator() {
        }

        /**
         * Revenues are scaled by 1000 and cast to int before subtracting, so higher revenue sorts
         * first. For example, first = 0.005 and second = 0.002 gives 2 - 5 = -3, which places
         * first ahead.
         */
        public int compareRevenue(AdTask first, AdTask second) {
            return (int) (second.getMaxAd().getRevenue() * 1000.0D) - (int) (first.getMaxAd().getRevenue() * 1000.0D);
        }

        @Override
        public int compare(Object first, Object second) {
            return compareRevenue((AdTask) first, (AdTask) second);
        }
    }
}
