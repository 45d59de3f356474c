/*
 * Receives Thrift requests over UDP as a read-only transport. read polls a datagram socket with a
 * short timeout and passes each datagram to a RequestAssembler. Any complete request the assembler
 * returns is queued, and the head of the queue is copied out to the caller over as many reads as
 * needed. On each poll the assembler's current response is sent to the sender of the last
 * datagram, and any growth in request loss is reported to an optional Callback. open must come
 * before read, close releases the socket and assembler, and writes are discarded.
 */
package com.ralrotor.firemarshal;

import android.content.Context;
import android.net.Network;

import com.ralrotor.firemarshal.thrift.BoundDatagramSocket;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import timber.log.Timber;

public class UdpTransport extends TTransport {

  private static final boolean VERBOSE = false;
  private static final boolean LOG_DATA = false;

  /**
   * Receive buffer size of 0x40000 bytes (256 KiB). DatagramSocket.receive truncates longer
   * datagrams to fit.
   */
  protected static final int MAX_DATAGRAM_LEN = 0x40000;

  /**
   * Receive timeout in milliseconds. Each timeout ends one poll iteration, so a response can be
   * sent and the bound check repeated.
   */
  private static final int SO_TIMEOUT = 10;
  private static final String VIDEO_LOGGING_DIRECTORY = "video_logs";

  private int port;
  private Network network;
  private RequestAssembler requestAssembler = new RequestAssembler();
  private DatagramPacket packet;
  private DatagramSocket socket;
  private InetAddress remoteAddr;
  private int remotePort;

  private Callback callback;

  private RequestAssembler.Response lastResponse;
  private long lastResponseTime;

  /**
   * Complete requests waiting to be read. requestQueueReadIdx counts the bytes of the head request
   * that earlier reads have already returned.
   */
  private Deque<byte[]> requestQueue = new ArrayDeque<>();
  private int requestQueueReadIdx = 0;

  private final Object socketLock = new Object();

  FileOutputStream fos = null;

  public UdpTransport(Context context, Network network, int port) {
    this.port = port;
    this.network = network;
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  @Override
  public boolean isOpen() {
    synchronized (socketLock) {
      return socket != null && socket.isBound();
    }
  }

  @Override
  public void open() throws TTransportException {
    try {
      synchronized (socketLock) {
        socket = new BoundDatagramSocket(port, network);
        socket.setReuseAddress(true);
        socket.setTrafficClass(224);
        socket.setSoTimeout(SO_TIMEOUT);
      }
      // One buffer is reused for every receive in read.
      packet = new DatagramPacket(new byte[MAX_DATAGRAM_LEN], MAX_DATAGRAM_LEN);
      // close() discards the assembler, so it is recreated here when the transport is reopened.
      if (requestAssembler == null) {
        requestAssembler = new RequestAssembler();
      }
      Timber.d("Created DatagramSocket on local port %d", socket.getLocalPort());
    } catch (IOException e) {
      Timber.e(e, "Could not bind to port %d", port);
    }
  }

  @Override
  public void close() {
    synchronized (socketLock) {
      if (socket != null) {
        socket.close();
        socket = null;
      }
    }
    // Forgetting the peer stops sendResponse from sending until a new datagram arrives.
    remotePort = 0;
    remoteAddr = null;
    if (requestAssembler != null) {
      requestAssembler.release();
      requestAssembler = null;
    }
  }

  @Override
  public synchronized int read(byte[] buf, int off, int len) throws TTransportException {
    if (!isSocketBound()) {
      Timber.d("socket closed. throwing exception");
      throw new TTransportException("socket closed.");
    }

    while (isSocketBound() && requestQueue.isEmpty()) {
      try {
        socket.receive(packet);

        remoteAddr = packet.getAddress();
        remotePort = packet.getPort();

        // The assembler receives only the data array and a length, so a nonzero offset would feed
        // it bytes from the wrong position.
        if (packet.getOffset() != 0) {
          throw new TTransportException("Recvd pkt has nonzero offset");
        }

        byte[] result = requestAssembler.process(packet.getData(), packet.getLength());
        if (result != null) {
          requestQueue.add(result);
        }
      } catch (IOException e) {
        // Socket timeouts are expected; keep polling
        if (!(e instanceof InterruptedIOException)) {
          throw new TTransportException("UDP Socket Error", e);
        }
      }
      // Runs after every receive attempt, timeouts included, so responses keep flowing while no
      // request is queued.
      sendResponse();
    }

    byte[] requestBuffer = requestQueue.peek();
    if (requestBuffer == null) throw new TTransportException("requestBuffer is null.");

    int length = Math.min(len, requestBuffer.length - requestQueueReadIdx);
    System.arraycopy(requestBuffer, requestQueueReadIdx, buf, off, length);

    requestQueueReadIdx += length;
    if (requestQueueReadIdx >= requestBuffer.length) {
      requestQueueReadIdx = 0;
      requestQueue.pop();
    }

    return length;
  }

  private void sendResponse() {
    // Requires a known peer, so nothing is sent before the first datagram arrives or after
    // close().
    if (isSocketBound() && remoteAddr != null && remotePort > 0) {
      try {
        long now = System.currentTimeMillis();
        long duration = now - lastResponseTime;

        RequestAssembler.Response response = requestAssembler.getResponse();

        // Loss is reported only when requestLoss rises above the value of the last sent response.
        // The very first response has nothing to compare with, so it is never reported.
        if (lastResponse != null && lastResponse.requestLoss < response.requestLoss && callback != null) {
          callback.onRequestLoss(response.requestLoss, response.packetLoss);
        }

        // A response is sent when it differs from the last one sent, or when 50 ms have passed
        // since the last send. With 10 ms polls, an unchanged response is therefore repeated about
        // every 50 ms.
        if (!Objects.equals(lastResponse, response) || duration >= 50) {
          byte[] responseBuffer = response.buffer;
          DatagramPacket responsePkt =
              new DatagramPacket(responseBuffer, 0, responseBuffer.length, remoteAddr, remotePort);
          socket.send(responsePkt);
          lastResponse = response;
          lastResponseTime = now;
        }
      } catch (IOException e) {
        Timber.e(e, "Error sending response. Closing socket");
        // A send failure closes the whole transport, so the next bound check in read ends polling.
        close();
      }
    }
  }


  @Override
  public synchronized void write(byte[] buf, int off, int len) throws TTransportException {
    // Data written here is dropped. Only sendResponse transmits anything to the peer.
    Timber.w("Ignoring write. Not supported");
  }

  /**
   * Same test as isOpen, but without taking socketLock.
   */
  private boolean isSocketBound() {
    return socket != null && socket.isBound();
  }

  /**
   * Called on the reading thread with the new loss counts whenever requestLoss grows.
   */
  public interface Callback {
    void onRequestLoss(int requestLoss, int packetLoss);
  }
}
