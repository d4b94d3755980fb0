package com.belvito.ostcintasucimp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on each call, used as a PendingIntent request code.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
