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
 * @param path will be built and executed against [YamlFoci] in order to resolve a [JsonNode] cursor.
 * @param parser to generate a value from the [JsonNode] cursor, of type [V].
 */
class YamlPropsDelegate5<T, V>(
    private val lens: KonfigLens<YamlFoci>,
    private val konfig: KataMap<String, KonfigRoot>,
    private val path: List<JsonDir>,
    private val parser: (JsonNode?) -> Res<V>,
) : ReadOnlyProperty<Any?, V> {
    /**
     * The parser receives only the node; thisRef and property are used only for the nullability
     * check and the error message.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val outcome = Res.res {
            val root = (lens.get(Konfig(konfig))).value as YamlFoci
            val res: Res<V> = Res.res {
                // Foci where the path resolves to null are dropped; the first remaining focus, in
                // foci order, is the one parsed.
                val nextFoci = root.foci.mapNotNull { focus -> JsonPath(path)(focus) }
                // nullable properties may be parsed from a missing node
                val value = when {
                    // For a nullable property the parser runs even when nothing matched, and it
                    // receives null.
                    property.returnType.isMarkedNullable -> {
                        parser(nextFoci.firstOrNull()).value
                    }
                    // Non-null types need a match, so firstOrNull is never null here.
                    nextFoci.isNotEmpty() -> {
                        parser(nextFoci.firstOrNull()).value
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
                // A null thisRef, or a class with no qualified name, is reported as
                // anonymous-type.
                val errMsg = "Attempting to set value for ${thisRef?.let { it::class.qualifiedName }
                    ?: "anonymous-type"}${"." + property.name}"
                throw KonfigException(outcome.context(errMsg))
            }
        }
    }
}
