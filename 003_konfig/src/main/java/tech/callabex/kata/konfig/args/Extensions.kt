package tech.callabex.kata.konfig.args

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kata.konfig.KataKonfException
import tech.callabex.kata.konfig.StringParsers
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * [argParser] provides a readonly delegate that yields a V by passing the value found at
 * the index of the [KataKonf] args ([ProgramArgsLens]) into the given [parser].
 *
 * The primary difference between [argParser] extension functions and [arg] extension functions
 * is that [argParser] will consult the [parser] regardless of whether the value found at the [index] is null.
 */
inline fun <reified V> KataKonf.argParser(
  index: Int,
  crossinline parser: ResDsl.(thisRef: Any, property: KProperty<*>, src: String?) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  return object : PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
    override fun provideDelegate(
      thisRef: Any,
      property: KProperty<*>
    ): ReadOnlyProperty<Any, V> {
      // An Err from the lookup or the parser becomes a KataKonfException. Its context names the
      // owning type and property.
      val lazyLogic = {
        when (val outcome = res {
          // The args are looked up when the property is read, not when the delegate is created.
          val args: Array<String> = value(ProgramArgsLens.get(this@argParser))
          // An index outside the args, including a negative one, yields null rather than throwing.
          // That lets the parser decide how a missing argument is handled.
          val src = if (index in args.indices) args[index] else null
          parser(thisRef, property, src)
        }) {
          is Ok -> outcome.value
          is Err -> throw KataKonfException(outcome.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${property.name}"))
        }
      }

      // @EvaluateAlways re-runs the logic on every read, otherwise the value is computed once
      return if (property.annotations.any { it is EvaluateAlways }) {
        ReadOnlyProperty<Any, V> { _, _ -> lazyLogic() }
      } else {
        // Kotlin's lazy caches only a successful result. If the parser fails, the exception is
        // rethrown and the logic runs again on the next read.
        val lz = lazy(lazyLogic)
        ReadOnlyProperty<Any, V> { _, _ -> lz.value }
      }
    }
  }
}

/**
 * [arg] provides a readonly delegate that yields a V by passing the non-null value found at
 * the index of the [KataKonf] args ([ProgramArgsLens]) into the given [parser].
 *
 * The primary difference between [arg] extension functions and [argParser] is that
 * [arg] prevents the call to the [parser] if the value found at the [index] is null.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified V> KataKonf.arg(
  index: Int,
  crossinline parser: ResDsl.(src: String) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  return argParser<V?>(index) { _, property, src ->
    val res = src?.let { parser(it) }
    // A null result passes only when the property's declared type is nullable. This covers a
    // missing argument, and also a parser that returns null for a present one. A non-null property
    // fails with an Err instead.
    if (res == null && !property.returnType.isMarkedNullable) err("arg: src for index: $index is null yet the return type is not marked as nullable!!")
    res
  } as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>
}

/**
 * [arg] provides a readonly delegate that yields a V by using a [tech.callabex.kata.konfig.StringParsers] parser
 * on the non-null value found at the index of the [KataKonf] args ([ProgramArgsLens]).
 *
 * The primary difference between [arg] extension functions and [argParser] is that
 * [arg] prevents the call to the parser if the value found at the [index] is null.
 */
inline fun <reified V : Any> KataKonf.arg(index: Int): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  // A plain two-argument lambda is accepted where the ResDsl receiver lambda is expected, because
  // both have the same function type.
  val parser: (ResDsl, String) -> V = { resDsl, src: String ->
    when (V::class) {
      String::class -> resDsl.value(StringParsers.string(src)) as V
      Byte::class -> resDsl.value(StringParsers.byte(src)) as V
      UByte::class -> resDsl.value(StringParsers.uByte(src)) as V
      Short::class -> resDsl.value(StringParsers.short(src)) as V
      UShort::class -> resDsl.value(StringParsers.uShort(src)) as V
      Int::class -> resDsl.value(StringParsers.int(src)) as V
      UInt::class -> resDsl.value(StringParsers.uInt(src)) as V
      Long::class -> resDsl.value(StringParsers.long(src)) as V
      ULong::class -> resDsl.value(StringParsers.uLong(src)) as V
      Float::class -> resDsl.value(StringParsers.float(src)) as V
      Double::class -> resDsl.value(StringParsers.double(src)) as V
      Boolean::class -> resDsl.value(StringParsers.boolean(src)) as V
      Char::class -> resDsl.value(StringParsers.char(src)) as V
      BigInteger::class -> resDsl.value(StringParsers.bigInteger(src)) as V
      BigDecimal::class -> resDsl.value(StringParsers.bigDecimal(src)) as V
      else -> resDsl.err("cannot decode String into type: ${V::class.qualifiedName}.  Consider using a custom KonfigDecoder")
    }
  }

  // and then the delegate for it; a missing index gives null only to a nullable property
  @Suppress("UNCHECKED_CAST")
  return arg<V?>(index, parser) as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>
}
