/*
 * Turns raw configuration strings into typed values wrapped in Res results. Each typed parser is
 * built by sourceParser, which runs its block with the shared ResDsl instance and converts
 * failures into error results. parser picks one of these parsers from the reified type and unwraps
 * its result through the dsl. parserFor wraps that choice back into a Res-returning function, and
 * enum does the same for enum constants looked up by name.
 */
package tech.callabex.kata.konfig

import java.math.BigDecimal
import java.math.BigInteger

import tech.callabex.kata.konfig.annotations.InternalKataKonf
import tech.callabex.kata.result.ErrException
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.UncaughtThrown
import tech.callabex.kata.result.ok

object StringParsers {

    // Wraps a parsing block into a function returning Res; errors raised via the dsl and
    // any other exception are turned into error results.
    @InternalKataKonf
    @PublishedApi
    internal inline fun <SRC, T> sourceParser(crossinline block: (ResDsl, SRC) -> T): (SRC) -> Res<T> = { src ->
        try {
            Res.ok(block(ResDsl.instance, src))
        } catch (exc: ErrException) {
            // This handler comes before the generic Exception case, so a failure raised through
            // the dsl returns the error it carries rather than an UncaughtThrown.
            exc.err
        } catch (exc: Exception) {
            UncaughtThrown(exc)
        }
    }

    /**
     * This parser never fails. It returns the input unchanged, including an empty or blank string.
     */
    val string: (String) -> Res<String> = sourceParser { _, src -> src }

    val byte: (String) -> Res<Byte> = sourceParser { dsl, src ->
        src.toByteOrNull() ?: dsl.err("cannot parse String into Byte")
    }

    val uByte: (String) -> Res<UByte> = sourceParser { dsl, src ->
        src.toUByteOrNull() ?: dsl.err("cannot parse String into UByte")
    }

    val short: (String) -> Res<Short> = sourceParser { dsl, src ->
        src.toShortOrNull() ?: dsl.err("cannot parse String into Short")
    }

    val uShort: (String) -> Res<UShort> = sourceParser { dsl, src ->
        src.toUShortOrNull() ?: dsl.err("cannot parse String into UShort")
    }

    val int: (String) -> Res<Int> = sourceParser { dsl, src ->
        src.toIntOrNull() ?: dsl.err("cannot parse String into Int")
    }

    val uInt: (String) -> Res<UInt> = sourceParser { dsl, src ->
        src.toUIntOrNull() ?: dsl.err("cannot parse String into UInt")
    }

    val long: (String) -> Res<Long> = sourceParser { dsl, src ->
        src.toLongOrNull() ?: dsl.err("cannot parse String into Long")
    }

    val uLong: (String) -> Res<ULong> = sourceParser { dsl, src ->
        src.toULongOrNull() ?: dsl.err("cannot parse String into ULong")
    }

    val float: (String) -> Res<Float> = sourceParser { dsl, src ->
        src.toFloatOrNull() ?: dsl.err("cannot parse String into Float")
    }

    val double: (String) -> Res<Double> = sourceParser { dsl, src ->
        src.toDoubleOrNull() ?: dsl.err("cannot parse String into Double")
    }

    /**
     * Lowercasing first lets "TRUE" and "True" parse. The strict check accepts only "true" or
     * "false", so "yes", "1" or " true" fail.
     */
    val boolean: (String) -> Res<Boolean> = sourceParser { dsl, src ->
        src.lowercase().toBooleanStrictOrNull() ?: dsl.err("cannot parse String into Boolean")
    }

    val char: (String) -> Res<Char> = sourceParser { dsl, src ->
        if (src.isEmpty()) dsl.err("cannot parse String into Char")
        // Only the first character is taken and the rest is ignored, so "abc" yields 'a' rather
        // than an error.
        src[0]
    }

    val bigInteger: (String) -> Res<BigInteger> = sourceParser { dsl, src ->
        src.toBigIntegerOrNull() ?: dsl.err("cannot parse String into BigInteger")
    }

    val bigDecimal: (String) -> Res<BigDecimal> = sourceParser { dsl, src ->
        src.toBigDecimalOrNull() ?: dsl.err("cannot parse String into BigDecimal")
    }

    // Picks the built-in parser matching V; unsupported types fail with an error.
    inline fun <reified V : Any> parser(): (ResDsl, String) -> V = { dsl, src ->
        val parsed = when (V::class) {
            // The match compares V's exact KClass. dsl.value unwraps the chosen parser's Res, so a
            // failed parse leaves the block through the dsl instead of producing a value.
            String::class -> dsl.value(string(src))
            Byte::class -> dsl.value(byte(src))
            UByte::class -> dsl.value(uByte(src))
            Short::class -> dsl.value(short(src))
            UShort::class -> dsl.value(uShort(src))
            Int::class -> dsl.value(int(src))
            UInt::class -> dsl.value(uInt(src))
            Long::class -> dsl.value(long(src))
            ULong::class -> dsl.value(uLong(src))
            Float::class -> dsl.value(float(src))
            Double::class -> dsl.value(double(src))
            Boolean::class -> dsl.value(boolean(src))
            Char::class -> dsl.value(char(src))
            BigInteger::class -> dsl.value(bigInteger(src))
            BigDecimal::class -> dsl.value(bigDecimal(src))
            else -> dsl.err("cannot decode String into type: ${V::class.qualifiedName}.  Consider using a custom KonfigDecoder")
        }
        parsed as V
    }

    /**
     * sourceParser wraps the bare parser, so both bad input and unsupported types come back as Res
     * errors. For example, parserFor<Int>()("42") gives ok 42, while "4x" gives "cannot parse
     * String into Int".
     */
    inline fun <reified V : Any> parserFor(): (String) -> Res<V> = sourceParser(parser<V>())

    /**
     * enumValueOf matches constant names exactly and is case-sensitive, so "RED" can parse where
     * "red" fails. dsl.catch turns the lookup's exception into an error, and context attaches the
     * enum's name to it.
     */
    inline fun <reified V : Enum<V>, reified T : V> enum(): (String) -> Res<T> = sourceParser { dsl, src ->
        dsl.context(dsl.catch { enumValueOf<V>(src) as T }) {
            "cannot parse String into enum ${V::class.qualifiedName}"
        }
    }
}
