package app.codec;

import android.os.SystemClock;

/**
 * Hands a value to its sink on a {@link TaskQueue} once the timeout has passed without the value being removed.
 * A repeating queue (the three-argument form) hands the value on again every timeout until it is stopped;
 * a single-shot queue hands it on once.
 */
public class TimedQueue<T> {
    private final TaskQueue queue;
    private final EventSink<T> sink;
    private final long timeoutMillis;
    private final boolean singleShot;
    private T value;
    private boolean pending;

    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            T expired;
            synchronized (TimedQueue.this) {
                if (!pending) {
                    return;
                }
                expired = value;
                if (singleShot) {
                    pending = false;
                    value = null;
                } else {
                    queue.postDelayed(this, timeoutMillis);
                }
            }
            sink.onEvent(expired);
        }
    };

    public TimedQueue(TaskQueue queue, EventSink<T> sink, long timeoutMillis, boolean singleShot) {
        this.queue = queue;
        this.sink = sink;
        this.timeoutMillis = timeoutMillis;
        this.singleShot = singleShot;
    }

    public TimedQueue(TaskQueue queue, EventSink<T> sink, long timeoutMillis) {
        this(queue, sink, timeoutMillis, false);
    }

    /** Hands the value on after the timeout, in place of any value still pending. */
    public synchronized void add(T value) {
        queue.remove(expiry);
        this.value = value;
        pending = true;
        queue.postDelayed(expiry, timeoutMillis);
    }

    /** Starts the timer without a value (the sink gets null). */
    public void start() {
        add(null);
    }

    /** Drops the pending value: the sink does not get it. */
    public synchronized void remove() {
        queue.remove(expiry);
        pending = false;
        value = null;
    }

    public void stop() {
        remove();
    }

    public void cancel() {
        remove();
    }

    public synchronized boolean isPending() {
        return pending;
    }

    public long currentTime() {
        return SystemClock.uptimeMillis();
    }
}
