/*
 * Builds the delegate for each property it is applied to. It creates a SysPropGetter that reads
 * the entry named after the property, through the SystemProperties lens and the shared map.
 * Properties marked EvaluateAlways get that getter as it is; all others get it wrapped so the
 * value is computed once.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.result.Res

internal class MapSysPropProvider(
    private val map: KataMap<String, KonfigRoot>,
    private val factory: (String?,Any?,KProperty<*>) -> Res<Any?>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> {

  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Any?> {
      val lens = SystemProperties.lens
      // The property name is the lookup key, so renaming a property changes which entry it reads.
      val key = property.name
      val logic = SysPropGetter<Any?, Any?>(lens, this@MapSysPropProvider.map, key, factory)

      // properties marked with EvaluateAlways are read on every access, the rest only once
      return if(property.annotations.find { it is EvaluateAlways } != null) {
        logic
      } else SysPropLazyProvider(logic).provideDelegate(thisRef, property)
  }
}
