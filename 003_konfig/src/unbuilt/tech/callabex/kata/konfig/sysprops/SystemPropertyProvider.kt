package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.full.hasAnnotation

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Res

/**
 * Provides a delegate for a system property value.
 * Unless the property is annotated with [EvaluateAlways], the value is computed on first access and then reused.
 */
class SystemPropertyProvider(
  private val lens: KonfigLens<SystemPropertiesMap>,
  private val map: KataMap<String, KonfigRoot>,
  private val key: String,
  private val parser: (String, Any?, KProperty<*>) -> Res<Any?>,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> {
  override fun provideDelegate(
    thisRef: Any?,
    property: KProperty<*>
  ): ReadOnlyProperty<Any?, Any?> {
    // One logic instance is built per delegated property, and both branches below read through it.
    val logic = SystemPropertyLogic(lens, map, key, parser)

    // Properties marked EvaluateAlways rerun the logic on every read, and nothing is cached.
    return if (property.hasAnnotation<EvaluateAlways>()) {
      logic
    } else {
      // use lazy to only compute the first time
      PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> { _, p ->
        val supplier = lazy { logic.getValue(thisRef, p) }
        // The synchronized lazy runs the logic at most once per property, even across threads. If
        // it throws, nothing is cached and the next read tries again.
        object : ReadOnlyProperty<Any?, Any?> {
          override fun getValue(thisRef: Any?, property: KProperty<*>) = supplier.value
        }
      }.provideDelegate(thisRef, property)
    }
  }
}
