/*
 * Resolves a configuration property on each read. The lens looks up the YAML foci in the map. The
 * path is then followed from every focus, and the first node that resolves goes to the parser
 * together with the owner and the property. Errors are collected as Res values with path context
 * and rethrown as a KonfigException that names the owning class and property.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.context
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class YamlPropertyDelegate<T, V>(
  private val lens: KonfigLens<YamlFoci>,
  private val map: KataMap<String, KonfigRoot>,
  private val parser: (JsonNode?, T, KProperty<*>) -> Res<Any?>,
  private val path: JsonPath
): ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    val outcome = ResDsl {
      val yamlConfig: YamlFoci = !lens.get(map)
      val prevFoci: List<JsonNode> = yamlConfig.foci
      // Foci where the path yields null are dropped, and order is kept, so the first surviving
      // focus is the one parsed.
      val nextFoci: List<JsonNode> = prevFoci
        .mapNotNull { path(it) }
      val value = ResDsl {
        if (property.returnType.isMarkedNullable) {
          // For a nullable property an empty nextFoci is not an error, and the parser receives
          // null.
          value(parser(nextFoci.firstOrNull(), thisRef, property))
        } else {
          // a non-nullable property needs at least one focus that still resolves the path
          if (nextFoci.isEmpty()) {
            err("Error parsing (JsonNode) yaml into ${Any::class.qualifiedName} cannot go any further in any foci.  history=${yamlConfig.history.joinToString { (key, _) -> key }}")
          }
          value(parser(nextFoci.firstOrNull(), thisRef, property))
        }
      }
        .context {
          "Error parsing yaml into ${Any::class.qualifiedName} for path: ${path.pprint()}"
        }
      value(value)
    }
    @Suppress("UNCHECKED_CAST")
    return when (outcome) {
      is Ok -> outcome.value as V
      is Err -> {
        // Falls back to the fixed name when thisRef is null or its class has no qualified name, as
        // with anonymous classes.
        val className = (thisRef as? Any)?.let { it::class.qualifiedName } ?: "anonymous-type"
        throw KonfigException(outcome.context("Attempting to set value for $className.${property.name}"))
      }
    }
  }
}
