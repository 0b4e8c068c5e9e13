/*
 * Starts the SystemView service through an explicit intent with a custom action, then finishes at
 * once, serving only as a launch entry point.
 */
package com.intel.gpa.packageinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class SystemViewLauncher extends Activity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent("com.intel.gpa.packageinfo.action.SYSTEM_VIEW");
    intent.setClass(this, SystemView.class);
    startService(intent);
    finish();
  }
}
