/*
 * Wraps a read-only delegate so its logic runs at most once per bound property and the result is
 * cached.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Evaluates the wrapped logic once, on the first read.
@PublishedApi
internal class LazyDelegateProvider<V>(
  val logic: ReadOnlyProperty<Any?, V>,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {

  override fun provideDelegate(
    thisRef: Any?,
    property: KProperty<*>
  ): ReadOnlyProperty<Any?, V> {
    // The thisRef and property from binding time are captured, and later reads ignore their own
    // arguments.
    val supplier: Lazy<V> = lazy { logic.getValue(thisRef, property) }
    return object : ReadOnlyProperty<Any?, V> {
      override fun getValue(thisRef: Any?, property: KProperty<*>): V =
        supplier.value
    }
  }
}
