// Stand-in for expo-modules-core (the Expo runtime), which npm serves only as source that cannot
// build or load here. It holds only the members this module calls, written from those calls.
package expo.modules.kotlin.records

/** A class that JS passes as an object; its @[Field] properties take the object's keys. */
interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
