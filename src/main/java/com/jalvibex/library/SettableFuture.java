/*
 * FutureTask whose own task does nothing, with set and setException made public so other code
 * completes it; only the first completion takes effect.
 */
package com.jalvibex.library;

import java.util.concurrent.FutureTask;

public class SettableFuture<V> extends FutureTask<V> {

  private final static Runnable noOpRunnable = new Runnable() {
    public void run() {
    }
  };

  public SettableFuture() {
    super(noOpRunnable, null);
  }

  @Override
  public void set(V v) {
    super.set(v);
  }

  @Override
  public void setException(Throwable throwable) {
    super.setException(throwable);
  }
}
