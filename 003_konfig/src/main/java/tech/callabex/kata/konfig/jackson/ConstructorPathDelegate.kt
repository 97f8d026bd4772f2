package tech.callabex.kata.konfig.jackson

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * Hands the parser a Konfig whose yaml foci point at the nodes under [path], so a konstructor reads
 * relative to this property.
 */
class ConstructorPathDelegate<V>(
    private val opticName: String,
    private val source: KataMap<String, KonfigRoot>,
    private val path: JsonPath,
    private val parser: Konfig.(Any, KProperty<*>) -> Res<V>
) : ReadOnlyProperty<Any, V> {

  override fun getValue(thisRef: Any, property: KProperty<*>): V {
    val res = res {
      val yamlProps = value(YamlProps.lens[source])
      yamlProps
          .let { props ->
            value(
                res {
                  val nextFoci = props.foci.mapNotNull { focus -> path(focus) }
                  // Unlike YamlPropsPath, no match is an error even for a nullable property.
                  if (nextFoci.isEmpty()) {
                    val history =
                        props.history.joinToString { segment -> segment.toString() }
                    err(
                        "Error parsing yaml into ${Any::class.qualifiedName} cannot go any further in any foci.  history=" +
                            history)
                  }
                  // The history is extended with path so errors from nested lookups show the full
                  // route.
                  val nextHistory = props.history.consAll(path.path)
                  // the parser sees a Konfig whose yaml foci point at the nodes under path
                  val nextKonfig =
                      YamlProps.lens.set(props.copy(history = nextHistory, foci = nextFoci))(
                          Konfig(source))
                  // All matching foci are kept in the nested Konfig.
                  value(parser(nextKonfig, thisRef, property))
                }
                    .context {
                      "Error parsing (Konfig) $opticName into ${Any::class.qualifiedName} for path: ${path.pprint()}"
                    })
          }
    }
    return when (res) {
      is Ok -> res.value
      is Err -> {
        // A class with no qualified name, such as a local or anonymous one, is reported as
        // anonymous-type.
        val className = thisRef::class.qualifiedName ?: "anonymous-type"
        throw KonfigException(
            res.context("Attempting to set value for $className.${property.name}"))
      }
    }
  }
}
