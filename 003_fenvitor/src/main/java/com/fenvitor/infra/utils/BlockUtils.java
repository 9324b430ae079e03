/*
 * Static helper that sleeps without making callers handle InterruptedException; the private
 * constructor stops anyone from creating instances.
 */
package com.fenvitor.infra.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockUtils {
    private static final Logger log = LoggerFactory.getLogger(BlockUtils.class);

    private BlockUtils() {
    }

    /**
     * Sleeps the current thread. An interrupt ends the sleep early and keeps the thread's
     * interrupted flag set.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            log.warn("sleep interrupted");
            // Restoring the flag lets a caller's loop see the interrupt and stop, instead of
            // losing it here.
            Thread.currentThread().interrupt();
        }
    }
}
