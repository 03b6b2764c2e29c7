/*
 * Drives the plug-in inside Robolectric without Flutter. Host wires the messenger, the activity
 * binding and a lifecycle it owns, and records what Dart's listeners receive. Each call sends a
 * method as Dart would, then runs what Android would do next: it idles the main looper, creates,
 * starts and destroys the services the plug-in asked for, publishes the running services, and
 * drains the started activities. report prints and clears those records, so each report covers one
 * call.
 */
package com.alridex.prevent_bully

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.media.audiofx.AudioEffect
import android.os.Looper
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.blankj.utilcode.util.Utils
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Plays the Flutter app: sends the calls in the file -Dcalls names, a line each: method [JSON arguments]. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    // The device offers a noise suppressor and an echo canceler, as a phone does.
    host.offer(AudioEffect.EFFECT_TYPE_NS)
    host.offer(AudioEffect.EFFECT_TYPE_AEC)
    println("started" + host.report())
    // When -Dcalls is unset, File(null) throws NullPointerException before any call is sent.
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      // In the line sendTimerData "00:05", the method is sendTimerData, and JSONTokener turns
      // "00:05" into the String 00:05. A line with no space gets an empty json and so null
      // arguments.
      val json = line.substringAfter(' ', "")
      val arguments = if (json.isEmpty()) null else JSONTokener(json).nextValue()
      val reply = host.call(line.substringBefore(' '),
        if (arguments is JSONObject) arguments.keys().asSequence().associateWith(arguments::get) else arguments)
      println("$line\n  reply: $reply" + host.report())
    }
  }
}

/** The app's side: the engine and activity that the plug-in joins, Dart's listeners, and Android's part. */
class Host : LifecycleOwner {
  /**
   * createUnsafe skips the main-thread checks of LifecycleRegistry.
   */
  override val lifecycle = LifecycleRegistry.createUnsafe(this)
  val app = RuntimeEnvironment.getApplication()!!
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()!!
  val plugin = PreventBullyPlugin()
  val binding = FlutterPlugin.FlutterPluginBinding(BinaryMessenger())
  val dart = mutableListOf<String>() // what the app's and overlayMain's Dart received
  val activities = mutableListOf<Intent>() // what the plug-in asked Android to start
  private val services = HashMap<String, ServiceController<Service>>()

  init {
    Utils.init(app)
    // The cache is a singleton object that outlives a test, so each Host empties it first.
    FlutterEngineCache.getInstance().clear() // a new process
    // The listener is registered before attaching, so anything the plug-in sends to Dart is
    // recorded.
    binding.binaryMessenger.dartListeners[PLUGIN] = { dart += "app: ${it.method} ${it.arguments}" }
    plugin.onAttachedToEngine(binding)
    attachToActivity()
    // The overlay engine exists only after the activity attach, so this line must follow
    // attachToActivity, or the !! throws.
    overlayEngine()!!.dartExecutor.dartListeners["com.prevent_bully/flutter_floating_view"] =
      { dart += "overlay: ${it.method} ${it.arguments}" }
    // Reaching RESUMED notifies the plug-in's observer, so the first report already holds one
    // openApp.
    lifecycle.currentState = Lifecycle.State.RESUMED
  }

  fun attachToActivity() = plugin.onAttachedToActivity(ActivityPluginBinding(activity, HiddenLifecycleReference(lifecycle)))

  fun overlayEngine() = FlutterEngineCache.getInstance()["myCachedEngine"]

  fun offer(effectType: UUID) = ShadowAudioEffect.addEffect(AudioEffect.Descriptor(
    "$effectType", "${UUID.randomUUID()}", AudioEffect.EFFECT_INSERT, "$effectType", "host"))

  /** Sends a call as Dart does, lets Android do its part, and returns the reply. */
  fun call(method: String, arguments: Any? = null): String {
    // Once the plug-in is detached from the engine, its handler is gone, and the call gets this
    // reply.
    val handler = binding.binaryMessenger.handlers[PLUGIN] ?: return "nothing answers"
    var reply = "no reply"
    handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = "$result" }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
      override fun notImplemented() { reply = "not implemented" }
    })
    val main = shadowOf(Looper.getMainLooper())
    main.idle()
    // One controller is kept per service class, so a second start reaches onStartCommand on the
    // same instance, as on a device.
    for (intent in generateSequence { shadowOf(app).nextStartedService }) {
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create() }
        .withIntent(intent).startCommand(0, 1)
    }
    // Destroying the controller runs onDestroy, which removes the floating window.
    for (intent in generateSequence { shadowOf(app).nextStoppedService }) {
      services.remove(intent.component!!.className)?.destroy()
    }
    // The running list is rebuilt after each call, so isServiceRunning sees exactly the services
    // started and not yet stopped.
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
      services.keys.map { ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) } })
    activities += generateSequence { shadowOf(app).nextStartedActivity }
    // The second idle runs work that the service callbacks posted.
    main.idle()
    return reply
  }

  fun windows() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
    .views.filterIsInstance<FlutterView>()

  /** What Dart received and Android started since the last report, and the windows on screen. */
  fun report(): String {
    val lines = dart.map { "\n  Dart got $it" } + activities.map { "\n  started ${it.action} ${it.data} ${it.type}" }
    dart.clear()
    activities.clear()
    // An unattached view shows as "on null", and with no FlutterView the list reads "none".
    return lines.joinToString("") + "\n  windows: " + windows().joinToString {
      "${it.width}x${it.height} on ${it.attachedFlutterEngine?.dartEntrypoint?.dartEntrypointFunctionName}"
    }.ifEmpty { "none" }
  }

  companion object {
    const val PLUGIN = "com.prevent_bully/flutter_prevent_plugin"
  }
}
