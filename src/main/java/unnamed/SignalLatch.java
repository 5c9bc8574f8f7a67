/*
 * One-shot gate: awaitSignal blocks and swallows interrupts until signal runs; after that, waits
 * return immediately.
 */
package unnamed;

public final class SignalLatch {
  private boolean signaled = false;
  private boolean flag = false;
  
  public final synchronized void awaitSignal() {
    while (!this.signaled) {
      try {
        wait();
      } catch (InterruptedException e) {
      }
    }
  }

  public final synchronized void signal() {
    this.signaled = true;
    notifyAll();
  }
}
