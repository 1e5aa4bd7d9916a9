// Stand-in for expo-modules-core (the Expo runtime), which npm serves only as source that cannot
// build or load here. It holds only the members this module calls, written from those calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Builds a module's definition: what its block declares is recorded for the host. */
fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
    var name: String? = null
        private set
    val events = mutableListOf<String>()
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    val onCreate = mutableListOf<() -> Unit>()
    val onActivityDestroys = mutableListOf<() -> Unit>()
    val onDestroy = mutableListOf<() -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(body: () -> Unit) {
        onCreate += body
    }

    fun OnActivityDestroys(body: () -> Unit) {
        onActivityDestroys += body
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy += body
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
        functions[name] = { args -> body(convert(args.getOrNull(0), P0::class.java) as P0) }
    }

    /**
     * A JS object (a Map) given for a [Record] class becomes an instance of it: each key sets the
     * @Field property of that name, and absent keys keep the class's defaults. JS numbers are
     * doubles. Other values are passed as they are.
     */
    @PublishedApi
    internal fun convert(value: Any?, type: Class<*>): Any? {
        if (value !is Map<*, *> || !Record::class.java.isAssignableFrom(type)) return value
        val record = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) {
            if (!field.isAnnotationPresent(Field::class.java) || !value.containsKey(field.name)) continue
            val v = value[field.name]
            field.isAccessible = true
            val isDouble = field.type == Double::class.javaObjectType || field.type == Double::class.javaPrimitiveType
            field.set(record, if (v is Number && isDouble) v.toDouble() else v)
        }
        return record
    }
}
