package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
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

/**
 * Resolves [path] against the [YamlFoci] read through [lens] and parses the first matching [JsonNode] with [parser].
 *
 * @param lens used to extract [YamlFoci] from [konfig].
 * @param konfig to derive a value from based on [lens] and [path].
 * @param parser to generate a value from the [JsonNode] cursor, of type [V].
 * @param path will be built and executed against [YamlFoci] in order to resolve a [JsonNode] cursor.
 */
class YamlPropsDelegate3<T, V>(
    private val lens: KonfigLens<YamlFoci>,
    private val konfig: KataMap<String, KonfigRoot>,
    private val parser: (JsonNode?, Any?, KProperty<*>) -> Res<V>,
    private val path: List<JsonDir>,
) : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val outcome = Res.res {
            val root = (lens.get(Konfig(konfig))).value as YamlFoci
            val res: Res<V> = Res.res {
                // Applies the path to every focus and drops those where it resolves to null,
                // keeping the foci order, so the first focus that resolves wins.
                val nextFoci = root.foci.mapNotNull { focus -> JsonPath(path)(focus) }
                // nullable properties may be parsed from a missing node
                val value = when {
                    // Nullable properties always reach the parser, with a null node when no focus
                    // matched; the parser decides whether that is acceptable.
                    property.returnType.isMarkedNullable -> {
                        parser(nextFoci.firstOrNull(), thisRef, property).value
                    }
                    // Only reached for non-null types with at least one match, so the node passed
                    // here is never null.
                    nextFoci.isNotEmpty() -> {
                        parser(nextFoci.firstOrNull(), thisRef, property).value
                    }
                    else -> err(
                        "Error parsing (JsonNode) yaml into ${Any::class.qualifiedName} " +
                            "cannot go any further in any foci.  history=${
                                root.history.joinToString(
                                    transform = { it.toString() })
                            }"
                    )
                }
                value
            }.context {
                "Error parsing yaml into ${Any::class.qualifiedName} " +
                    "for path: ${JsonPath(path).pprint()}"
            }
            res.value
        }
        return when (outcome) {
            is Ok -> outcome.value
            is Err -> {
                // E.g. thisRef of class a.b.Cfg and property port gives "a.b.Cfg.port"; a null
                // thisRef or a class without a qualified name gives "anonymous-type.port".
                val errMsg = "Attempting to set value for ${thisRef?.let { it::class.qualifiedName }
                    ?: "anonymous-type"}${"." + property.name}"
                throw KonfigException(outcome.context(errMsg))
            }
        }
    }
}
