/*
 * Wraps a read-only delegate so that its value is computed once for each delegated property and
 * then served from a cache.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SysPropWrapper<V>(
  private val logic: ReadOnlyProperty<Any?, V>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
  override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, V> {
    // evaluated on the first access, the result is reused afterwards
    val supplier = lazy { logic.getValue(thisRef, property) }

    return object : ReadOnlyProperty<Any?, V> {
      override fun getValue(thisRef: Any?, property: KProperty<*>): V = supplier.value
    }
  }
}
