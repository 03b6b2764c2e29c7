// Stand-in for a device's audio system, a Robolectric shadow named in robolectric.properties:
// as a device does, it keeps the key=value pairs written and answers those of the keys asked.
package stubs

import android.media.AudioManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager

@Implements(AudioManager::class)
class ShadowDeviceAudioManager : ShadowAudioManager() {
  private val parameters = HashMap<String, String>()

  @Implementation
  override fun setParameters(keyValuePairs: String) {
    for (pair in keyValuePairs.split(';').filter { '=' in it }) {
      parameters[pair.substringBefore('=')] = pair.substringAfter('=')
    }
  }

  @Implementation
  override fun getParameters(keys: String) =
    keys.split(';').filter { it in parameters }.joinToString(";") { "$it=${parameters[it]}" }
}
