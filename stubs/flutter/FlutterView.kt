// Stand-in for the Flutter embedding, which no registry serves.
// The view draws nothing; it records the engine that it shows.
package io.flutter.embedding.android

import android.content.Context
import android.view.View
import io.flutter.embedding.engine.FlutterEngine

class FlutterView(context: Context) : View(context) {
  var attachedFlutterEngine: FlutterEngine? = null

  fun attachToFlutterEngine(engine: FlutterEngine) {
    attachedFlutterEngine = engine
  }

  fun detachFromFlutterEngine() {
    attachedFlutterEngine = null
  }
}
