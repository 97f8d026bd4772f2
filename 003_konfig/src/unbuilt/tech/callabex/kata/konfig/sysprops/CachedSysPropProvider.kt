/*
 * Decides, for each delegated property, how one system property under a fixed key is read: either
 * parsed again on every access or parsed once and cached. Both paths build the same SysPropReader
 * from the lens, map, key and parser, and caching only wraps that reader in SysPropWrapper.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.result.Res

internal class CachedSysPropProvider(
  private val lens: KonfigLens<SystemPropertiesMap>,
  private val map: KataMap<String, KonfigRoot>,
  private val key: String,
  private val parser: (String?, Any?, KProperty<*>) -> Res<Any>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Any?> {
    // The lookup uses the constructor's key rather than property.name, so several properties can
    // share one system property.
    val logic: ReadOnlyProperty<Any?, Any?> = SysPropReader(lens, map, key, parser)

    // @EvaluateAlways properties are read on each access, all others are evaluated once and cached
    return if (property.annotations.firstOrNull { it is EvaluateAlways } != null) {
      logic
    } else {
      // The same thisRef and property are passed on, so the cached value is bound to this property
      // alone.
      SysPropWrapper(logic).provideDelegate(thisRef, property)
    }
  }
}
