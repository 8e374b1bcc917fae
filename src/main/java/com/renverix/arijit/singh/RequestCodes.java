package com.renverix.arijit.singh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents that differ only in extras do not
 * replace each other.
 */
final class RequestCodes {
    /**
     * The first code handed out is 1001. The atomic counter keeps codes distinct across threads.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
