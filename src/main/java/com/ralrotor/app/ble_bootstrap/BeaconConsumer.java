package com.ralrotor.app.ble_bootstrap;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Implemented by the component that binds to BeaconService; bindService and unbindService take the
 * same arguments as Context's methods.
 */
public interface BeaconConsumer {

  // callback when connected to beacon service
  void onBeaconServiceConnect();

  // get the application context
  Context getApplicationContext();

  // bind to the beacon service
  boolean bindService(Intent intent, ServiceConnection connection, int mode);

  // unbind from the beacon service
  void unbindService(ServiceConnection connection);
}
