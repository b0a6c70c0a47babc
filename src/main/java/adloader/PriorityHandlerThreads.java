/*
 * Creates three handler threads at Android priorities 0, -1 and -2 and starts them on
 * construction.
 */
package adloader;

import android.os.HandlerThread;

public final class PriorityHandlerThreads {

  public int priority;

  // Thread priorities are Android process priorities (lower value runs more favourably)
  public final HandlerThread normalThread =
      new HandlerThread("PriorityHandlerThread", 0);
  public final HandlerThread highThread =
      new HandlerThread("PriorityHandlerThread-1", -1);
  public final HandlerThread highestThread =
      new HandlerThread("PriorityHandlerThread-2", -2);

  /**
   * Starting the threads here means each thread's looper exists before any Handler is built on it.
   */
  public PriorityHandlerThreads() {
    normalThread.start();
    highThread.start();
    highestThread.start();
  }
}
