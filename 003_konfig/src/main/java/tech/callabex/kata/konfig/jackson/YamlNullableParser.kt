package tech.callabex.kata.konfig.jackson

import kotlin.reflect.KProperty

import tech.callabex.kata.result.Res
import tech.callabex.kata.result.res

class YamlNullableParser<T : Any, V>(
  private val parse: (Any?) -> Res<V?>
) : (Any?, T?, KProperty<*>) -> Res<V?> {
  override fun invoke(src: Any?, thisRef: T?, property: KProperty<*>): Res<V?> {
    return res {
      // A null source yields null only for nullable properties. Any non-null source always goes to
      // parse.
      when (src) {
        null -> {
          if (property.returnType.isMarkedNullable)  {
            // if this entire object is null - allow setting null
            null
          } else {
            err("cannot parse null into ${Any::class.qualifiedName}")
          }
        }
        else -> {
          value(parse(src))
        }
      }
    }
  }
}
