/*
 * Resolves a delegated property from YAML the same way YamlFociDelegate does. It reads YamlFoci
 * through a lens from one Konfig map, narrows every focus by a fixed path and records the path in
 * the history. It then calls the parser on a Konfig built from the receiver map with the narrowed
 * foci set. Errors stay inside Res, with context added at each level, until getValue throws them.
 */
package tech.callabex.kata.konfig.jackson

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class YamlPathDelegate<T, V>(
    private val lens: KonfigLens<YamlFoci>,
    private val thisKonfigProperty: KataMap<String, KonfigRoot>,
    private val path: List<JsonDir>,
    private val receiver: KataMap<String, KonfigRoot>,
    private val parser: (
        konfig: Konfig, thisRef: Any?, property: KProperty<*>
    ) -> Res<V>,
) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    val outcome: Res<V> = res {
      val childKmap = value(lens.get(Konfig(thisKonfigProperty)))
      val yamlFoci = childKmap as YamlFoci
      val parsed: Res<V> = res {
        // every focus is narrowed by the path; foci without a node at the path are dropped
        val nextFoci = yamlFoci.foci.mapNotNull { focus -> JsonPath(path)(focus) }
        if (nextFoci.isEmpty()) {
          err("Error parsing yaml into ${Any::class.qualifiedName} " +
              "cannot go any further in any foci.  " +
              "history=${yamlFoci.history.joinToString { it.toString() }}")
        }
        // Extending the history with the path keeps the walk traceable; the empty-foci error above
        // reports the history as it was before this step.
        val nextHistory = yamlFoci.history.consAll(path)
        val nextYamlFoci = yamlFoci.copy(history = nextHistory, foci = nextFoci)
        val nextKonfig = YamlProps.lens.set(nextYamlFoci)(Konfig(receiver))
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
        // The thrown KonfigException names the owner class and property, falling back to
        // "anonymous-type" when thisRef is null or its class has no qualified name.
        throw KonfigException(outcome.context("Attempting to set value for $thisName.${property.name}"))
      }
    }
  }
}
