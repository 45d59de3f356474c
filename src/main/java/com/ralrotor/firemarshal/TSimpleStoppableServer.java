/*
 * Runs a Thrift processor for one client on a background thread, so serve() returns at once and
 * the server can be stopped and served again. The thread listens, accepts a single client and
 * builds transports and protocols from the inherited factories. It then processes messages until
 * stopped_ is set or the processor returns false, and finally releases the event-handler context
 * and closes the transports. stop() sets the stop flag through the superclass, interrupts the
 * thread, closes the server transport and clears serverThread so a later serve() may start again.
 * An optional Callback hears of processing failures that happen while the server is not stopped.
 */
package com.ralrotor.firemarshal;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

import timber.log.Timber;

/**
 * An extension of {@link TSimpleServer} with the ability to restart the serve
 * loop after calling stop. Also spawns it's serving loop on a new thread so as
 * to not block the calling thread.
 */
public class TSimpleStoppableServer extends TSimpleServer {
  private final Object serveLock = new Object();
  /**
   * Non-null from serve() until stop(). serve() ignores further calls while it is set, even after
   * the thread has finished.
   */
  private Thread serverThread;
  private Callback callback = null;

  public TSimpleStoppableServer(AbstractServerArgs args) {
    super(args);
  }
  public TSimpleStoppableServer(AbstractServerArgs args, Callback callback) {
    super(args);
    this.callback = callback;
  }

  @Override
  public void serve() {
    synchronized (serveLock) {
      if (serverThread != null) {
        Timber.w("Serve() called, but already serving. Ignoring.");
        return;
      }

      // Cleared so that a server stopped earlier can serve again. The loop below checks it before
      // every message.
      stopped_ = false;
      serverThread = new Thread(() -> {

        if (eventHandler_ != null) {
          eventHandler_.preServe();
        }

        setServing(true);
        TTransport client = null;
        try {
          serverTransport_.listen();
          Timber.d("Listening for Client");
          // Only one client is accepted per serve(). With a UdpServerTransport, accept hands back
          // the same transport each time.
          client = serverTransport_.accept();
          Timber.d("Client Connected");
        } catch (TTransportException ttx) {
          Timber.e(ttx, "Failed to connect client");
          return;
        }

        TTransport inputTransport = null;
        TTransport outputTransport = null;
        TProtocol inputProtocol = null;
        TProtocol outputProtocol = null;
        ServerContext connectionContext = null;
        try {
          if (client != null) {
            TProcessor processor = processorFactory_.getProcessor(client);
            inputTransport = inputTransportFactory_.getTransport(client);
            outputTransport = outputTransportFactory_.getTransport(client);
            inputProtocol = inputProtocolFactory_.getProtocol(inputTransport);
            outputProtocol = outputProtocolFactory_.getProtocol(outputTransport);
            if (eventHandler_ != null) {
              connectionContext = eventHandler_.createContext(inputProtocol, outputProtocol);
            }
            while (!stopped_) {
              if (eventHandler_ != null) {
                eventHandler_.processContext(connectionContext, inputTransport, outputTransport);
              }
              // A false return from process ends the loop in the same way stopping does.
              if (!processor.process(inputProtocol, outputProtocol)) {
                break;
              }
            }
          }
        } catch (Exception e) {
          // Exceptions caused by stop() closing the transport arrive with stopped_ already set, so
          // they are neither logged nor passed to the callback.
          if (!stopped_) {
            Timber.e(e, "Exception during processing of message.");
            if(callback != null) {
              callback.restartAfterException();
            }
          }
        }

        // Cleanup runs after a normal loop exit and after a caught exception alike.
        if (eventHandler_ != null) {
          eventHandler_.deleteContext(connectionContext, inputProtocol, outputProtocol);
        }

        if (inputTransport != null) {
          Timber.d("Closing inputTransport");
          inputTransport.close();
        }
        if (outputTransport != null) {
          Timber.d("Closing outputTransport");
          outputTransport.close();
        }
        setServing(false);
      });
      serverThread.start();
    }
  }

  @Override
  public void stop() {
    Timber.d("Stopping");
    // super.stop() sets stopped_ so the loop exits at its next check. The interrupt and transport
    // close are for a thread blocked in accept or a read.
    super.stop();
    if (serverThread != null) {
      Timber.d("Interrupting server thread");
      serverThread.interrupt();
      // With a UdpServerTransport this closes the UDP socket, so a blocked read fails its bound
      // check and throws.
      serverTransport_.close();
      serverThread = null;
      Timber.d("Interrupted server thread");
    }
  }

  /**
   * Invoked on the server thread when message processing throws while the server is not stopped.
   */
  public interface Callback {
    void restartAfterException();
  }
}
