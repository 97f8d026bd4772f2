package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * Reads a property by following [path] from every yaml focus found through [YamlProps.lens] and parsing the
 * first match with [parser].
 */
class JsonNodeParserDelegate<V>(
    private val opticName: String,
    private val source: KataMap<String, KonfigRoot>,
    parser: JsonNode.(Any, KProperty<*>) -> Res<V>,
    private val path: JsonPath
) : ReadOnlyProperty<Any?, V> {

    // A nullable property with no match hands the parser null, which a parser made with nullable() accepts.
    @Suppress("UNCHECKED_CAST")
    private val parser = parser as (JsonNode?, Any?, KProperty<*>) -> Res<V>

    /**
     * Each read looks the value up again through the lens. Nothing is cached.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val outcome = res {
            val source: YamlFoci = YamlProps.lens[this@JsonNodeParserDelegate.source].value()
            res {
                // Foci where the path cannot be followed are dropped, not treated as failures.
                val nextFoci: List<JsonNode> = source.foci.mapNotNull {
                    path(it)
                }
                // For a nullable property, no match reaches the parser as null, so the parser
                // decides whether absence is acceptable.
                if (property.returnType.isMarkedNullable) {
                    // Only the first matching focus is parsed, so earlier foci take precedence
                    // over later ones.
                    parser(nextFoci.firstOrNull(), thisRef, property).value()
                } else {
                    // A non-nullable property with no match is an error that includes the focus
                    // history.
                    if (nextFoci.isEmpty()) err(
                        "Error parsing (JsonNode) yaml into ${Any::class.qualifiedName} " +
                            "cannot go any further in any foci.  history=${
                                source.history.joinToString(transform = JsonDirPprint)
                            }"
                    )
                    parser(nextFoci.firstOrNull(), thisRef, property).value()
                }
            }.context {
                "Error parsing $opticName into ${Any::class.qualifiedName} for path: ${path.pprint()}"
            }.value()
        }
        return when (outcome) {
            is Ok -> outcome.value
            is Err -> {
                // qualifiedName is null for anonymous and local classes, and thisRef is null for
                // top-level delegates. Both cases get the same placeholder.
                val className = thisRef?.let { it::class.qualifiedName ?: "anonymous-type" } ?: "anonymous-type"
                throw KonfigException(outcome.context("Attempting to set value for $className.${property.name}"))
            }
        }
    }
}
