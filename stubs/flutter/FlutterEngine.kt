// Stand-in for the Flutter embedding, which no registry serves.
// An engine runs no Dart; it records the entrypoint that it was started with.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val dartEntrypoint: DartExecutor.DartEntrypoint) {
  val dartExecutor = DartExecutor()
}

class FlutterEngineGroup(context: Context) {
  fun createAndRunEngine(context: Context, dartEntrypoint: DartExecutor.DartEntrypoint) =
    FlutterEngine(dartEntrypoint)
}

object FlutterEngineCache : HashMap<String, FlutterEngine>() {
  fun getInstance() = this
}
