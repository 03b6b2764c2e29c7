// Stand-in for the Flutter embedding, which no registry serves.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor : BinaryMessenger() {
  class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)
}
