package app.codec;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a named thread with its own Android Looper and exposes it as a TaskQueue through the
 * inherited handler. startThread builds the thread, starts it and returns only once the thread has
 * created its handler. postQuitTask queues a task that stops the looper after the tasks posted
 * before it.
 */
public class LooperThread extends BaseTaskQueue {
  private static final Logger LOG = LoggerFactory.getLogger(LooperThread.class);
  
  private final Thread thread;
  private final Semaphore ready;


  public LooperThread(String name) {
    // The handler is created on the new thread, so it belongs to that thread's looper and every
    // posted task runs there.
    thread = new Thread() {
      @Override
      public void run() {
        Looper.prepare();
        handler = new Handler();
        ready.release();
        Looper.loop();
      }
    };
    
    thread.setName(name);

    // This is set before start is called, so run always finds the semaphore in place.
    ready = new Semaphore(0);
  }


  public static final TaskQueue startThread(String name) {
    return new LooperThread(name).startAndWait();
  }

  
  // Starts the thread and spins until its looper has created the handler.
  private TaskQueue startAndWait() {
    thread.start();
    
    while (handler == null) {
      ready.tryAcquire();
    }
    
    return this;
  }
  
  public boolean isRunning() {
    // Turns false once the looper has quit and run has returned.
    return thread.isAlive();
  }
  
  @Override
  public void postQuitTask() {
    // Needs a started thread; before startAndWait the handler is still null.
    handler.post(new QuitTask());
  }
  
  private class QuitTask implements Runnable {

    @Override
    public void run() {
      try {
        // Any exception from quitting the looper is swallowed.
        handler.getLooper().quit();
      } catch (Exception ignored) {
      }
    }
    
  }
}
