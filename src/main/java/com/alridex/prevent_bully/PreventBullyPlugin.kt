/*
 * Connects one Flutter method channel to Android features: starting, stopping and checking a
 * floating-window service, passing timer text to a second cached Flutter engine that runs the
 * overlayMain entrypoint, installing an APK, and checking or turning on echo cancellation and
 * noise suppression. onAttachedToEngine must run before onAttachedToActivity, because the latter
 * passes the channel to ActivityState. The activity stored on attach is needed by the
 * floating-window, service-check and echo-cancellation calls. ActivityState adds a
 * LifeCycleObserver to the activity's lifecycle so that each resume is reported to Dart, and
 * onDetachedFromActivity removes it again.
 */
package com.alridex.prevent_bully

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ServiceUtils
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class PreventBullyPlugin: FlutterPlugin, MethodCallHandler,ActivityAware{

  /**
   * Set on each activity attach and cleared on detach; null while no activity is attached.
   */
  private var activityState:ActivityState? = null

  /**
   * lateinit, so any call that needs it before onAttachedToActivity throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var activity: Activity



  private lateinit var channel : MethodChannel

  private lateinit var pendingResult: Result


  private lateinit var pluginBinding: FlutterPlugin.FlutterPluginBinding

  private var audioRecord: AudioRecord? =null

  /**
   * The only echo-cancellation effect held here; each isAecAvailable call replaces it, and engine
   * detach releases it.
   */
  private var echoCanceler: AcousticEchoCanceler? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {

    pluginBinding = flutterPluginBinding
    // The Dart side must use this exact channel name, or its calls never arrive here.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.prevent_bully/flutter_prevent_plugin")
    channel.setMethodCallHandler(this)

  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Frees the native effect when the engine goes away; the field still points at the released
    // instance afterwards.
    echoCanceler?.release()

  }

  override fun onMethodCall(call: MethodCall, result: Result) {

    pendingResult = result

    when (call.method) {
      "startFloatingWindow" -> {
        //开启浮窗
        val floatWindowIntent = Intent(activity, FlutterFloatingWindowService::class.java)
        floatWindowIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        floatWindowIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // argument returns null when the key is missing, and the possibly null boxed values are
        // put into the intent as they are.
        val width = call.argument<Int>("width")
        val height = call.argument<Int>("height")
        floatWindowIntent.putExtra("width",width)
        floatWindowIntent.putExtra("height",height)
        ServiceUtils.startService(floatWindowIntent)
        result.success(true)
      }
      "isServiceRunning" -> {
        // Matches running services by fully qualified class name against the floating-window
        // service.
        if (this.isServiceRunning(FlutterFloatingWindowService::class.java, activity)) {
          result.success(true)
        } else {
          result.success(false)
        }
      }
      "stopFloatingWindow" -> {
        ServiceUtils.stopService(FlutterFloatingWindowService::class.java)
        result.success(true)
      }
      "sendTimerData" -> {
        // Looks up the engine cached in onAttachedToActivity under the same key. If that engine is
        // missing, the text is dropped, but the call still reports success.
        FlutterEngineCache.getInstance().get("myCachedEngine")?.let {
          // Channel calls into an engine must run on the main thread, so the send is posted to the
          // main looper.
          Handler(Looper.getMainLooper()).post {
            val methodChannel =
              MethodChannel(it.dartExecutor, "com.prevent_bully/flutter_floating_view")
            // The arguments must be a plain String; any other type throws ClassCastException
            // inside the posted task, not in this call.
            methodChannel.invokeMethod("updateTime", call.arguments as String)
          }
        }
        // Answers at once, before the posted update has run.
        result.success(null)
      }
      "install" -> {
        val filePath = call.argument<String?>("filePath")
        AppUtils.installApp(filePath)
        LogUtils.e("activity filePath$filePath")
        result.success(true)
      }
      "isNsAvailable" -> {
        result.success(NoiseSuppressor.isAvailable())
      }
      "isAecAvailable" -> {
       // Releases the old effect before creating a new one, so at most one instance is held.
       // create can return null, which leaves the field null.
       if(AcousticEchoCanceler.isAvailable()){
         echoCanceler?.release()
         echoCanceler = AcousticEchoCanceler.create(MediaRecorder.AudioSource.DEFAULT)?.apply { enabled = true }
       }
        // Reports only whether the platform supports the effect, not whether create succeeded.
        result.success(AcousticEchoCanceler.isAvailable())
      }
      "enableEchoCancellation" -> {
          result.success(enableEchoCancellation())
      }
      else -> {
        result.notImplemented()
      }
    }
  }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
      activity = binding.activity
      activityState = ActivityState(activity.application,activity,channel,binding)

      // The block runs only when nothing is cached under the key, so the overlay engine is built
      // once per process and reused on later activity attaches.
      FlutterEngineCache.getInstance().get("myCachedEngine") ?: run {
        // Instantiate a FlutterEngineGroup. This enables fast loading of FlutterEngine instances.
        val flutterEngineGroup = FlutterEngineGroup(activity)

        // Configure a DartEntrypoint that runs the overlayMain function of the app bundle.
        val dartEntrypoint =
          DartExecutor.DartEntrypoint(
            FlutterInjector.instance().flutterLoader().findAppBundlePath(),
            "overlayMain")


        // The new engine is cached only if createAndRunEngine returns a non-null engine.
        flutterEngineGroup.createAndRunEngine(activity, dartEntrypoint)?.apply {


          // Cache the FlutterEngine so it can be looked up by its id.
          FlutterEngineCache.getInstance().put("myCachedEngine", this)
        }
      }
    }

    /**
     * Does nothing, so the existing activity and ActivityState are kept across configuration
     * changes.
     */
    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    /**
     * Releases the observer and clears the state so that the next attach builds a fresh one.
     */
    override fun onDetachedFromActivity() {
      activityState?.let {
        it.release()
        activityState=null
      }
    }


  /**
   * Only onResume sends anything to Dart; the other callbacks just log. onStop and onDestroy pass
   * on to the matching Application-callback methods.
   */
  private class LifeCycleObserver(
    private val thisActivity: Activity,
    private val thisChannel: MethodChannel
  ) : Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {


    override fun onCreate(owner: LifecycleOwner) {
      LogUtils.e("onCreate")
    }

    override fun onStart(owner: LifecycleOwner) {
      LogUtils.e( "onStart")
    }

    override fun onResume(owner: LifecycleOwner) {
      LogUtils.e( "onResume")
      // Sends "onResume" with the argument "openApp" on every resume of the observed activity.
      thisChannel.invokeMethod("onResume", "openApp");

    }

    override fun onPause(owner: LifecycleOwner) {
      LogUtils.e( "onPause")
    }

    override fun onStop(owner: LifecycleOwner) {
      LogUtils.e( "onStop")
      onActivityStopped(thisActivity)
    }

    override fun onDestroy(owner: LifecycleOwner) {
      LogUtils.e( "onDestroy")
      onActivityDestroyed(thisActivity)
    }


    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      LogUtils.e( "onActivityCreated")
    }


    override fun onActivityStarted(activity: Activity) {
      LogUtils.e( "onActivityStarted")
    }

    override fun onActivityResumed(activity: Activity) {
      LogUtils.e( "onActivityResumed")
    }


    override fun onActivityPaused(activity: Activity) {
      LogUtils.e( "onActivityPaused")
    }


    override fun onActivityStopped(activity: Activity) {
      LogUtils.e( "onActivityStopped")
    }


    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
      LogUtils.e( "onActivitySaveInstanceState")
    }


    override fun onActivityDestroyed(activity: Activity) {
      LogUtils.e( "onActivityDestroyed")
      // Reference equality ensures that only the observed activity's destruction unregisters this
      // callback.
      if (thisActivity === activity && activity.applicationContext != null) {
        (activity.applicationContext as Application)
          .unregisterActivityLifecycleCallbacks(
            this
          )
      }
    }
  }

  /**
   * Holds the objects one activity attach needs, so that release can undo them as a group.
   */
  class ActivityState{
    private var application: Application? = null
    var activity: Activity?=null
      private set
    private var activityBinding: ActivityPluginBinding?=null
    private var observer: LifeCycleObserver?=null
    private var hiddenLifecycleReference:HiddenLifecycleReference?=null

    constructor(application:Application, activity:Activity, channel:MethodChannel,activityBinding: ActivityPluginBinding ){
      this.application=application
      this.activity=activity
      this.activityBinding=activityBinding
      this.observer=LifeCycleObserver(activity,channel)
      // Throws ClassCastException if the binding's lifecycle is not a HiddenLifecycleReference.
      this.hiddenLifecycleReference=activityBinding.lifecycle as HiddenLifecycleReference
      this.hiddenLifecycleReference!!.lifecycle.addObserver(this.observer!!)
    }
    /**
     * Stores only the activity, so release has no observer or callbacks to remove for an instance
     * built this way.
     */
    constructor(activity: Activity){
      this.activity=activity
    }

    /**
     * Each step is null-guarded and clears its field afterwards, so a second call does nothing.
     */
    fun release(){
      if (this.hiddenLifecycleReference != null) {
        this.hiddenLifecycleReference!!.lifecycle.removeObserver(observer!!)
        this.hiddenLifecycleReference = null
      }
      if (this.application != null) {
        this.application!!.unregisterActivityLifecycleCallbacks(this.observer)
        this.application=null
      }
      this.activity=null
      this.observer=null
    }

  }

  @Suppress("DEPRECATION")
  private fun isServiceRunning(serviceClass: Class<out Service>, context: Context): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Int.MAX_VALUE asks for every entry. On newer Android versions this deprecated call lists
    // only the caller's own services, which is enough for checking its own service.
    for (service in manager.getRunningServices(Int.MAX_VALUE)) {
      if (service.service.className == serviceClass.name) {
        return true
      }
    }
    return false
  }
  private fun enableEchoCancellation(): Boolean {
    val audioManager = (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    // The parameter is only written while the microphone is not muted. The return value is whatever
    // the audio system reports back, so it can be false even after writing.
    if (!audioManager.isMicrophoneMute) {
      audioManager.setParameters("echo_cancellation=on")
    }
    // getParameters returns "key=value" text, so an empty or unrecognised reply yields false.
    return audioManager.getParameters("echo_cancellation").contains("echo_cancellation=on")
  }

}
