/*
 * Adapts a single UdpTransport to Thrift's server transport API. listen opens the UDP socket only
 * if it is not already open, accept returns that same transport, and close or interrupt closes it.
 */
package com.ralrotor.firemarshal;

import android.content.Context;
import android.net.Network;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import timber.log.Timber;

public class UdpServerTransport extends TServerTransport {
  private UdpTransport transport;

  public UdpServerTransport(Context context, Network network, int port) {
    this.transport = new UdpTransport(context, network, port);
  }

  public void setCallback(UdpTransport.Callback callback) {
    transport.setCallback(callback);
  }

  @Override
  public void listen() throws TTransportException {
    Timber.d("listen");
    if (transport != null && !transport.isOpen()) {
      Timber.d("Opening UdpTransport");
      transport.open();
    }
  }

  @Override
  public void close() {
    Timber.d("close");
    if (transport != null && transport.isOpen()) {
      Timber.d("Closing UdpTransport");
      transport.close();
    }
  }

  @Override
  protected TTransport acceptImpl() throws TTransportException {
    return transport;
  }

  @Override
  public void interrupt() {
    close();
  }
}
