/*
 * Resolves a delegated property by applying a JsonPath to each yaml focus in a Konfig and handing
 * the first matching node to a parser. The lens pulls the YamlFoci out of the Konfig, the path
 * maps each focus to a node or null, and the parser turns that node into the value. Failures gain
 * path context and are rethrown as KonfigException naming the owning class and property.
 */
package tech.callabex.kata.konfig.jackson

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

class YamlPropsPath<T, V>(
    private val lens: KonfigLens<YamlFoci>,
    private val map: Konfig,
    private val parser: (src: Any?, thisRef: T, property: KProperty<*>) -> Res<*>,
    private val path: JsonPath
) : ReadOnlyProperty<T, V> {

  @Suppress("UNCHECKED_CAST")
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    val res = res {
      val yamlProps = value(lens.get(map)) as YamlFoci
      yamlProps
          .let { props ->
            value(
                res {
                  // Foci where the path finds nothing are dropped, so three foci with one match
                  // leave a single element.
                  val nextFoci = props.foci.mapNotNull { focus -> path(focus) }
                  // a nullable property may have no matching node at all
                  if (property.returnType.isMarkedNullable) {
                    value(parser(nextFoci.firstOrNull(), thisRef, property))
                  } else {
                    // For a non-null property an empty result is reported along with the history
                    // of segments walked so far.
                    if (nextFoci.isEmpty()) {
                      val history =
                          props.history.joinToString { segment -> segment.toString() }
                      err(
                          "Error parsing (JsonNode) yaml into ${Any::class.qualifiedName} cannot go any further in any foci.  history=" +
                              history)
                    }
                    value(parser(nextFoci.firstOrNull(), thisRef, property))
                  }
                }
                  .context {
                    "Error parsing yaml into ${Any::class.qualifiedName} for path: ${path.pprint()}"
                  })
          }
    }
    val out =
        when (res) {
          is Ok -> res.value
          is Err -> {
            // A null thisRef, or a local or anonymous class with no qualified name, falls back to
            // anonymous-type.
            val className = thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
            throw KonfigException(
                res.context("Attempting to set value for $className.${property.name}"))
          }
        }
    return out as V
  }
}
