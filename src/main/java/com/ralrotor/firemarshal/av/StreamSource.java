package com.ralrotor.firemarshal.av;

import java.io.IOException;

/**
 * Producer that feeds a decoder; start and stop bracket one streaming session.
 */
public interface StreamSource {

  /**
   * Starts pumping data from the stream to the decoder.
   */
  void start() throws IOException;

  /**
   * Stops the stream.
   */
  void stop();
}
