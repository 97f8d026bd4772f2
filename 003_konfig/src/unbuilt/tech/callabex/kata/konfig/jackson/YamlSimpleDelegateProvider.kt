/*
 * Turns each property delegated to it into a YamlSimpleDelegate that reads the shared map through
 * YamlProps.lens.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Res

class YamlSimpleDelegateProvider<out V>(private val map: KataMap<String, KonfigRoot>, private val parser: (JsonNode?) -> Res<*>):
  PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {

  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): YamlSimpleDelegate<Any?, V> {
    // Only the property name forms the path, so the YAML key must match it exactly.
    val path = JsonPath(property.name)
    // Named arguments guard the constructor order, where path comes before parser; the parser
    // receives only the node, never thisRef or the property.
    return YamlSimpleDelegate(lens = YamlProps.lens, path = path, map = map, parser = parser)
  }
}
