/*
 * Decodes a Jackson JsonNode into typed Kotlin values wrapped in Res, with one parser per
 * supported type, all sharing the signature (node, an ignored Any?, an ignored KProperty). Each
 * parser checks the node's kind with takeIf and then either reads the value or falls through to
 * err with a message inside a res block. The parser function picks one of these shared values from
 * the reified class at the call site. The enum function builds a parser that matches the node's
 * text against constant names.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.reflect.KProperty
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.res

@Suppress("LocalVariableName")
object JsonNodeParsers {

    /**
     * Returns the node unchanged, for callers that want the raw tree.
     */
    val identity: (JsonNode, Any?, KProperty<*>) -> Res<JsonNode> = { src, _, _ -> res { src } }

    /**
     * Only textual nodes pass, so a number or boolean node is not turned into its text form.
     */
    val string: (JsonNode, Any?, KProperty<*>) -> Res<String> = { src, _, _ ->
        res { src.takeIf { it.isTextual }?.textValue() ?: err("JsonNode could not be converted to String") }
    }
    /**
     * Each number parser tests the node's own numeric kind rather than its value, so a number held
     * in a wider node kind fails even when it would fit. Long and ULong also take an int node, and a
     * value outside a byte's range, or a negative one for an unsigned type, fails.
     */
    val byte: (JsonNode, Any?, KProperty<*>) -> Res<Byte> = { src, _, _ ->
        res { src.takeIf { it.isInt && it.intValue() in Byte.MIN_VALUE..Byte.MAX_VALUE }?.intValue()?.toByte() ?: err("cannot parse JsonNode into Byte") }
    }
    /**
     * The range is checked on the int before converting, so 255 passes while 256 and -1 fail.
     */
    val uByte: (JsonNode, Any?, KProperty<*>) -> Res<UByte> = { src, _, _ ->
        res { src.takeIf { it.isInt && it.intValue() in 0..UByte.MAX_VALUE.toInt() }?.intValue()?.toUByte() ?: err("cannot parse JsonNode into UByte") }
    }
    val short: (JsonNode, Any?, KProperty<*>) -> Res<Short> = { src, _, _ ->
        res { src.takeIf { it.isShort }?.shortValue() ?: err("cannot parse JsonNode into Short") }
    }
    val int: (JsonNode, Any?, KProperty<*>) -> Res<Int> = { src, _, _ ->
        res { src.takeIf { it.isInt }?.intValue() ?: err("cannot parse JsonNode into Int") }
    }
    /**
     * An int node is widened through longValue, so an IntNode holding 5 gives 5L.
     */
    val long: (JsonNode, Any?, KProperty<*>) -> Res<Long> = { src, _, _ ->
        res { src.takeIf { it.isInt || it.isLong }?.longValue() ?: err("cannot parse JsonNode into Long") }
    }
    val float: (JsonNode, Any?, KProperty<*>) -> Res<Float> = { src, _, _ ->
        res { src.takeIf { it.isFloat }?.floatValue() ?: err("cannot parse JsonNode into Float") }
    }
    val double: (JsonNode, Any?, KProperty<*>) -> Res<Double> = { src, _, _ ->
        res { src.takeIf { it.isDouble }?.doubleValue() ?: err("cannot parse JsonNode into Double") }
    }
    val boolean: (JsonNode, Any?, KProperty<*>) -> Res<Boolean> = { src, _, _ ->
        res { src.takeIf { it.isBoolean }?.booleanValue() ?: err("cannot parse JsonNode into Boolean") }
    }
    val uShort: (JsonNode, Any?, KProperty<*>) -> Res<UShort> = { src, _, _ ->
        res { src.takeIf { it.isShort }?.shortValue()?.toUShort() ?: err("cannot parse JsonNode into UShort") }
    }
    val uInt: (JsonNode, Any?, KProperty<*>) -> Res<UInt> = { src, _, _ ->
        res { src.takeIf { it.isInt && it.intValue() >= 0 }?.intValue()?.toUInt() ?: err("cannot parse JsonNode into UInt") }
    }
    /**
     * The sign test reads longValue, which covers both int and long nodes, so -1 in either kind
     * fails before toULong.
     */
    val uLong: (JsonNode, Any?, KProperty<*>) -> Res<ULong> = { src, _, _ ->
        res { src.takeIf { (it.isInt || it.isLong) && it.longValue() >= 0 }?.longValue()?.toULong() ?: err("cannot parse JsonNode into ULong") }
    }
    val char: (JsonNode, Any?, KProperty<*>) -> Res<Char> = { src, _, _ ->
        res {
            // Only the first character is kept, so "abc" gives 'a'.
            src.takeIf { it.isTextual }?.textValue()?.let { it[0] }
                ?: err("cannot parse JsonNode into Char")
        }
    }

    /**
     * Only a node already of BigInteger kind passes, so a plain int node such as 7 fails here.
     */
    val bigInteger: (JsonNode, Any?, KProperty<*>) -> Res<BigInteger> = { src, _, _ ->
        res {
            (src.takeIf { it.isBigInteger } ?: err("cannot parse JsonNode into BigInteger")).bigIntegerValue()
        }
    }
    val bigDecimal: (JsonNode, Any?, KProperty<*>) -> Res<BigDecimal> = { src, _, _ ->
        res {
            (src.takeIf { it.isBigDecimal } ?: err("cannot parse JsonNode into BigDecimal")).decimalValue()
        }
    }

    /**
     * Each call picks one of the shared parser values above by comparing V's class, so no new
     * parser is built for known types. A type with no match still gets a parser, and it fails only
     * when that parser is invoked.
     */
    inline fun <reified V : Any> parser(): (JsonNode, Any?, KProperty<*>) -> Res<V> {
        val klass = V::class
        @Suppress("unused")
        val parser: Any = when (klass) {
            JsonNode::class -> identity
            String::class -> string
            Byte::class -> byte
            UByte::class -> uByte
            Short::class -> short
            UShort::class -> uShort
            Int::class -> int
            UInt::class -> uInt
            Long::class -> long
            ULong::class -> uLong
            Float::class -> float
            Double::class -> double
            Boolean::class -> boolean
            Char::class -> char
            BigInteger::class -> bigInteger
            BigDecimal::class -> bigDecimal
            else -> { _: JsonNode, _: Any?, _: KProperty<*> ->
                res<V> {
                    // The message is built when the returned parser runs, not when parser() is
                    // called.
                    err("cannot decode String into type: ${klass.qualifiedName}.  Consider using a custom KonfigDecoder")
                }
            }
        }
        // The cast holds because every branch pairs V's own class with the parser that produces
        // that type.
        @Suppress("UNCHECKED_CAST")
        return parser as (JsonNode, Any?, KProperty<*>) -> Res<V>
    }

    /**
     * The node must be textual and match a constant name exactly, as enumValueOf requires.
     */
    inline fun <reified V : Enum<V>, reified T : V> enum(): (JsonNode, Any?, KProperty<*>) -> Res<T> = { src, _, _ ->
        res {
            val text = src.takeIf { it.isTextual }?.textValue()
                ?: err("cannot parse JsonNode with no text value into enum ${V::class.qualifiedName}")
            catch { enumValueOf<V>(text) as T }
                .value { "cannot parse JsonNode into enum ${V::class.qualifiedName}" }
        }
    }
}
