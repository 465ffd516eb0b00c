/*
 * Holds two separate flags, connected and running, each in an AtomicBoolean so threads can read
 * and set them without locks; nothing updates both together.
 */
package com.oblevex.justinmobile.sdk.ble;

import java.util.concurrent.atomic.AtomicBoolean;

public class SaltoProcessStatus {
  private AtomicBoolean connected = new AtomicBoolean();
  private AtomicBoolean running = new AtomicBoolean();

  public boolean isConnected() {
    return connected.get();
  }

  public boolean isRunning() {
    return running.get();
  }

  public void setConnected(boolean connected) {
    this.connected.set(connected);
  }

  public void setRunning(boolean running) {
    this.running.set(running);
  }
}
