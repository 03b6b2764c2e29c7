// Stand-in for the Flutter embedding, which no registry serves.
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle

class HiddenLifecycleReference(val lifecycle: Lifecycle)
