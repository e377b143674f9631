package com.fenbelia.sth;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that no other notification or PendingIntent of the app uses.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
