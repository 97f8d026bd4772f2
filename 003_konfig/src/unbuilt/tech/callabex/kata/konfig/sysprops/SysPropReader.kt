/*
 * Reads one entry from a SystemPropertiesMap that a lens pulls out of the config map, then parses
 * it and returns the value or throws. A parsing failure gets context naming the key, and any
 * failed outcome gets the owner type and property name before it is raised as KonfigException.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res

internal class SysPropReader<in T, out V>(
  private val lens: KonfigLens<SystemPropertiesMap>,
  private val map: KataMap<String, KonfigRoot>,
  private val key: String,
  private val parser: (String?, Any?, KProperty<*>) -> Res<V>
) : ReadOnlyProperty<T, V> {
  override operator fun getValue(thisRef: T, property: KProperty<*>): V =
    when (val outcome = Res {
      // The lens lookup runs again on every call, so each read sees the map's current contents.
      val envVars = lens.get(map).value() as SystemPropertiesMap

      // A missing key passes null to the parser, which decides whether that is an error.
      when (val res = Res { parser(envVars[key], thisRef, property).value() }) {
        is Ok -> res
        is Err -> res.context("Error parsing environment variable into ${Any::class.qualifiedName} for key: $key")
      }.value()
    }) {
      is Ok -> outcome.value
      is Err -> {
        // A null thisRef, as with top-level delegated properties, is reported as anonymous-type.
        val thisTypeName = thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
        throw KonfigException(outcome.context("Attempting to set value for $thisTypeName.${property.name}"))
      }
    }
}
