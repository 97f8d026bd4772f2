/*
 * Follows the same flow as YamlDelegate, except that the parser sees only the reached node and not
 * the receiver or property. Each read fetches foci through the lens, steps the path and parses the
 * first node reached. On failure it throws KonfigException with context naming the property.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

class YamlSimpleDelegate<T, out V>(
  private val lens: KonfigLens<YamlFoci>,
  private val map: KataMap<String, KonfigRoot>,
  private val path: JsonPath,
  private val parser: (JsonNode?) -> Res<*>,
): ReadOnlyProperty<T, V> {

  // Follows the path from every focus and parses the first node that was reached.
  private fun resolvePath(yamlfoci: YamlFoci, property: KProperty<*>): Res<*> =
    res {
      // Foci that cannot be reached vanish here; an empty result means the path failed from every
      // focus.
      val nextFoci = yamlfoci.foci.mapNotNull { path(it) }
      when {
        // Nullable properties pass null to the parser when no node was reached, rather than
        // failing.
        property.returnType.isMarkedNullable -> value(parser(nextFoci.firstOrNull()))
        nextFoci.isNotEmpty() -> value(parser(nextFoci.first()))
        else -> {
          err("Error parsing (JsonNode) yaml into ${Any::class.qualifiedName} cannot go any further in any foci.  history=${yamlfoci.history.joinToString { it.describe() }}")
        }
      }
    }.context { "Error parsing yaml into ${Any::class.qualifiedName} for path: ${path.pprint()}" }

  /**
   * The lens lookup runs again on every access; no value is kept between reads.
   */
  @Suppress("UNCHECKED_CAST")
  override fun getValue(thisRef: T, property: KProperty<*>): V =
    when (val outcome = res {
      val yamlfoci = value(lens.get(map)) as YamlFoci
      value(resolvePath(yamlfoci, property))
    }) {
      is Ok -> outcome.value as V
      is Err -> {
        // A null receiver is reported as anonymous-type.
        val className = thisRef?.let { thisRef::class.qualifiedName } ?: "anonymous-type"
        throw KonfigException(outcome.context("Attempting to set value for $className.${property.name}"))
      }
    }
}
