package tech.callabex.kata.konfig.jackson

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
 * Resolves [path] against the [YamlFoci] read through [lens], stores the narrowed foci into [receiver] via
 * [YamlProps.lens] and hands the resulting [Konfig] to [parser].
 *
 * @param lens used to extract [YamlFoci] from [konfig].
 * @param konfig to derive a value from based on [lens] and [path].
 * @param path is executed against the foci and appended to the foci history.
 * @param receiver the konfig that receives the narrowed foci.
 * @param parser to generate a value of type [V] from the narrowed [Konfig].
 */
class YamlPropsDelegate4<T, V>(
    private val lens: KonfigLens<YamlFoci>,
    private val konfig: KataMap<String, KonfigRoot>,
    private val path: List<JsonDir>,
    private val receiver: KataMap<String, KonfigRoot>,
    private val parser: (Konfig, Any?, KProperty<*>) -> Res<V>,
) : ReadOnlyProperty<Any?, V> {
    /**
     * Resolves afresh on every read; nothing is cached between calls.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val outcome = Res.res {
            val root = (lens.get(Konfig(konfig))).value as YamlFoci
            val res: Res<V> = Res.res {
                val nextFoci = root.foci.mapNotNull { focus -> JsonPath(path)(focus) }
                // There is no nullable shortcut here: an unmatched path fails even for a nullable
                // property.
                if (nextFoci.isNotEmpty()) {
                    // Records the path segments in the history so that failures further down can
                    // report how the foci were reached.
                    val nextHistory = root.history.consAll(path)
                    // All matched foci are kept, not just the first, and they are set into
                    // receiver rather than konfig before the parser runs.
                    val nextKonfig = YamlProps.lens.set(root.copy(nextHistory, nextFoci))(Konfig(receiver))
                    parser(nextKonfig, thisRef, property).value
                } else {
                    err(
                        "Error parsing yaml into ${Any::class.qualifiedName} " +
                            "cannot go any further in any " +
                            "foci.  history=${root.history.joinToString(
                                transform = { it.toString() })}"
                    )
                }
            }.context {
                "Error parsing (Konfig) yaml into ${Any::class.qualifiedName} for path: " +
                    "${JsonPath(path).pprint()}"
            }
            res.value
        }
        return when (outcome) {
            is Ok -> outcome.value
            is Err -> {
                val errMsg = "Attempting to set value for ${thisRef?.let { it::class.qualifiedName }
                    ?: "anonymous-type"}${"." + property.name}"
                // The failure context nests, with the property name outermost, then the path, then
                // the parser's own error.
                throw KonfigException(outcome.context(errMsg))
            }
        }
    }
}
