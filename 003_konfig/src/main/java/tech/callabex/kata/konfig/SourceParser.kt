/*
 * Builds and adapts parser functions that take a source, the delegating object and the delegated
 * property and return a Res. contextualParser is the shared base: it runs a ResDsl block inside
 * res, so err calls and value unwrapping in the block decide the returned Res. The other helpers
 * wrap a parser to check null sources or null results, or always give a fixed error or value.
 */
package tech.callabex.kata.konfig

import kotlin.reflect.KProperty
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.res

/**
 * Drops thisRef and property, so block sees only the source.
 */
inline fun <SRC, V : Any> sourceParser(
    crossinline block: ResDsl.(SRC) -> V,
): (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V> =
    contextualParser { src, _, _ -> block(src) }

/**
 * Gives back the same err on every call without entering res.
 */
fun <SRC> errParser(
    err: Err,
): (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<Nothing> = { _, _, _ -> err }

fun <SRC, V> okParser(
    value: V,
): (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V> = contextualParser { _, _, _ -> value }

/**
 * Runs block on the given parser inside res, so an err raised while building the wrapped parser is
 * returned in place of a parser.
 */
inline fun <SRC, V : Any> interceptor(
    crossinline block: ResDsl.((src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<out V>) -> (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V>,
): ((src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<out V>) -> Res<(src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V>> =
    { parser ->
        res { block(parser) }
    }

// A null source is only accepted when the delegated property is declared nullable.
inline fun <SRC, V> propertyCheckerInterceptor(
    crossinline parser: (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<out V>,
): (src: SRC?, thisRef: Any?, property: KProperty<*>) -> Res<V?> =
    contextualParser { src, thisRef, property ->
        if (src == null) {
            // err ends the block with this failure, so null is reached only for a nullable
            // property.
            if (!property.returnType.isMarkedNullable) err("source was null but property is not marked nullable")
            null
        } else value(parser(src, thisRef, property))
    }

/**
 * Only casts the result type; nothing is checked, so a null value still passes through.
 */
fun <SRC, V> ((src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<out V?>).toNonnullSource(): (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V> =
    { src, thisRef, property -> this(src, thisRef, property) as Res<V> }

fun <SRC, V> ((src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<out V?>).toNonnullValue(): (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V> = { src, thisRef, property ->
    res {
        // value unwraps the inner Res, so its failure becomes this result's failure, and a
        // successful null turns into the error.
        value(this@toNonnullValue(src, thisRef, property))
            ?: err("value must not be null")
    }
}

fun <SRC, V> ((src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<out V>).toCheckSourceNotnull(): (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V> = contextualParser { src, thisRef, property ->
    val source = src ?: err("source cannot be null")
    // source is non-null here because err never returns.
    value(this@toCheckSourceNotnull(source, thisRef, property))
}

/**
 * Adapts a parser of the source alone; a null source passes as null only to a nullable property.
 */
@Suppress("UNCHECKED_CAST")
fun <SRC, V> ((SRC) -> Res<V>).contextual(): (src: SRC?, thisRef: Any?, property: KProperty<*>) -> Res<V> =
    propertyCheckerInterceptor<SRC, V> { src, _, _ -> this(src) } as (SRC?, Any?, KProperty<*>) -> Res<V>

inline fun <SRC, V> contextualParser(
    crossinline block: ResDsl.(SRC, Any?, KProperty<*>) -> V,
): (src: SRC, thisRef: Any?, property: KProperty<*>) -> Res<V> =
    { src, thisRef, property ->
        res {
            // Whatever block returns becomes the successful value.
            block(src, thisRef, property)
        }
    }
