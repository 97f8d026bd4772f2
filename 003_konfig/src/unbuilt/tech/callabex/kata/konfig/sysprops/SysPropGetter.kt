/*
 * Reads one key through the lens and turns its raw, possibly null, string into a typed value with
 * the supplied parser. The nested Res.res blocks collect a lens or parse failure into one outcome,
 * and the inner block adds a parsing context. On Err, getValue throws KonfigException naming the
 * owner and the property, so failures show up when the property is read.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

internal class SysPropGetter<T, V>(
    private val lens: KonfigLens<SystemPropertiesMap>,
    private val map: KataMap<String, KonfigRoot>,
    private val key: String,
    private val parser: (String?,Any?, KProperty<*>) -> Res<V>
) : ReadOnlyProperty<T, V> {

  override fun getValue(thisRef: T, property: KProperty<*>): V {
    val outcome = Res.res {
      val root = lens.get(this@SysPropGetter.map).value()

      Res.res { parser(root[key], thisRef, property).value() }
        .context { "Error parsing environment variable into ${Any::class.qualifiedName} for key: $key" }
        .value()
    }
    return when (outcome) {
      is Ok -> outcome.value
      is Err -> {
        // Properties declared outside a class have a null thisRef, so the message falls back to
        // anonymous-type.
        val className = thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
        throw KonfigException(context(outcome, "Attempting to set value for $className.${property.name}"))
      }
    }
  }
}
