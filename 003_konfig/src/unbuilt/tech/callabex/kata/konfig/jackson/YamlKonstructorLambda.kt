/*
 * Adapts a plain constructor that takes a Konfig into the parser shape the YAML delegates call. It
 * ignores thisRef and property and returns the built object as a Res.
 */
package tech.callabex.kata.konfig.jackson

import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.catch
import tech.callabex.kata.result.res
import kotlin.reflect.KProperty

class YamlKonstructorLambda(
    private val konstructor: (Konfig) -> Any,
) : (Konfig, Any?, KProperty<*>) -> Res<*> {
  override fun invoke(
      src: Konfig,
      thisRef: Any?,
      property: KProperty<*>,
  ): Res<*> = res {
    val konfig = src
    val runRes = catch { konstructor(konfig) }
    // a throwing constructor is reported as an error instead of escaping
    value(runRes) { "Error constructing ${Any::class.qualifiedName}" }
  }
}
