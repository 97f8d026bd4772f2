/*
 * Creates one read-only delegate for each declared property, backed by the yaml roots in map.
 * provideDelegate derives a path from the property name and picks a parser from the property's
 * declared class. It wraps that parser with nullable() and contextualParser(), then passes it with
 * YamlProps.lens and map to YamlPropertyDelegate. Values are looked up through the lens on each
 * later read.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.UByte
import kotlin.UInt
import kotlin.ULong
import kotlin.UShort
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.result.Res

/**
 * The same map is passed unchanged to every delegate this provider creates.
 */
internal class YamlPropertyProvider(
  private val map: KataMap<String, KonfigRoot>
): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Any?>> {
  override fun provideDelegate(
    thisRef: Any?,
    property: KProperty<*>
  ): ReadOnlyProperty<Any?, Any?> {
    // The yaml key must equal the Kotlin property name exactly.
    val path = JsonPath(property.name)
    // The parser is picked once per property here, while parsing runs on each read.
    val parser: (JsonNode?, Any?, KProperty<*>) -> Res<Any?> = when(property.returnType.classifier) {
      // Matching uses the classifier alone, so String and String? both select stringOrNull, and
      // the delegate checks nullability separately.
      JsonNode::class -> JsonNodeParsers.identity
      String::class -> JsonNodeParsers.stringOrNull
      Byte::class -> JsonNodeParsers.byteOrNull
      UByte::class -> JsonNodeParsers.uByteOrNull
      Short::class -> JsonNodeParsers.shortOrNull
      UShort::class -> JsonNodeParsers.uShortOrNull
      Int::class -> JsonNodeParsers.intOrNull
      UInt::class -> JsonNodeParsers.uIntOrNull
      Long::class -> JsonNodeParsers.longOrNull
      ULong::class -> JsonNodeParsers.uLongOrNull
      Float::class -> JsonNodeParsers.floatOrNull
      Double::class -> JsonNodeParsers.doubleOrNull
      Boolean::class -> JsonNodeParsers.booleanOrNull
      Char::class -> JsonNodeParsers.charOrNull
      BigInteger::class -> JsonNodeParsers.bigIntegerOrNull
      // Any class not listed here uses whatever parser Any::class.parserFor() returns.
      BigDecimal::class -> JsonNodeParsers.bigDecimalOrNull
      else -> Any::class.parserFor()
    }.nullable().contextualParser()
    // Yaml errors surface as KonfigException on read, not when the property is declared.
    return YamlPropertyDelegate(
      lens = YamlProps.lens,
      map = map,
      parser = parser,
      path = path
    )
  }
}
