/*
 * Shows the snooze screen from its layout resource, with no behavior of its own.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SnoozeActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_snooze);
  }
}
