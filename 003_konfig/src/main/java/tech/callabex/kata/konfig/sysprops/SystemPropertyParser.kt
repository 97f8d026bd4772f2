/*
 * A fallback parser for one target class: it never decodes anything, and every call returns an
 * error that names that class and points to a custom decoder.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.reflect.KClass
import kotlin.reflect.KProperty

import tech.callabex.kata.result.Res
import tech.callabex.kata.result.res

class SystemPropertyParser(private val klass: KClass<*>) : (String, Any?, KProperty<*>) -> Res<Any?> {
  override fun invoke(src: String, thisRef: Any?, property: KProperty<*>): Res<Any?> = res {
    err("cannot decode String into type: ${klass.qualifiedName}.  Consider using a custom KonfigDecoder")
  }
}
