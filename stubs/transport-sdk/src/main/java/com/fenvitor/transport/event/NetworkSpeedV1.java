// Stand-in for the file-transport SDK (com.fenvitor.transport), which no registry serves.
package com.fenvitor.transport.event;

/**
 * Bytes per second averaged over the last few whole seconds, kept in one-second buckets.
 * {@link #sum} adds another counter's recent buckets into this one.
 */
public class NetworkSpeedV1 {
    /** Buckets kept; the speed covers the WINDOW - 1 whole seconds before the current one. */
    private static final int WINDOW = 4;
    private final long[] seconds = new long[WINDOW];
    private final long[] bytes = new long[WINDOW];

    /** Counts bytes moved now. */
    public void add(long n) {
        add(System.currentTimeMillis() / 1000, n);
    }

    private synchronized void add(long second, long n) {
        int i = (int) (second % WINDOW);
        if (seconds[i] != second) {
            seconds[i] = second;
            bytes[i] = 0;
        }
        bytes[i] += n;
    }

    /** Adds the other counter's recent bytes into this one. */
    public void sum(NetworkSpeedV1 other) {
        if (other == null) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        long[] s;
        long[] b;
        synchronized (other) {
            s = other.seconds.clone();
            b = other.bytes.clone();
        }
        for (int i = 0; i < WINDOW; i++) {
            if (b[i] > 0 && s[i] > now - WINDOW) {
                add(s[i], b[i]);
            }
        }
    }

    /** Bytes per second. */
    public synchronized long speed() {
        long now = System.currentTimeMillis() / 1000;
        long total = 0;
        for (int i = 0; i < WINDOW; i++) {
            if (seconds[i] < now && seconds[i] > now - WINDOW) {
                total += bytes[i];
            }
        }
        return total / (WINDOW - 1);
    }
}
