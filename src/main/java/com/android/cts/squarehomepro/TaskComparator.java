/*
 * Shared, stateless comparator that orders app entries by AppSettings2.compareApps. Both arguments
 * are cast to AppInfo, so any other element type throws ClassCastException.
 */
package com.android.cts.squarehomepro;

import java.util.Comparator;

public final class TaskComparator implements Comparator {

    public static final TaskComparator INSTANCE;
    private TaskComparator() {

    }

    static {
        INSTANCE = new TaskComparator();
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        return AppSettings2.compareApps((AppInfo) obj, (AppInfo) obj2);
    }
}
