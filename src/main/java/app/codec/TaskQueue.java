/*
 * Interface for scheduling, cancelling and checking Runnable tasks on a queue; each operation
 * returns a boolean result.
 */
package app.codec;

public interface TaskQueue {
  boolean post(Runnable task);
  boolean postDelayed(Runnable task, long delay);
  boolean postFirst(Runnable task);
  boolean postAtTime(Runnable task, long time);
  boolean remove(Runnable task);
  boolean contains(Runnable task);
  boolean execute(Runnable task);
  boolean isIdle();
  boolean cancel(Runnable task);
  boolean isAlive();
  boolean hasPending();
}
