package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.EvaluateAlways
import tech.callabex.kata.result.Res

/**
 * Reads the system property whose key is the delegated property's own name, always through
 * SystemProperties.lens.
 */
internal class SysPropProvider<V>(
  private val receiver: KataMap,
  private val factory: (String, Any?, KProperty<*>) -> Res<V>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {

  override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, V> {
    // if the property is annotated @EvaluateAlways, then return a ReadOnlyProperty which will read the prop on each
    // access
    return if (property.annotations.firstOrNull { it is EvaluateAlways } != null) {
      // The @EvaluateAlways check happens once, when the delegate is created, not on each access.
      SysPropReader(SystemProperties.lens, receiver, property.name, factory)
    } else {
      // if the property is NOT annotated '@EvaluateAlways', then the value is evaluated lazily on the first access
      // and cached for all later accesses
      SysPropWrapper(SysPropReader<Any?, V>(SystemProperties.lens, receiver, property.name, factory))
        .provideDelegate(thisRef, property)
    }
  }

}
