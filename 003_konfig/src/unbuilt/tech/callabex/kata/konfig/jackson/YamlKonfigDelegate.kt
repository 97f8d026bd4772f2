/*
 * Supplies a delegate that builds a nested object from the yaml found under the property's name.
 * On each read it gets the current yaml foci from a Konfig over the receiver map through
 * YamlProps.lens, then follows a JsonPath named after the property from every focus. The matches,
 * with the history extended by that path, are written back through the lens into a new Konfig,
 * which is handed to konstructor. The constructed object therefore resolves its own delegated
 * properties relative to that inner position. Failures gain context and are thrown as
 * KonfigException naming the owning class and property.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.catch
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

class YamlKonfigDelegate(
    private val receiver: KataMap<String, KonfigRoot>,
    private val konstructor: (Konfig) -> Any?,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> {

    /**
     * Runs once per delegated property, so the path is fixed by the property name.
     */
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Any?> {
        val yamlProps = YamlProps
        val receiverMap = this@YamlKonfigDelegate.receiver
        val pathName = property.name
        val konstructorFn = this@YamlKonfigDelegate.konstructor

        return object : ReadOnlyProperty<Any?, Any?> {

            /**
             * This path is in this scope.  The JsonDir[] is from the calling object and we compose a lens to actually
             * get the object from there.  This is all for handling embedded possibility for objects calling konstructor
             * with it's own Konfig, thus calling getValue on that object property.  The root will not by "pointing" to
             * the root, but the new inner context with the konstructor call.
             */
            private val path = JsonPath(pathName)
            /**
             * catch turns an exception from konstructor into an Err with a message; the owner and
             * property arguments are ignored.
             */
            private val parser: (Konfig, Any?, KProperty<*>) -> Res<Any?> = { src, _, _ ->
                res {
                    catch { konstructorFn(src) }.value {
                        "Error calling konstructor for type ${Any::class.java}"
                    }
                }
            }

            override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
                val outcome = res {
                    // A fresh Konfig is built from receiverMap on every read; nothing is cached.
                    val source: YamlFoci = yamlProps.lens.get(Konfig(receiverMap)).value()
                    res {
                        // Foci where the path does not resolve are dropped, so two foci with only
                        // one holding the key give one node.
                        val nextFoci: List<JsonNode> = source.foci.mapNotNull {
                            path(it)
                        }
                        // With no match at all the read fails, showing the history of dirs walked
                        // so far.
                        if (nextFoci.isEmpty()) err(
                            "Error parsing yaml into ${Any::class.qualifiedName} " +
                                "cannot go any further in any foci.  history=${
                                    source.history.joinToString(transform = JsonDirPprint)
                                }"
                        )
                        // The path's dirs are added to the history so errors from inner reads show
                        // the full route.
                        val nextHistory = source.history.consAll(path.dirs)
                        // lens.set returns a function that, applied to the original Konfig, yields
                        // one whose foci are the matched nodes.
                        val nextKonfig = source.copy(nextHistory, nextFoci)
                            .let { yamlProps.lens.set(it) }
                            .invoke(Konfig(receiverMap))
                        parser(nextKonfig, thisRef, property).value()
                    }.context {
                        "Error parsing (Konfig) yaml into ${Any::class.qualifiedName} for path: ${
                            path.pprint()
                        }"
                    }.value()
                }
                return when (outcome) {
                    is Ok -> outcome.value
                    is Err -> {
                        // A null owner, or a class with no qualified name, is reported as
                        // "anonymous-type".
                        val className =
                            thisRef?.let { it::class.qualifiedName ?: "anonymous-type" } ?: "anonymous-type"
                        throw KonfigException(
                            outcome.context("Attempting to set value for $className.${property.name}")
                        )
                    }
                }
            }
        }

    }
}
