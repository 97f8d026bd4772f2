/*
 * Adapts a function that builds a value from a Konfig into the three-argument parser shape,
 * ignoring thisRef and property.
 */
package tech.callabex.kata.konfig.jackson

import kotlin.jvm.functions.Function3
import kotlin.reflect.KProperty

import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.res

class YamlProps1<T : Any, V>(
  private val konstructorLambda: (Konfig) -> V?
) : Function3<Any?, T?, KProperty<*>, Res<V?>> {
  override fun invoke(src: Any?, thisRef: T?, property: KProperty<*>): Res<V?> {
    return res {
      // The cast runs before catch, so a non-Konfig src is not covered by that catch.
      val konfig = src as Konfig
      // anything thrown while constructing the value becomes an error result
      value(catch { konstructorLambda(konfig) }) { "Error constructing ${Any::class.qualifiedName} from konfig" }
    }
  }
}
