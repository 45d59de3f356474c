/*
 * Holds a remote and a local hub socket port, each checked at construction to lie in 0..65535.
 * Equality and hashing use both ports, so two addresses with the same pair match as map keys.
 */
package com.ralrotor.firemarshal.hub;

import java.util.Objects;

/**
 * Address of a socket
 */
public class HubSocketAddress {
  static final int MAX_PORT = 0xFFFF;
  int remotePort;
  int localPort;

  public HubSocketAddress(int remotePort, int localPort) {
    super();

    // Either port outside 0..MAX_PORT, such as -1 or 65536, rejects the whole address.
    if (!(isValidPort(remotePort) && isValidPort(localPort))) {
      throw new IllegalArgumentException("Port must be between 0 and " + MAX_PORT);
    }

    this.remotePort = remotePort;
    this.localPort = localPort;
  }

  private boolean isValidPort(int port) {
    return port >= 0 && port <= MAX_PORT;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    }

    HubSocketAddress other = (HubSocketAddress) obj;
    return Objects.equals(remotePort, other.remotePort) &&
        Objects.equals(localPort, other.localPort);
  }

  @Override
  public int hashCode() {
    return Objects.hash(remotePort, localPort);
  }
}
