// Stand-in for expo-modules-core (the Expo runtime), which npm serves only as source that cannot
// build or load here. It holds only the members this module calls, written from those calls.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File

/**
 * The host's part for one module: gives it an app context, reads its definition, runs OnCreate,
 * calls its functions with JS arguments and fires its lifecycle events.
 */
class ModuleHolder(
    val module: Module,
    context: Context?,
    jsListener: (String, Map<String, Any?>?) -> Unit,
) {
    val definition: ModuleDefinitionData

    init {
        module.appContext = AppContext(context, jsListener)
        definition = module.definition()
        definition.onCreate.forEach { it() }
    }

    /** Calls the function [name] as JS does; a JS object is passed as a Map. */
    fun call(name: String, vararg args: Any?): Any? =
        (definition.functions[name] ?: error("No function $name in ${definition.name}"))(args.toList())

    fun activityDestroys() = definition.onActivityDestroys.forEach { it() }

    fun destroy() = definition.onDestroy.forEach { it() }

    companion object {
        /** Creates and starts each Android module that an expo-module.config.json registers. */
        fun load(
            config: File,
            context: Context?,
            jsListener: (String, Map<String, Any?>?) -> Unit,
        ): List<ModuleHolder> {
            val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
            return (0 until names.length()).map {
                val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
                ModuleHolder(module, context, jsListener)
            }
        }
    }
}
