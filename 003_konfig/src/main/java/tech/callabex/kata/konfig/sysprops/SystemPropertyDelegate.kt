/*
 * Resolves one system property on each read. It fetches the system-properties map through the lens
 * and parses the raw value, possibly null, with the given parser. Any failure is thrown as a
 * KonfigException with layered context.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * Reads the system property [key] and parses it with the [parser]; a failure is thrown as a
 * [KonfigException].
 *
 * This is a read-only delegate.
 */
public class SystemPropertyDelegate<V>(
  private val lens: KonfigLens<SystemPropertiesMap>,
  private val konfigMap: KataMap<String, KonfigRoot>,
  private val key: String,
  private val parser: (String?, Any?, KProperty<*>) -> Res<V>,
  private val type: KClass<*>,
): ReadOnlyProperty<Any?, V> {
  override fun getValue(thisRef: Any?, property: KProperty<*>): V {
    val outcome = res {
      val systemProperties: SystemPropertiesMap = lens.get(konfigMap).value()
      // The inner res limits the parsing message to parser failures; a lens failure skips it and
      // goes straight to the outer Err.
      val result: Res<V> = res { this@SystemPropertyDelegate.parser(systemProperties[key], thisRef, property).value() }
      result.context {
        "Error parsing environment variable into ${type.qualifiedName} for key: $key"
      }.value()
    }
    // The message names the owning class, or anonymous-type when thisRef is null, plus the
    // property name.
    return when (outcome) {
      is Ok -> outcome.value
      is Err -> throw KonfigException(outcome.context("Attempting to set value for ${
        thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
      }.${property.name}"))
    }
  }
}
