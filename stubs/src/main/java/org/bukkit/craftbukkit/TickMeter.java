// Stand-in for the Paper server's tick timing (not the real server): how long ticks take, ticks
// per second over 1, 5 and 15 minutes, and a lag that makes every tick slow, as load does.
package org.bukkit.craftbukkit;

public final class TickMeter {
    private static final long SECOND = 1_000_000_000L;
    /** One TPS sample every 20 ticks; 60, 300 and 900 samples make 1, 5 and 15 minutes. */
    private final Average tps1 = new Average(60);
    private final Average tps5 = new Average(300);
    private final Average tps15 = new Average(900);
    /** Lengths of the last 100 ticks, in nanoseconds. */
    private final long[] tickTimes = new long[100];
    private long sectionStart;
    private volatile long lagMillis;

    /** Called by the tick loop as the tick starts; every 20th tick takes a TPS sample. */
    public synchronized void startTick(long tick, long now) {
        if (tick % 20 != 0) {
            return;
        }
        if (sectionStart != 0) {
            long elapsed = now - sectionStart;
            double tps = 20.0 * SECOND / elapsed;
            tps1.add(tps, elapsed);
            tps5.add(tps, elapsed);
            tps15.add(tps, elapsed);
        }
        sectionStart = now;
    }

    /** Called when the tick's work is done: the lag is spent inside the tick, then its length kept. */
    public void endTick(long tick, long start) throws InterruptedException {
        if (lagMillis > 0) {
            Thread.sleep(lagMillis);
        }
        synchronized (this) {
            tickTimes[(int) (tick % tickTimes.length)] = System.nanoTime() - start;
        }
    }

    public void setLagMillis(long lagMillis) {
        this.lagMillis = Math.max(0, lagMillis);
    }

    public synchronized double[] tps() {
        return new double[] {tps1.average(), tps5.average(), tps15.average()};
    }

    /** Mean length of the last 100 ticks, in milliseconds. */
    public synchronized double averageTickMillis() {
        long total = 0;
        for (long time : tickTimes) {
            total += time;
        }
        return total / (double) tickTimes.length / 1_000_000.0;
    }

    /** Time-weighted mean of the last samples; it starts full of 20 TPS, one second each. */
    private static final class Average {
        private final double[] samples;
        private final long[] times;
        private double total;
        private long time;
        private int index;

        private Average(int size) {
            samples = new double[size];
            times = new long[size];
            java.util.Arrays.fill(samples, 20.0);
            java.util.Arrays.fill(times, SECOND);
            total = 20.0 * SECOND * size;
            time = SECOND * size;
        }

        private void add(double sample, long sampleTime) {
            total += sample * sampleTime - samples[index] * times[index];
            time += sampleTime - times[index];
            samples[index] = sample;
            times[index] = sampleTime;
            index = (index + 1) % samples.length;
        }

        private double average() {
            return total / time;
        }
    }
}
