/*
 * Backs a read-only property with a value read from YAML in the shared map. Each read fetches the
 * current foci through the lens, steps the path from them, and passes the first reached node, plus
 * the receiver and property, to the parser. Failures gain context at each level and surface as a
 * KonfigException naming the owner and property.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

class YamlDelegate<T, out V>(
  private val lens: KonfigLens<YamlFoci>,
  private val map: KataMap<String, KonfigRoot>,
  private val parser: (JsonNode?, Any?, KProperty<*>) -> Res<*>,
  private val path: JsonPath,
): ReadOnlyProperty<T, V> {

  // Follows the path from every focus and parses the first node that was reached.
  private fun resolvePath(yamlfoci: YamlFoci, thisRef: T, property: KProperty<*>): Res<*> =
    res {
      // Foci from which the path cannot continue are dropped, so this list may be empty.
      val nextFoci = yamlfoci.foci.mapNotNull { path(it) }
      when {
        // A nullable property accepts a missing node: the parser receives null instead of an error
        // being raised.
        property.returnType.isMarkedNullable -> value(parser(nextFoci.firstOrNull(), thisRef, property))
        nextFoci.isNotEmpty() -> value(parser(nextFoci.first(), thisRef, property))
        else -> {
          err("Error parsing (JsonNode) yaml into ${Any::class.qualifiedName} cannot go any further in any foci.  history=${yamlfoci.history.joinToString { it.describe() }}")
        }
      }
    }.context { "Error parsing yaml into ${Any::class.qualifiedName} for path: ${path.pprint()}" }

  /**
   * Nothing is cached, so every property read repeats the lens lookup and the parse.
   */
  @Suppress("UNCHECKED_CAST")
  override fun getValue(thisRef: T, property: KProperty<*>): V =
    when (val outcome = res {
      val yamlfoci = value(lens.get(map)) as YamlFoci
      value(resolvePath(yamlfoci, thisRef, property))
    }) {
      is Ok -> outcome.value as V
      is Err -> {
        // A null receiver is reported as anonymous-type.
        val className = thisRef?.let { thisRef::class.qualifiedName } ?: "anonymous-type"
        throw KonfigException(outcome.context("Attempting to set value for $className.${property.name}"))
      }
    }
}
