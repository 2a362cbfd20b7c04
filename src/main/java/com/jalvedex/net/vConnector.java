/*
 * Abstract base for a framed connection to a server; it holds the connection state and reports
 * each change of state to a delegate. The state moves through CLOSED, CONNECTING, CONNECTED and
 * CLOSING. Subclasses implement connect, send, recv and close, and call setState as their I/O loop
 * progresses.
 */
package com.jalvedex.net;

import java.lang.ref.WeakReference;

public abstract class vConnector
{
  public static final int CLOSED = 0;
  public static final int CONNECTING = 1;
  public static final int CONNECTED = 2;
  public static final int CLOSING = 3;
  public static final int SOCKET = 0;
  public static final int HTTP_CMNET = 2;
  public static final int HTTP_CMWAP = 3;
  public static final int SOCKET_HTTP_CMWAP = 4;
  public long connected_time;
  /**
   * A weak reference, so the connector does not keep its delegate alive; once the delegate is
   * collected, state changes are no longer reported.
   */
  protected WeakReference<Delegate> _delegateRef;
  protected boolean shouldaskretry = false;

  protected int state = 0;

  public vConnector(Delegate delegate) {
    this._delegateRef = new WeakReference(delegate);
  }

  /**
   * Passes the previous state and then the new state to the delegate.
   */
  public void setState(int nstate) {
    int ostate = this.state;
    this.state = nstate;
    Delegate delegate = this._delegateRef == null ? null : (Delegate)this._delegateRef.get();
    if (delegate != null)
      delegate.onConnectionStateUpdated(ostate, nstate);
  }

  /**
   * Builds a vSocketConnector bound to the given delegate.
   */
  public static vConnector getConnecter(int type, Delegate delegate)
  {
    return new vSocketConnector(delegate);
  }

  public abstract int state();

  public abstract void connect(String paramString, int paramInt);

  public abstract boolean send(Object paramObject);

  public abstract byte[] recv();

  public abstract void close();

  public static abstract interface Delegate
  {
    public abstract void onConnectionStateUpdated(int paramInt1, int paramInt2);
  }
}
