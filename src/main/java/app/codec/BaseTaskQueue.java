package app.codec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A {@link TaskQueue} on the looper of {@link #handler}, which the subclass sets. Every task is posted with this
 * queue as its token, so the queue can tell its own pending tasks apart.
 */
public abstract class BaseTaskQueue implements TaskQueue {
    // Written by the looper thread, read by the thread that waits for it: volatile.
    protected volatile Handler handler;

    public abstract void postQuitTask();

    @Override
    public boolean post(Runnable task) {
        return postAtTime(task, SystemClock.uptimeMillis());
    }

    @Override
    public boolean postDelayed(Runnable task, long delay) {
        return postAtTime(task, SystemClock.uptimeMillis() + Math.max(0, delay));
    }

    @Override
    public boolean postFirst(Runnable task) {
        Message message = Message.obtain(handler, task);
        message.obj = this;
        return handler.sendMessageAtFrontOfQueue(message);
    }

    @Override
    public boolean postAtTime(Runnable task, long time) {
        return handler.postAtTime(task, this, time);
    }

    @Override
    public boolean remove(Runnable task) {
        boolean pending = contains(task);
        handler.removeCallbacks(task, this);
        return pending;
    }

    @Override
    public boolean contains(Runnable task) {
        return handler.hasCallbacks(task);
    }

    /** Runs the task now when called on the queue's thread, else posts it. */
    @Override
    public boolean execute(Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
            return true;
        }
        return post(task);
    }

    @Override
    public boolean isIdle() {
        return !hasPending();
    }

    @Override
    public boolean cancel(Runnable task) {
        return remove(task);
    }

    @Override
    public boolean isAlive() {
        return handler.getLooper().getThread().isAlive();
    }

    @Override
    public boolean hasPending() {
        return handler.hasMessages(0, this);
    }
}
