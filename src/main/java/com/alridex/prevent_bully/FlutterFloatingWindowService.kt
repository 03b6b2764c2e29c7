/*
 * Shows a FlutterView as a non-focusable overlay window, attached to the engine cached under
 * "myCachedEngine". On Android 8+ each start command first makes the service foreground. The view
 * is built and added only on the first start, so later starts do not resize it. onDestroy removes
 * the window and detaches the view, and flutterView is the only state the two share.
 */
package com.alridex.prevent_bully

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache

/** Shows the cached overlay engine in a floating window of the size that startFloatingWindow asks. */
class FlutterFloatingWindowService : Service() {

  private var flutterView: FlutterView? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Started by startForegroundService on Android 8+: without startForeground Android ends the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // This runs on every start, so the channel must exist before startForeground names it in the
      // notification.
      getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
        NotificationChannel("floating_window", "Floating window", NotificationManager.IMPORTANCE_LOW))
      startForeground(1, Notification.Builder(this, "floating_window")
        .setSmallIcon(android.R.drawable.ic_dialog_info).build())
    }
    // A repeated start keeps the first window, and the width and height in its intent are ignored.
    if (flutterView == null) {
      flutterView = FlutterView(this).apply {
        // When no engine is cached, the view is still added but shows no engine.
        FlutterEngineCache.getInstance().get("myCachedEngine")?.let { attachToFlutterEngine(it) }
        // START_NOT_STICKY: Android never restarts it with a null intent.
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(this, LayoutParams(
          intent!!.getIntExtra("width", LayoutParams.WRAP_CONTENT),
          intent.getIntExtra("height", LayoutParams.WRAP_CONTENT),
          LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
      }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // The view is removed from the window manager before it is detached from the engine, and
    // destroying a service that never started does nothing.
    flutterView?.let {
      (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
      it.detachFromFlutterEngine()
    }
    // Clearing the field lets a later start on the same instance build a fresh window.
    flutterView = null
    super.onDestroy()
  }
}
