package com.ralrotor.firemarshal.hub;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ralrotor.firemarshal.ByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Representation of a socket connection with a Hub
 *
 * Usage:
 *  HubSocket socket = new HubSocket(bleHub);
 *  FMTHubSocketInputStream is = socket.getHubInputStream()
 *  FMTHubSocketOutputStream os = socket.getHubOutputStream()
 *  socket.connectOnPort or socket.acceptOnPort
 *
 * Incoming data is buffered internally and handed out by read(). Written data is buffered
 * until flush(), which passes it to the BleHub on a background thread.
 */
public class HubSocket {
  /**
   * Exception to indicate that a particular connection to the hub cannot be made.
   */
  public class HubConnectionException extends Exception {};

  public static final boolean VERBOSE = false;

  private static final int READ_TIMEOUT_MS = 1000;
  private static final int WRITE_TIMEOUT_MS = 1000;

  private int timeoutSeconds = 30;
  private HubSocketAddress address;
  private AcceptHandler acceptHandler;
  private boolean closed;

  // InputStream stuff
  private ByteArrayOutputStream inBuffer;
  private final Object inBufferLock = new Object(); // monitor guards inBuffer and closed
  private FMTHubSocketInputStream hubInputStream;

  // OutputStream stuff
  private ByteArrayOutputStream outBuffer;
  private final Object writeLock = new Object(); // monitor blocks until write returns
  private FMTHubSocketOutputStream hubOutputStream;

  private final Object connectLock = new Object(); // monitor used to ensure a single connect at a time

  private Handler backgroundHandler;

  protected BleHub bleHub;

  /**
   * The thread is started here, so it must not already be running. start() has to come before
   * getLooper(), which returns null for a thread that is not alive.
   */
  public HubSocket(BleHub bleHub, HandlerThread thread) {
    this.bleHub = bleHub;
    this.hubInputStream = new FMTHubSocketInputStream(this);
    this.hubOutputStream = new FMTHubSocketOutputStream(this);

    thread.start();
    backgroundHandler = new FMTHubSocketHandler(this, thread.getLooper());
  }

  /**
   * @param bleHub the BleHub used to communicate with the hub
   */
  public HubSocket(BleHub bleHub) {
    this(bleHub, new HandlerThread("fmthubsocket-bg"));
  }

  /**
   * Notifies the accept handler of a new socket connection.
   */
  public void handleNewConnection(HubSocket clientSocket) {
    // acceptHandler is only set by acceptOnPort, so that must have run first.
    acceptHandler.onNewSocketConnected(clientSocket);
  }

  /**
   * Handles bytes received from the hub. Null or empty data marks the socket closed.
   *
   * @param data data received from the hub
   */
  public void handleIncomingData(byte data[]) {
    // The buffer is created on first data, sized to that chunk. Once set, closed stays true;
    // nothing here clears it.
    synchronized (inBufferLock) {
      if (data == null || data.length == 0) {
        Timber.w("marking socket closed because incoming data is empty");
        closed = true;
      } else {
        if (inBuffer == null) {
          inBuffer = new ByteArrayOutputStream(data.length);
        }

        try {
          inBuffer.write(data);
        } catch (IOException e) {
          Timber.e(e, "Error writing data to incoming buffer");
        }
      }
      // Also notifies on close, so a waiting reader returns -1 right away instead of at the end of
      // the timeout. notify wakes at most one waiting reader.
      inBufferLock.notify(); // wake up a waiting reader
    }
  }

  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  public void setTimeoutSeconds(int timeoutSeconds) {
    this.timeoutSeconds = timeoutSeconds;
  }

  public FMTHubSocketInputStream getHubInputStream() {
    return hubInputStream;
  }

  public FMTHubSocketOutputStream getHubOutputStream() {
    return hubOutputStream;
  }

  public HubSocketAddress getAddress() {
    return address;
  }

  public void setAddress(HubSocketAddress address) {
    this.address = address;
  }

  /**
   * Makes a connection to the given port on the hub.
   * @param destPort the hub port to connect to
   */
  public void connectOnPort(int destPort) {
    synchronized (connectLock) {
      bleHub.connectSocket(this, destPort);
    }
  }

  interface AcceptHandler {
    public void onNewSocketConnected(HubSocket newSocket);
  }

  /**
   * Listens on the specified localPort for connections from the hub; acceptHandler is
   * called for each new connection.
   *
   * @param localPort the local port to listen on for the hub connection
   * @param acceptHandler callback to call when new connection comes from the hub
   */
  public void acceptOnPort(int localPort, AcceptHandler acceptHandler) {
    this.acceptHandler = acceptHandler;
    bleHub.bindAndListenSocket(this, localPort);
  }


  /**
   * Equivalent to read() from an InputStream. Returns -1 if the socket is closed or no data
   * arrived within the read timeout.
   */
  public int read(byte[] buf, int off, int len) {
    return _read(buf, off, len , false);
  }

