// Stand-in for the Flutter embedding, which no registry serves.
// Channels route calls by name within one messenger; objects pass as they are, with no codec.
package io.flutter.plugin.common

open class BinaryMessenger {
  /** The platform side's handlers, by channel name: what Dart's calls reach. */
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  /** What the Dart side listens with, by channel name: what invokeMethod reaches. */
  val dartListeners = HashMap<String, (MethodCall) -> Unit>()
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.dartListeners[name]?.invoke(MethodCall(method, arguments))
  }

  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }
}
