/*
 * Non-blocking connector built on a SocketChannel and a Selector. connect opens the channel and,
 * on success, starts a background thread running run. That thread reads length-prefixed frames
 * into recvbuffer and writes the buffers queued in sendbuffer. Callers on other threads queue
 * outgoing frames with send and poll incoming ones with recv, so both queues and the state field
 * are shared with the I/O thread. close sets CLOSING, which makes the loop exit and set CLOSED.
 */
package com.jalvedex.net;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Vector;

public class vNIOSocketConnector extends vConnector
  implements Runnable
{
  private SocketChannel conn;
  protected Vector<byte[]> recvbuffer = new Vector();
  protected Vector<ByteBuffer> sendbuffer = new Vector();
  protected String host;
  protected int port;
  protected volatile boolean running = false;

  Selector sel = null;

  public vNIOSocketConnector(vConnector.Delegate delegate) {
    super(delegate);
  }

  /**
   * Closes any current connection and waits until the previous I/O thread has cleared running
   * before the host and port fields are reused. A new thread starts only if _connect succeeds.
   */
  public void connect(String host, int port)
  {
    close();
    while (this.running) {
    }
    this.host = host;
    this.port = port;
    setState(1);
    if (_connect()) {
      setState(2);
      new Thread(this).start();
    } else {
      setState(0);
    }
  }

  public int state() {
    return this.state;
  }

  /**
   * Returns the oldest complete frame, or null when nothing is queued or the state is not
   * CONNECTED.
   */
  public byte[] recv()
  {
    byte[] ret = null;
    if (this.state != 2) {
      return ret;
    }
    try {
      ret = this.recvbuffer.size() == 0 ? null : (byte[])this.recvbuffer.remove(0);
    }
    catch (Exception ex)
    {
    }
    return ret;
  }

  /**
   * Does nothing once the state is CLOSED. Setting CLOSING first makes the run loop's while
   * condition fail; the loop itself then sets CLOSED.
   */
  public void close()
  {
    if (this.state == 0) return;
    try
    {
      setState(3);
      _close();
      this.recvbuffer.removeAllElements();
      this.sendbuffer.removeAllElements();
      this.host = null;
    } catch (Exception ex) {
    }
  }

  /**
   * Starts a non-blocking connect and polls finishConnect, sleeping 100 ms between polls. The
   * counter allows 150 sleeps, so it waits about 15 seconds before the final isConnected check
   * decides the result. Any exception yields false.
   */
  protected boolean _connect() {
    boolean ret = false;
    try {
      this.conn = SocketChannel.open();
      try {
        // Turns off Nagle's algorithm so that small frames go out without delay.
        this.conn.socket().setTcpNoDelay(true);
      } catch (SocketException e1) {
        LogUtils.e(e1, "socket setting");
      }
      this.conn.configureBlocking(false);
      this.conn.connect(new InetSocketAddress(this.host, this.port));
      int cnt = 0;
      while ((!this.conn.finishConnect()) && 
        (cnt++ < 150))
      {
        Thread.sleep(100L);
      }

      ret = this.conn.isConnected();
    } catch (SecurityException ex) {
    } catch (Exception ex) {
    }
    return ret;
  }

  public void run()
  {
    ByteBuffer content = null;
    this.connected_time = System.currentTimeMillis();
    this.running = true;
    setState(2);
    // Reusable 4-byte big-endian length header. content is null while a header is being read and
    // holds the payload buffer once the length is known.
    ByteBuffer head = ByteBuffer.allocate(4);
    head.order(ByteOrder.BIG_ENDIAN);

    if (ViewUtils.isEmulator(Papaya.getApplicationContext()))
      System.setProperty("java.net.preferIPv6Addresses", "false");
    try
    {
      this.sel = Selector.open();
      SelectionKey key = this.conn.register(this.sel, SelectionKey.OP_READ);
      int idlecnt = 0;
      while (this.state == 2) {
        try {
          if (!this.conn.isConnected()) {
            setState(3);
            break;
          }
          // Write interest is set only while data is queued; otherwise select would keep returning
          // at once for a socket that can always be written.
          int interestOps = SelectionKey.OP_READ;
          if (this.sendbuffer.size() > 0)
            interestOps |= SelectionKey.OP_WRITE;
          key.interestOps(interestOps);
          // Waits at most one second, or until send calls wakeup.
          this.sel.select(1000L);
          if (!key.isValid()) {
            try {
              LogUtils.i("invalid key");
              key.cancel();
            } catch (Exception e) {
              LogUtils.w(e, "Failed to cancel key");
            }
            setState(3);
            break;
          }
          int op = key.readyOps();
          // Counts rounds without traffic; any data read or written resets it to zero.
          idlecnt++;

          if ((op & SelectionKey.OP_READ) > 0)
          {
            int ret = 0;
            if (content != null)
              try {
                ret = this.conn.read(content);
              } catch (Exception ex) {
                LogUtils.w(ex, "Failed to read content");
                ret = -1;
              }
            else
              try {
                ret = this.conn.read(head);
              } catch (Exception ex) {
                LogUtils.w(ex, "Failed to read head");
                ret = -1;
              }
            if (ret < 0) {
              LogUtils.i("read failed ret=%d, closing the channel", new Object[] { Integer.valueOf(ret) });
              setState(3);
              break;
            }
            if (ret > 0) {
              idlecnt = 0;
              // Once the header is complete, the code decodes the length, rewinds the header so
              // the next frame starts at byte 0, and switches reads to the payload. A negative
              // length, or one above 1048576 bytes, closes the connection.
              if (!head.hasRemaining()) {
                ((Buffer) head).rewind();
                int len = head.getInt();
                ((Buffer) head).rewind();
                if ((len > 1048576) || (len < 0)) {
                  LogUtils.i("read package length=%d, closing the channel", new Object[] { Integer.valueOf(len) });
                  setState(3);
                  break;
                }
                content = ByteBuffer.allocate(len);
              }
              // A zero-length frame allocates an empty buffer that is already full, so it is
              // queued in the same round as its header.
              if ((content != null) && (!content.hasRemaining())) {
                this.recvbuffer.add(content.array());
                content = null;
              }
            }
          }
          if ((op & SelectionKey.OP_WRITE) > 0) {
            if (this.sendbuffer.size() > 0) {
              idlecnt = 0;
              // Buffers are written one at a time and removed only once fully written. A partial
              // write therefore resumes on the next round, and header and body stay in order.
              ByteBuffer bb = (ByteBuffer)this.sendbuffer.elementAt(0);
              try {
                this.conn.write(bb);
              } catch (Exception e) {
                setState(3);
              }
              if (!bb.hasRemaining())
                this.sendbuffer.remove(0);
            }
          }
          // keep-alive packet after a long idle period
          if (idlecnt >= 60) {
            // Sixty rounds with select timing out at one second each amount to about a minute with
            // no data moved.
            idlecnt = 0;
            Vector v = new Vector();
            v.add(Integer.valueOf(9999));
            send(v);
          }
        } catch (Exception ex) {
          LogUtils.e(ex, "other error in run of vSocketConnector");
          setState(3);
          break;
        }
      }
      key.cancel();
      this.sel.close();
    } catch (Exception ex) {
      LogUtils.e(ex, "error in run of vSocketConnector");
    }
    if (this.conn != null) {
      try {
        this.conn.close();
      } catch (IOException e) {
        LogUtils.w(e, "Failed to close conn in run");
      }
    }
    // running is cleared last, so a connect call waiting on it goes on only after the channel is
    // closed and the state is CLOSED.
    setState(0);
    this.running = false;
  }

  /**
   * With null data it only reports whether frames are still queued. Otherwise it serializes the
   * data with util.dumps and queues a 4-byte big-endian length and the body as two buffers; a
   * 300-byte body gets the header 00 00 01 2C. The wakeup makes a blocked select return so that
   * write interest is set again.
   */
  public boolean send(Object data)
  {
    if (data == null) {
      return this.sendbuffer.size() > 0;
    }
    byte[] buf = util.dumps(data);
    ByteBuffer head = ByteBuffer.allocate(4);
    head.order(ByteOrder.BIG_ENDIAN);
    head.putInt(buf.length);
    ((Buffer) head).rewind();
    synchronized (this.sendbuffer) {
      this.sendbuffer.addElement(head);
      this.sendbuffer.addElement(ByteBuffer.wrap(buf));
    }
    if (this.sel != null)
      this.sel.wakeup();
    return true;
  }

  protected void _close()
  {
    try {
      this.conn.close();
      this.conn = null;
    } catch (Exception e) {
      LogUtils.e(e, "failed to close connection");
    }
  }
}
