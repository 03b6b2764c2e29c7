/*
 * Checks each plug-in method through a fresh Host, since JUnit builds a new instance per test and
 * Host empties the engine cache. Calls go through Host.call, so service starts, stops and started
 * activities are settled before each assertion. The media test calls MediaApiHelper directly with
 * a hand-made InputReader.
 */
package com.alridex.prevent_bully

import android.content.Intent
import android.media.AudioManager
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
import android.media.MediaParser
import android.media.audiofx.AudioEffect
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import androidx.lifecycle.Lifecycle
import androidx.transition.MediaApiHelper
import io.flutter.embedding.engine.FlutterEngineCache
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreventBullyPluginTest {
  private val host = Host()

  @Test
  fun callsReachThePluginUntilItIsDetached() {
    // "not implemented" proves that a handler is registered, and after detaching nothing is.
    assertEquals("not implemented", host.call("unknown"))
    host.plugin.onDetachedFromEngine(host.binding)
    assertEquals("nothing answers", host.call("unknown"))
  }

  @Test
  fun oneOverlayEngineRunsOverlayMainAndTheObserverGoesOnDetach() {
    val engine = host.overlayEngine()!!
    assertEquals("overlayMain", engine.dartEntrypoint.dartEntrypointFunctionName)
    host.plugin.onDetachedFromActivity()
    // Detaching removes the plug-in's lifecycle observer, and reattaching reuses the cached engine
    // and adds one observer back.
    assertEquals(0, host.lifecycle.observerCount)
    host.attachToActivity()
    assertSame(engine, host.overlayEngine())
    assertEquals(1, host.lifecycle.observerCount)
  }

  @Test
  fun dartHearsOpenAppEachTimeTheAppResumes() {
    host.lifecycle.currentState = Lifecycle.State.STARTED
    host.lifecycle.currentState = Lifecycle.State.RESUMED
    // Host's own move to RESUMED gives the first entry, and this re-resume gives the second.
    assertEquals(List(2) { "app: onResume openApp" }, host.dart)
  }

  @Test
  fun timerTextReachesTheOverlayOnlyWhileAnEngineIsCached() {
    // Clearing drops the openApp entry left by Host's start.
    host.dart.clear()
    assertEquals("null", host.call("sendTimerData", "00:05"))
    assertEquals(listOf("overlay: updateTime 00:05"), host.dart)
    FlutterEngineCache.getInstance().clear()
    // With no cached engine, the text reaches no listener, though the reply is still null.
    assertEquals("null", host.call("sendTimerData", "00:06"))
    assertEquals(1, host.dart.size)
  }

  @Test
  fun floatingWindowShowsTheOverlayEngineAtTheAskedSizeWhileTheServiceRuns() {
    assertEquals("false", host.call("isServiceRunning"))
    // The size reaches the service's intent, and it becomes the window's width and height.
    assertEquals("true", host.call("startFloatingWindow", mapOf("width" to 300, "height" to 200)))
    assertEquals("true", host.call("isServiceRunning"))
    val window = host.windows().single()
    assertEquals(listOf(300, 200), listOf(window.width, window.height))
    assertSame(host.overlayEngine(), window.attachedFlutterEngine)
    assertEquals("true", host.call("stopFloatingWindow"))
    assertEquals("false", host.call("isServiceRunning"))
    assertEquals(0, host.windows().size)
  }

  @Test
  fun installOpensTheSystemInstallerOnlyForAFileThatExists() {
    val apk = File.createTempFile("app", ".apk").apply { deleteOnExit() }
    // A missing file still replies true but opens nothing.
    assertEquals("true", host.call("install", mapOf("filePath" to "${apk.path}.gone")))
    assertEquals(0, host.activities.size)
    assertEquals("true", host.call("install", mapOf("filePath" to apk.path)))
    val intent = host.activities.single()
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The URI is built from the fileprovider authority and the root-path segment, followed by the
    // file's absolute path.
    assertEquals("content://com.alridex.prevent_bully.example.utilcode.fileprovider/root-path${apk.path}", "${intent.data}")
    assertEquals("application/vnd.android.package-archive", intent.type)
  }

  @Test
  fun audioEffectsAreAvailableOnlyWhereTheDeviceOffersThem() {
    assertEquals("false", host.call("isNsAvailable"))
    assertEquals("false", host.call("isAecAvailable"))
    host.offer(AudioEffect.EFFECT_TYPE_NS)
    assertEquals("true", host.call("isNsAvailable"))
    assertEquals("false", host.call("isAecAvailable"))
    host.offer(AudioEffect.EFFECT_TYPE_AEC)
    assertEquals("true", host.call("isAecAvailable"))
  }

  @Test
  fun echoCancellationIsTurnedOnOnlyWhileTheMicrophoneIsLive() {
    val audio = host.activity.getSystemService(AudioManager::class.java)!!
    // With the microphone muted, the plug-in replies false.
    audio.isMicrophoneMute = true
    assertEquals("false", host.call("enableEchoCancellation"))
    audio.isMicrophoneMute = false
    assertEquals("true", host.call("enableEchoCancellation"))
    assertEquals("echo_cancellation=on", audio.getParameters("echo_cancellation"))
  }

  @Test
  fun mediaHelpersReachThePlatform() {
    val reader = object : MediaParser.InputReader {
      // Each read fills readLength bytes with 7 from offset, so offset 1 and length 2 set indices
      // 1 and 2, giving 0,7,7,0.
      override fun read(buffer: ByteArray, offset: Int, readLength: Int) = readLength.also { buffer.fill(7, offset, offset + it) }
      override fun getPosition() = 0L
      override fun getLength() = 3L
    }
    val buffer = ByteArray(4)
    // Passing the reader as Any exercises the cast in asInputReader.
    assertEquals(2, MediaApiHelper.read(MediaApiHelper.asInputReader(reader as Any), buffer, 1, 2))
    assertArrayEquals(byteArrayOf(0, 7, 7, 0), buffer)
    assertEquals(3L, MediaApiHelper.getLength(reader))
    assertEquals(PerformancePoint(1280, 720, 30), MediaApiHelper.newPerformancePoint(1280, 720, 30))
    assertEquals(PlaybackStateEvent.STATE_PLAYING, MediaApiHelper.newPlaybackStateEventBuilder().setState(PlaybackStateEvent.STATE_PLAYING).build().state)
    assertEquals(TrackChangeEvent.TRACK_TYPE_VIDEO, MediaApiHelper.newTrackChangeEventBuilder(TrackChangeEvent.TRACK_TYPE_VIDEO).build().trackType)
  }
}
