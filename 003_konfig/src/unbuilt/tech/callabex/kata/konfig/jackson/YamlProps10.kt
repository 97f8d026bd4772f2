/*
 * Read-only property delegate that, on every read, fetches the current YAML foci through the lens,
 * applies the path to each focus, and hands the first match to an untyped parser. Nothing is
 * cached between reads. Any failure is wrapped with path and property context and thrown as
 * KonfigException.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

class YamlProps10<T : Any, V>(
  private val lens: KonfigLens<YamlFoci>,
  private val konfigProperty: Konfig,
  private val path: JsonPath,
  private val parser: (JsonNode?) -> Res<*>
) : ReadOnlyProperty<T?, V> {
  override fun getValue(thisRef: T?, property: KProperty<*>): V {
    val outcome = res {
      val focus = value(lens.get(konfigProperty)) as YamlFoci
      val outerRes = res {
        // Foci where the path finds nothing are dropped and order is kept, so with foci a, b, c
        // where only b and c match, b is parsed.
        val nextFoci = focus.foci.mapNotNull {
          path(it)
        } // for each focus - Option -> List<Focus>
        // A nullable property passes null to the parser when no focus matches, leaving the null
        // decision to the parser.
        if (property.returnType.isMarkedNullable) {
          value(parser(nextFoci.firstOrNull()))
        } else {
          // A non-nullable property with no match reports the names from the focus history instead
          // of parsing.
          if (nextFoci.isEmpty()) {
            err("Error parsing (JsonNode) yaml into ${Any::class.qualifiedName} cannot go any further in any foci.  history=${focus.history.joinToString { it.name }}")
          }
          value(parser(nextFoci.first()))
        }
      }.context {
        "Error parsing yaml into ${Any::class.qualifiedName} for path: ${path.pprint()}"
      }
      value(outerRes)
    }

    // Err becomes an exception naming the owner's class (or "anonymous-type") and the property. Ok
    // is cast to the erased V, so a parser result of the wrong type only fails where the value is
    // used.
    return when (outcome) {
      is Err -> {
        throw KonfigException(
          outcome.context(
            "Attempting to set value for ${thisRef?.let { it::class.qualifiedName ?: "anonymous-type" } ?: "anonymous-type"}.${property.name}"
          )
        )
      }

      is Ok -> outcome.value as V
    }
  }
}
