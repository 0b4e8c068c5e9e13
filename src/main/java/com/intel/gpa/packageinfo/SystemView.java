/*
 * Runs a native server inside an Android service. The static block loads the native library, and
 * onStartCommand starts the server. When it starts, onStartCommand creates an empty log file and
 * moves the service to the foreground with a notification. onDestroy stops the server, deletes
 * that log file and leaves the foreground.
 */
package com.intel.gpa.packageinfo;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public final class SystemView extends Service {
  private static final String SERVICE_TAG = "GPA SystemView";

  public void onCreate() {
    Log.i("GPA System View", "Creating...");
  }

  public int onStartCommand(final Intent intent, int flags, int startId) {
    Log.i(SERVICE_TAG, "Received start id " + startId + ": " + intent);
    final int result = startServer();
    // Only a zero result counts as success; any other code is just logged and the service stays in
    // the background.
    if (result == 0) {
      try {
        // Opening and closing at once creates the log file, or truncates it, leaving it empty.
        openFileOutput(GPA_SERVER_LOG, Context.MODE_WORLD_READABLE).close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      Notification.Builder builder = new Notification.Builder(this);
      builder.setContentTitle(FOREGROUND_NOTIFICATION_TITLE);
      builder.setSmallIcon(R.drawable.icon);
      startForeground(FOREGROUND_NOTIFICATION_ID, builder.getNotification());
    } else {
      Log.e(SERVICE_TAG, "Failed to start server, result code: " + result);
    }
    // If the process is killed, the system does not recreate this service.
    return START_NOT_STICKY;
  }

  public void onDestroy() {
    Log.i(SERVICE_TAG, "Destroying...");
    final int result = stopServer();
    if (result != 0) {
      Log.e(SERVICE_TAG, "Failed to stop server, result code: " + result);
    }
    // The log file is deleted whether or not stopServer succeeded.
    deleteFile(GPA_SERVER_LOG);
    stopForeground(true);
  }
    
  public void onLowMemory() {
    Log.i(SERVICE_TAG, "Low memory");
  }
    
  public void onTaskRemoved(Intent rootIntent) {
    Log.i(SERVICE_TAG, "Task removed with intent " + rootIntent);
  }
    
  public void onTrimMemory(int level) {
    Log.i(SERVICE_TAG, "onTrimMemory(" + level + ")");
  }

  public IBinder onBind(final Intent intent) {
    return mBinder;
  }

  static {
    System.loadLibrary("GPARemoteServer");
  }

  private final IBinder mBinder = new Binder();

  private native int startServer();

  private native int stopServer();

  private long mServerHandle = 0;

  private static final String FOREGROUND_NOTIFICATION_TITLE = "GPA SystemView service moved to foreground";
  private static final int FOREGROUND_NOTIFICATION_ID = 261312;
  private static final String GPA_SERVER_LOG = "gpa_server.log";
}
