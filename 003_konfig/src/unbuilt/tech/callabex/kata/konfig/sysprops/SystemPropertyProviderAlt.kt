/*
 * Builds a read-only property delegate that reads key from the system-properties map that lens
 * takes out of map. It passes the raw value, which may be null, to parser and returns the result.
 * A failure in either step gets context and is thrown as KonfigException. Unless the property has
 * EvaluateAlways, the first result is cached and reused.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.full.hasAnnotation

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

class SystemPropertyProviderAlt(
  private val lens: KonfigLens<SystemPropertiesMap>,
  private val map: KataMap<String, KonfigRoot>,
  private val key: String,
  private val parser: (String?, Any?, KProperty<*>) -> Res<Any?>
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> {
  override fun provideDelegate(
    thisRef: Any?,
    property: KProperty<*>
  ): ReadOnlyProperty<Any?, Any?> {
    // Each read repeats the lens lookup and the parse. The inner res adds parsing context before
    // the outer res passes the error on.
    val propertyReceiver = ReadOnlyProperty<Any?, Any?> { thisRef, property ->
      val outcome = res {
        val systemMap = lens.get(map).value()
        res {
          parser(systemMap[key], thisRef, property).value()
        }.context {
          "Error parsing environment variable into ${Any::class.qualifiedName} for key: $key"
        }.value()
      }
      when (outcome) {
        is Ok -> outcome.value
        is Err -> {
          // A null receiver gets a placeholder class name in the message.
          val className = thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
          throw KonfigException(outcome.context("Attempting to set value for $className.${property.name}"))
        }
      }
    }

    return if (property.hasAnnotation<EvaluateAlways>()) {
      propertyReceiver
    } else {
      // use lazy to only compute the first time
      PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> { _, p ->
        val supplier = lazy { propertyReceiver.getValue(thisRef, p) }
        object : ReadOnlyProperty<Any?, Any?> {
          override fun getValue(thisRef: Any?, property: KProperty<*>) = supplier.value
        }
      }.provideDelegate(thisRef, property)
    }
  }
}
