// Stand-in for the Flutter embedding, which no registry serves.
package io.flutter

object FlutterInjector {
  fun instance() = this

  fun flutterLoader() = FlutterLoader

  object FlutterLoader {
    fun findAppBundlePath() = "flutter_assets"
  }
}
