/*
 * Wraps a parse function so that a null source becomes an Ok null result when the property's
 * declared type is nullable, and an error otherwise, while non-null sources go straight to the
 * wrapped function; the nullable extension adapts a JsonNode parser into a ResDsl lambda through
 * this wrapper.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import kotlin.reflect.KProperty

import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.ok
import tech.callabex.kata.result.res

class NullableParser<T>(
    private val parse: (src: Any) -> Res<*>
) : (Any?, T, KProperty<*>) -> Res<*> {
  override fun invoke(src: Any?, thisRef: T, property: KProperty<*>): Res<*> {
    return res {
      if (src == null) {
        // Nullability comes from the property's declared return type, so a String? property
        // accepts null while a String property gets the error.
        val isNullable = property.returnType.isMarkedNullable
        if (!isNullable) err("cannot parse null into ${Any::class.qualifiedName}")
        value(Res.ok(null))
      } else {
        value(parse(src))
      }
    }
  }
}

/**
 * Lets a JsonNode parser take a missing node through a [NullableParser].
 */
@Suppress("UNCHECKED_CAST")
fun <V> ((JsonNode, Any?, KProperty<*>) -> Res<V>).nullable(): ResDsl.(JsonNode?, Any?, KProperty<*>) -> V? =
  { src, thisRef, property ->
    value(NullableParser<Any?> { this@nullable(it as JsonNode, thisRef, property) }(src, thisRef, property)) as V?
  }
