// Stand-in for expo-modules-core (the Expo runtime), which npm serves only as source that cannot
// build or load here. It holds only the members this module calls, written from those calls.
package expo.modules.kotlin

import android.content.Context

/**
 * What the host gives a module: the Android context, and the JS listener that its events go to.
 */
class AppContext(
    val reactContext: Context?,
    internal val jsListener: (String, Map<String, Any?>?) -> Unit,
)
