package tech.callabex.kata.konfig.jackson

import kotlin.reflect.KProperty
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ok
import tech.callabex.kata.result.res

class NullableParser(private val parser: (Any) -> Res<*>): (Any?, Any?, KProperty<*>) -> Res<*> {

  override fun invoke(src: Any?, thisRef: Any?, property: KProperty<*>):Res<*> =
    res {
      when {
        // Null input is accepted only for nullable property types; the wrapped parser never
        // receives null.
        src == null -> when {
          property.returnType.isMarkedNullable -> value(Res.ok(null))
          else -> err("cannot parse null into ${Any::class.qualifiedName}")
        }
        else -> value(parser(src))
      }
    }
}
