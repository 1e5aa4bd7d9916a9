// Stand-in for expo-modules-core (the Expo runtime), which npm serves only as source that cannot
// build or load here. It holds only the members this module calls, written from those calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData

    /** Hands the event to the JS listener that the host set. */
    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        appContext.jsListener(name, body)
    }
}
