package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.result.Res

/**
 * Reads the system property whose key is the delegated property's own name, always through
 * SystemProperties.lens.
 */
internal class SysPropProvider<V>(
  private val receiver: KataMap<String, KonfigRoot>,
  private val factory: (String?, Any?, KProperty<*>) -> Res<V>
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

/**
 * Delegate provider that looks up the system property named after the delegated property.
 */
class SyspropProvider<OBJECT : Any>(
    private val receiver: KataMap<String, KonfigRoot>,
    private val factory: KonfigParser<OBJECT>,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, OBJECT>> {

    /**
     * Uses the Kotlin property name as the system property key, so renaming the property changes
     * which system property is read.
     */
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, OBJECT> =
        KonfigPropertyProvider(SystemProperties.lens, receiver, property.name, factory)
            .provideDelegate(thisRef, property)
}
