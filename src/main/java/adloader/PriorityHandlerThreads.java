package adloader;

import android.os.HandlerThread;

public final class PriorityHandlerThreads {

  public int index;

  // Thread priorities are Android process priorities (lower value runs more favourably)
  public final HandlerThread handlerThread0 =
      new HandlerThread("PriorityHandlerThread", 0);
  public final HandlerThread handlerThread1 =
      new HandlerThread("PriorityHandlerThread-1", -1);
  public final HandlerThread handlerThread2 =
      new HandlerThread("PriorityHandlerThread-2", -2);

  /**
   * Starting all three here makes their loopers usable once construction returns; nothing in this
   * class ever quits them.
   */
  public PriorityHandlerThreads() {
    handlerThread0.start();
    handlerThread1.start();
    handlerThread2.start();
  }
}
