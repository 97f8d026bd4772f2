package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Evaluates the wrapped delegate once, on first access, and reuses the result
internal class SysPropLazyProvider(private val logic: ReadOnlyProperty<Any?, Any?>): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Any?> {
    // Default lazy is synchronized, so concurrent first reads evaluate once. A thrown exception is
    // not cached, and the next read retries.
    val supplier = lazy { logic.getValue(thisRef, property) }
    return ReadOnlyProperty { _, _ -> supplier.value }
  }
}
