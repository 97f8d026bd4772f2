/*
 * Builds a read-only property delegate that, on each read, resolves a source from a map of config
 * roots through a lens and passes it to a retriever. Any failure in either step is thrown as a
 * KonfigException naming the owning class and property.
 */
package tech.callabex.kata.konfig

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

inline fun <SRC, LENS : KonfigLens<out SRC>, V> KataMap<String, out KonfigRoot>.konfigProperty(
  lens: LENS,
  crossinline valueRetriever: (src: SRC, ref: Any?, property: KProperty<*>) -> Res<out V>
): ReadOnlyProperty<Any?, V> =
  object : ReadOnlyProperty<Any?, V> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): V {
      // Resolve the source through the lens, then let the retriever produce the value
      val outcome = res {
        val source = value(lens[this@konfigProperty])
        value(valueRetriever(source, thisRef, property))
      }
      return when (outcome) {
        is Ok -> outcome.value
        is Err -> {
          // A null thisRef, as with top-level delegates, or a class without a qualified name, such
          // as an anonymous object, is reported as anonymous-type.
          val className =
            if (thisRef == null) "anonymous-type"
            else thisRef::class.qualifiedName ?: "anonymous-type"
          throw KonfigException(
            outcome.context("Attempting to set value for $className.${property.name}")
          )
        }
      }
    }
  }
