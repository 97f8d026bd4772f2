/*
 * Serves a property's value by reading YamlFoci out of one Konfig map and narrowing each focus by
 * a fixed JSON path. It then hands the narrowed foci to a parser. The narrowed state is written
 * through YamlProps.lens into a Konfig built from the receiver map, so the parser sees the
 * receiver's entries together with the new position. Failures are gathered as Res errors with
 * added context and become a KonfigException only at the end of getValue.
 */
package tech.callabex.kata.konfig.jackson

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class YamlFociDelegate<T, V>(
    private val lens: KonfigLens<YamlFoci>,
    private val thisKonfigProperty: KataMap<String, KonfigRoot>,
    private val path: List<JsonDir>,
    private val receiver: KataMap<String, KonfigRoot>,
    private val parser: (
        Konfig, thisRef: Any?, property: KProperty<*>
    ) -> Res<V>,
) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    val outcome: Res<V> = res {
      val foci = value(lens.get(Konfig(thisKonfigProperty)))
      val yamlFoci = foci as YamlFoci
      val parsed: Res<V> = res {
        // every focus is narrowed by the path; foci without a node at the path are dropped
        val nextFoci = yamlFoci.foci.mapNotNull { JsonPath(path)(it) }
        // If no focus has a node at the path, the error lists the history so far to show where the
        // walk stopped.
        if (nextFoci.isEmpty()) {
          err("Error parsing yaml into ${Any::class.qualifiedName} " +
              "cannot go any further in any foci.  " +
              "history=${yamlFoci.history.joinToString { it.toString() }}")
        }
        // The history gains the path's steps through consAll, so later errors can report the route
        // taken.
        val nextFoci2 = yamlFoci.history.consAll(path)
        val nextFoci3 = yamlFoci.copy(history = nextFoci2, foci = nextFoci)
        val nextKonfig = YamlProps.lens.set(nextFoci3)(Konfig(receiver))
        value(parser(nextKonfig, thisRef, property))
      }.context {
        "Error parsing (Konfig) yaml into ${Any::class.qualifiedName} " +
            "for path: ${JsonPath(path).pprint()}"
      }
      value(parsed)
    }
    return when (outcome) {
      is Ok -> outcome.value
      is Err -> {
        val thisName = thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
        throw KonfigException(outcome.context("Attempting to set value for $thisName.${property.name}"))
      }
    }
  }
}
