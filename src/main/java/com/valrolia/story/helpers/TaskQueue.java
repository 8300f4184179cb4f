package com.valrolia.story.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs added tasks one at a time, in the order they were added, on its own thread.
 */
public class TaskQueue {
  private ExecutorService mExecutor;

  public synchronized void start() {
    if (mExecutor != null) return;
    mExecutor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "TaskQueue");
      thread.setDaemon(true);
      return thread;
    });
  }

  public synchronized void stop() {
    if (mExecutor == null) return;
    mExecutor.shutdown();
    mExecutor = null;
  }

  public synchronized void addTask(Runnable task) {
    mExecutor.execute(task);
  }
}
