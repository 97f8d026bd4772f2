/*
 * Creates a YamlDelegate for each delegated property, giving each one the provider's map and
 * parser.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Res

class YamlDelegateProvider<out V>(
  private val map: KataMap<String, KonfigRoot>,
  private val parser: (JsonNode?, Any?, KProperty<*>) -> Res<*>,
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {

  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): YamlDelegate<Any?, V> {
    // The path comes only from the property name, so the YAML key is found by that name; thisRef
    // plays no part.
    val path = JsonPath(property.name)
    return YamlDelegate(YamlProps.lens, map, parser, path)
  }
}
