/*
 * Runs work in two phases: run calls onBackground on whichever thread invokes it, then posts the
 * task to a handler bound to the main looper, which calls onMainThread.
 */
package app.codec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class MainThreadTask implements Runnable {
    private static final MainHandler MAIN_HANDLER = new MainHandler();

    @Override
    public final void run() {
        this.onBackground();
        // The message is posted only after onBackground returns; if it throws, onMainThread is
        // never called. The literal 0 must match WHAT_RUN.
        MAIN_HANDLER.sendMessage(MAIN_HANDLER.obtainMessage(0, this));
    }

    public abstract void onBackground();

    public abstract void onMainThread();

    private static class MainHandler extends Handler {
        private static final int WHAT_RUN = 0;

        public MainHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that carry no task are ignored.
            if (msg.obj instanceof MainThreadTask) {
                MainThreadTask task = (MainThreadTask) msg.obj;
                switch (msg.what) {
                    case WHAT_RUN:
                        task.onMainThread();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
