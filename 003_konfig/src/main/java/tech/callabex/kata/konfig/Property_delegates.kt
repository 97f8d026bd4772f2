/*
 * Builds delegate providers that compute a property value by running providerFn inside res,
 * returning the value on Ok and throwing KataKonfException with the owner and property name on
 * Err. Annotations are read once per declaration: without EvaluateAlways the value is computed on
 * first read and cached, otherwise it is recomputed on every read. The two overloads differ only
 * in whether the value may be null.
 */
package tech.callabex.kata.konfig

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.konfig.annotations.EvaluateAlways

import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * Either [Ok] or throws [KataKonfException]
 */
internal fun <V : Any> propertyDelegateParser(providerFn: ResDsl.(Any?, KProperty<*>) -> V): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
  return PropertyDelegateProvider { thisRef, property ->
    fun logic(): V {
      val outcome: Res<V> = res { providerFn(thisRef, property) }
      return when (outcome) {
        is Err -> {
          // Falls back when there is no receiver, as for top-level properties, or when the class
          // has no qualified name, such as an anonymous object.
          val owner = thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
          throw KataKonfException(
            outcome.context("Attempting to set value for $owner.${property.name}")
          )
        }

        is Ok -> outcome.value
      }
    }

    val evaluateAlways = property.annotations.firstOrNull { it is EvaluateAlways }
    when (evaluateAlways) {
      null -> {
        // Kotlin's lazy is synchronized by default and caches nothing when logic throws, so a
        // failed read is retried on the next access.
        val lz = lazy { logic() }
        ReadOnlyProperty<Any?, V> { _, _ ->
          lz.value
        }
      }

      else -> ReadOnlyProperty<Any?, V> { _, _ ->
        logic()
      }
    }
  }
}

/**
 * Either [Ok] or throws [KataKonfException]
 */
@JvmName("propertyDelegateParser1")
internal fun <V> propertyDelegateParser(providerFn: ResDsl.(Any?, KProperty<*>) -> V?): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V?>> {
  // Same as the overload above, except an Ok null is returned and cached; the JvmName keeps the
  // two overloads from clashing on the JVM after erasure.
  return PropertyDelegateProvider { thisRef, property ->
    fun logic(): V? {
      val outcome: Res<V?> = res { providerFn(thisRef, property) }
      return when (outcome) {
        is Err -> {
          val owner = thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"
          throw KataKonfException(
            outcome.context("Attempting to set value for $owner.${property.name}")
          )
        }

        is Ok -> outcome.value
      }
    }

    val evaluateAlways = property.annotations.firstOrNull { it is EvaluateAlways }
    when (evaluateAlways) {
      null -> {
        val lz = lazy { logic() }
        ReadOnlyProperty<Any?, V?> { _, _ ->
          lz.value
        }
      }

      else -> ReadOnlyProperty<Any?, V?> { _, _ ->
        logic()
      }
    }
  }
}
