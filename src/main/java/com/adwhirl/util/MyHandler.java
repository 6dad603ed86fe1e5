/*
 * Schedules runnables on the uptime clock in a queue ordered by start time. A single duty
 * runnable, posted on an Android Handler, wakes at the earliest start time, runs one due task per
 * pass and posts itself again. pause stops dispatch, and resume shifts every start time by the
 * paused span before rearming. isOnDuty marks that the duty runnable is scheduled. User tasks run
 * outside the queue lock.
 */
package com.adwhirl.util;

import android.os.Handler;
import android.os.SystemClock;

import com.adwhirl.adapters.AdapterLog;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * The class entitles to provide a possibility of post code to be executed at some time in a future.
 * Pending tasks are kept in a queue ordered by start time; while paused, nothing runs and on resume
 * the start times are shifted by the paused span.
 */
public class MyHandler {

  private final String TAG = "MyHandler";

  private static class DelayedRunnable {
    DelayedRunnable(Runnable runnable, long startTime) {
      userRunnable = runnable;
      timeToStart = startTime;
    }

    public final Runnable userRunnable;
    /**
     * Not final, because resume shifts it in place while the entry is still inside the queue.
     */
    public long timeToStart;
  }

  /**
   * Orders by ascending start time. Entries with equal start times come out in no guaranteed
   * order.
   */
  private static class DelayedRunnableComparator implements Comparator<DelayedRunnable> {
    @Override
    public int compare(DelayedRunnable x, DelayedRunnable y) {
      //overflow imposible as inputs represent relatively small time
      return (int) (x.timeToStart - y.timeToStart);
    }
  }

  private final PriorityQueue<DelayedRunnable> orderedRunnables = new PriorityQueue<>(10, new DelayedRunnableComparator());
  private long timePaused;
  public boolean isPaused = false;

  /**
   * The no-argument Handler binds to the Looper of the constructing thread, so every duty pass and
   * user task runs on that thread.
   */
  private final Handler osHandler = new Handler();
  private boolean isOnDuty = false;

  private final Runnable dutyRunnable = new Runnable() {
    @Override
    public void run() {
      if (! isOnDuty) throw new AssertionError("MyHandler invalid runnable state");

      // Stops without posting itself again. resume rearms the loop through ensureOnDuty.
      if (isPaused) {
        AdapterLog.d(TAG, "Still in pause");
        isOnDuty = false;
        return;
      }

      DelayedRunnable currentTask = null;
      synchronized (orderedRunnables) {
        if (orderedRunnables.isEmpty()) {
          AdapterLog.d(TAG, "Tasks list is empty");
          isOnDuty = false;
          return;
        }

        // With the head due at uptime 1500 and the clock at 1200, this returns 300 and the pass
        // sleeps 300 ms. At 1600 it returns 0, and the head is polled and run.
        final long minIdle = getMinimumIdleTime();
        if (minIdle == 0) {
          AdapterLog.d(TAG, "Executing runnable");
          currentTask = orderedRunnables.poll();
          // Reposts before running the task, so each remaining due task gets its own pass on the
          // Looper.
          osHandler.post(dutyRunnable);
        } else {
          AdapterLog.d(TAG, "Runnable scheduled to run in " + minIdle);
          osHandler.postDelayed(dutyRunnable, minIdle);
        }
      }

      if (currentTask != null) currentTask.userRunnable.run();
    }
  };

  /**
   * With uptime 10000 and a delay of 250, the task starts at 10250. ensureOnDuty rearms because
   * the new task may now head the queue.
   */
  public synchronized void postDelayed(Runnable r, long delayMilliseconds) {
    AdapterLog.d(TAG, "Storing delayed task to queue, delay = " + delayMilliseconds);
    final long startTime = SystemClock.uptimeMillis() + delayMilliseconds;
    synchronized (orderedRunnables) {
      orderedRunnables.add(new DelayedRunnable(r, startTime));
      ensureOnDuty();
      AdapterLog.d(TAG, "Delayed task stored");
    }
  }

  /**
   * A null argument clears the queue. Otherwise every entry holding this same runnable instance is
   * removed. A pending duty pass then finds the queue empty and stops.
   */
  public synchronized void removeCallbacks(Runnable r) {
    AdapterLog.d(TAG, "MyHandler.RemoveCallbacks()");
    synchronized (orderedRunnables) {
      if (r != null) {
        for (Iterator<DelayedRunnable> iter = orderedRunnables.iterator(); iter.hasNext();) {
          if (iter.next().userRunnable == r) iter.remove();
        }
      } else {
        orderedRunnables.clear();
      }
    }
  }

  public synchronized void pause() {
    AdapterLog.d(TAG, "MyHandler.pause()");
    // A repeated pause returns early, so the first pause timestamp is kept.
    if (isPaused) {
      AdapterLog.e(TAG, "MyHandler.pause() was called in Paused State. Check logic");
      return;
    }
    isPaused = true;
    timePaused = SystemClock.uptimeMillis();
  }

  public synchronized void resume() {
    AdapterLog.d(TAG, "MyHandler.resume()");
    if (! isPaused) {
      AdapterLog.e(TAG, "MyHandler.resume() was called but the handler is not paused. Check logic");
      return;
    }

    // Paused at 5000 and resumed at 5800 gives a span of 800. A task due at 5300 moves to 6100,
    // keeping its 300 ms of remaining wait.
    final long pauseSpan = SystemClock.uptimeMillis() - timePaused;
    if (pauseSpan < 0) throw new AssertionError("MyHandler turned back time...");

    synchronized (orderedRunnables) {
      if (!orderedRunnables.isEmpty()) {
        // Adding the same span to every entry keeps their relative order, so the queue stays
        // correctly ordered after the in-place edit.
        if (pauseSpan > 0) {
          for (DelayedRunnable r : orderedRunnables)
            r.timeToStart += pauseSpan;
        }
        ensureOnDuty();
      }
    }

    isPaused = false;
  }

  /**
   * The queue must be non-empty, since peek returns null otherwise. Callers hold the
   * orderedRunnables lock.
   */
  private long getMinimumIdleTime() {
    final long minTimeToExecute = orderedRunnables.peek().timeToStart - SystemClock.uptimeMillis();
    AdapterLog.d(TAG, "getMinimumIdleTime(): " + minTimeToExecute);
    return minTimeToExecute <= 0 ? 0 : minTimeToExecute;
  }

  private synchronized void ensureOnDuty() {
    isOnDuty = true;
    // Removing the pending post first keeps exactly one duty runnable scheduled.
    osHandler.removeCallbacks(dutyRunnable);
    osHandler.postDelayed(dutyRunnable, getMinimumIdleTime());
  }
}