  /**
   * retry allows a single wait: an empty buffer blocks for up to READ_TIMEOUT_MS (1000 ms) once,
   * then returns -1. A caller gets the same -1 for a closed socket and for a timeout. wait() may
   * also return early, and the second attempt then reads whatever has arrived.
   */
  private int _read(byte[] buf, int off, int len, boolean retry) {
    int bytesRead = -1;
    synchronized (inBufferLock) {
      if (closed) {
        Timber.w("Socket is closed, returning -1 for read");
        return bytesRead;
      }

      if (inBuffer != null && inBuffer.size() > 0) {
        bytesRead = inBuffer.read(buf, off, len);
      } else if (!retry) {
        try {
          Timber.d("Read with no data ready. Retrying read after %d ms timeout", READ_TIMEOUT_MS);
          inBufferLock.wait(READ_TIMEOUT_MS); // wait for data to be ready
          bytesRead = _read(buf, off, len, true); // go back and try the read again
        } catch (InterruptedException e) {
          Timber.w(e, "Read interrupted"); // fall through and return -1
        }
      }
    }

    return bytesRead;
  }

  /**
   * Equivalent to write(byte[], int, int) on an OutputStream
   */
  public void write(byte[] buf, int off, int len) {
    // Bytes only accumulate here; nothing is sent until flush().
    if (outBuffer == null) {
      outBuffer = new ByteArrayOutputStream(len);
    }
    outBuffer.write(buf, off, len);
  }

  /**
   * Equivalent to flush() on an OutputStream
   *
   */
  public void flush() {
    synchronized (writeLock) {
      if (outBuffer == null) {
        return;
      }
      // The message carries offset 0 in arg1 and the buffered length in arg2, with the bytes as
      // obj.
      backgroundHandler.sendMessage(backgroundHandler.obtainMessage(FMTHubSocketHandler.MSG_WRITE, 0, outBuffer.size(), outBuffer.toByteArray()));

      try {
        // writeLock is held while the message is posted, and the handler needs writeLock to
        // notify. So the notify cannot be missed before this wait starts. If the write takes
        // longer than WRITE_TIMEOUT_MS, flush returns anyway and nothing reports it.
        writeLock.wait(WRITE_TIMEOUT_MS);
      } catch (InterruptedException e) {
        Timber.e(e, "Interrupted waiting for write to complete");
      }
    }
  }

  public void close() {
    // Looper.quit() discards any messages still queued, including pending writes.
    backgroundHandler.getLooper().quit();
  }

  /**
   * Static and holding only a WeakReference, so queued messages do not keep the socket reachable.
   */
  static class FMTHubSocketHandler extends Handler {
    public static final int MSG_WRITE = 0;

    private WeakReference<HubSocket> socket;

    public FMTHubSocketHandler(HubSocket socket, Looper looper) {
      super(looper);
      this.socket = new WeakReference<HubSocket>(socket);
    }

    /**
     * Handle messages from the service thread.
     */
    @Override
    public void handleMessage(Message msg) {
        HubSocket socketObj = socket.get();
        if (socketObj == null) {
          Timber.d("FMTHubSocketHandler attempted to handle an event but FMTHubSocket is null");
          return;
        }
        switch (msg.what) {
            case MSG_WRITE: {
                int off = msg.arg1;
                int len = msg.arg2;
                // Runs on the background thread. The notify afterwards releases the flush()
                // waiting on writeLock.
                socketObj.bleHub.writeBytes((byte[]) msg.obj, len, socketObj);
                synchronized (socketObj.writeLock) {
                  socketObj.writeLock.notify();
                }
                break;
            }
        }
    }
  }

  class FMTHubSocketInputStream extends InputStream {
    HubSocket socket;
    int readMarker;

    public FMTHubSocketInputStream(HubSocket socket) {
      this.socket = socket;
    }

    @Override
    public int read() throws IOException {
      byte[] buffer = new byte[1];
      int bytesRead = socket.read(buffer, 0, 1);
      if (bytesRead == 1) {
        // readMarker counts only bytes returned through this single-byte read.
        readMarker++;
      }

      // The mask maps the byte to 0..255, so a data byte of 0xFF is not mistaken for end of stream
      // (-1).
      return bytesRead < 1 ? -1 : buffer[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int offset, int byteCount) throws IOException {
      return socket.read(b, offset, byteCount);
    }
  }

  class FMTHubSocketOutputStream extends OutputStream {
    HubSocket socket;

    public FMTHubSocketOutputStream(HubSocket socket) {
      this.socket = socket;
    }

    @Override
    public void write(int i) throws IOException {
      socket.write(new byte[]{(byte)i}, 0, 1);
    }

    @Override
    public void flush() throws IOException {
      socket.flush();
    }

  }
}
