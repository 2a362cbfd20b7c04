/*
 * Blocking-socket connector that exchanges the same 4-byte big-endian length-prefixed frames.
 * connect opens a Socket and starts a thread running run. Reads time out after 100 ms, so the loop
 * wakes often to flush the send queue, check the network and count idle rounds. send also flushes
 * outgoing frames straight away on the caller's thread, and incoming frames wait in recvbuffer
 * until recv takes them.
 */
package com.jalvedex.net;

import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.SysUtils;
import com.jalvedex.utils.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class vSocketConnector extends vConnector
  implements Runnable
{
  private Socket conn;
  protected String host;
  protected int port;
  private InputStream is;
  private OutputStream os;
  protected volatile boolean running = false;
  protected Vector<byte[]> recvbuffer = new Vector();
  protected Vector<byte[]> sendbuffer = new Vector();

  public vSocketConnector(vConnector.Delegate delegate) {
    super(delegate);
  }

  public void connect(String host, int port)
  {
    // Closes the current connection, waits for the old I/O thread to clear running, then connects;
    // a new thread starts only on success.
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
   * The 100 ms read timeout lets the run loop regain control between reads, while the connect
   * itself may wait up to 15 seconds. Any failure is logged and returns false.
   */
  protected boolean _connect()
  {
    boolean ret = true;
    try {
      SocketAddress address = new InetSocketAddress(this.host, this.port);
      this.conn = new Socket();
      this.conn.setSoTimeout(100);
      this.conn.connect(address, 15000);
      this.is = this.conn.getInputStream();
      this.os = this.conn.getOutputStream();
    }
    catch (Exception ex) {
      LogUtils.w(ex, "failed to connect Papaya server");
      ret = false;
    }
    return ret;
  }

  public void run()
  {
    byte[] content = null;
    this.connected_time = System.currentTimeMillis();
    this.running = true;
    int idlecnt = 0;
    // pos counts the bytes already read into the header, or into content once the payload length
    // is known; partial reads carry over between rounds.
    byte[] head = new byte[4];
    int pos = 0;
    long lastCheckTime = System.currentTimeMillis();
    try {
      while (this.state == 2) {
        try {
          if (!this.conn.isConnected()) {
            setState(3);
            break;
          }

          idlecnt++;
          int ret = 0;
          try {
            if (content == null)
              ret = this.is.read(head, pos, 4 - pos);
            else
              ret = this.is.read(content, pos, content.length - pos);
          }
          catch (SocketTimeoutException e) {
          }
          // A read timeout leaves ret at 0 and counts as an idle round; only end of stream (-1)
          // closes the connection.
          if (ret < 0) {
            LogUtils.i("read failed ret=%d, closing the channel", new Object[] { Integer.valueOf(ret) });
            setState(3);
            break;
          }
          if (ret > 0) {
            idlecnt = 0;
            pos += ret;
            if (content == null) {
              if (pos >= 4) {
                // Decodes the length most significant byte first: bytes 00 00 01 2C give 0x12C,
                // which is 300.
                int len = (head[3] & 0xFF | (head[2] & 0xFF) << 8 | (head[1] & 0xFF) << 16 | (head[0] & 0xFF) << 24);
                if ((len > 1048576) || (len < 0)) {
                  LogUtils.i("read package length=%d, closing the channel", new Object[] { Integer.valueOf(len) });
                  setState(3);
                  break;
                }
                // An empty frame is queued at once because there is no payload to read.
                if (len == 0)
                  this.recvbuffer.add(new byte[0]);
                else
                  content = new byte[len];
                pos = 0;
              }
            } else if (pos >= content.length) {
              this.recvbuffer.add(content);
              content = null;
              pos = 0;
            }
          } else if (System.currentTimeMillis() - lastCheckTime >= 2000L) {
            // When no data arrived, network availability is checked at most every 2 seconds, and
            // losing the network ends the loop.
            lastCheckTime = System.currentTimeMillis();
            if (!SysUtils.isNetworkAvailable()) {
              setState(3);
              break;
            }
          }
          // keep-alive packet after a long idle period
          if (idlecnt >= 600) {
            // 600 rounds of 100 ms read timeouts come to about a minute without traffic.
            idlecnt = 0;
            Vector v = new Vector();
            v.add(Integer.valueOf(9999));
            send(v);
          }

          // Flushing on every round also delivers frames left queued after an earlier write
          // failed.
          checksend();
        } catch (Exception ex) {
          LogUtils.w(ex, "other error in run of vSocketConnector");
          setState(3);
          break;
        }
      }
    } catch (Exception ex) {
      LogUtils.e(ex, "error in run of vSocketConnector");
    }
    LogUtils.i("socket run loop exits");
    if (this.conn != null) {
      _close();
    }
    setState(0);
    this.running = false;
  }

  /**
   * Writes the queued chunks in order. A chunk whose write fails goes back to the front and the
   * flush stops, so the next call retries it first and each header stays ahead of its body.
   */
  private synchronized void checksend() {
    if (this.os == null) return;
    while (this.sendbuffer.size() > 0) {
      byte[] b = (byte[])this.sendbuffer.remove(0);
      try {
        this.os.write(b);
      } catch (Exception e) {
        this.sendbuffer.add(0, b);
        LogUtils.e(e, "error in send");
        break;
      }
    }
  }

  /**
   * Builds the header by hand, top byte first (a 300-byte body gives 00 00 01 2C). It queues the
   * header and then the body, and flushes at once on the caller's thread.
   */
  public boolean send(Object data)
  {
    if (data == null) {
      return this.sendbuffer.size() > 0;
    }
    byte[] buf = util.dumps(data);
    byte[] head = new byte[4];
    head[0] = ((byte)(buf.length >> 24));
    head[1] = ((byte)(buf.length >> 16));
    head[2] = ((byte)(buf.length >> 8));
    head[3] = ((byte)buf.length);
    synchronized (this.sendbuffer) {
      this.sendbuffer.addElement(head);
      this.sendbuffer.addElement(buf);
    }
    checksend();
    return true;
  }

  /**
   * The two streams and the socket are closed in separate try blocks, so a failure on one does not
   * skip the others.
   */
  protected void _close()
  {
    try {
      this.is.close();
      this.is = null; } catch (Exception e) {
    }
    try {
      this.os.close();
      this.os = null; } catch (Exception e) {
    }
    try {
      this.conn.close();
      this.conn = null; } catch (Exception e) {
    }
  }
}
