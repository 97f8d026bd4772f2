package tech.callabex.kata.konfig.env

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.full.findAnnotation
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kata.konfig.StringParsers
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.annotations.Prefix
import tech.callabex.kata.konfig.KataKonfException
import tech.callabex.kata.konfig.retriever.KataKonfRetriever
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.ErrException
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.UncaughtThrown
import tech.callabex.kata.result.context
import tech.callabex.kata.result.ok

/** Reads the environment variable for [key].
 * The result is transformed using the provided [parser].
 * The value is computed once on first access, unless the property is annotated with [EvaluateAlways].
 */
inline fun <reified V> KataKonf.envParser(
  key: String,
  crossinline parser: ResDsl.(thisRef: Any, property: KProperty<*>, src: String?) -> V,
) = PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> { thisRef, property ->
  val logic: () -> V = {
    val outcome: Res<V> = try {
      Res.ok(with(ResDsl.instance) {
        // The key is the konf prefix, then the property's Prefix or else the class's Prefix (never
        // both), then key, joined by dots: prefix "app", class Prefix "db" and key "url" give
        // "app.db.url".
        val passKey = buildString {
          // Combine any prefixes that exist.
          this@envParser.prefix?.also { append(it); append('.') }
          (property.findAnnotation<Prefix>()?.prefix
            ?: thisRef::class.findAnnotation<Prefix>()?.prefix)
            ?.also { append(it); append('.') }
          append(key)
        }

        val root: KataKonfRetriever = value(EnvVarLens.get(this@envParser))
        val src = root.retrieve(passKey)
        parser(thisRef, property, src)
      })
    } catch (exc: ErrException) {
      exc.err
    } catch (exc: Exception) {
      // Any other exception is wrapped too, so every failure surfaces as a KataKonfException
      // naming the property.
      UncaughtThrown(exc)
    }

    when (outcome) {
      is Ok -> outcome.value
      is Err -> {
        // Anonymous and local classes have no qualified name.
        val className = thisRef::class.qualifiedName ?: "anonymous-type"
        throw KataKonfException(outcome.context("Attempting to set value for $className.${property.name}"))
      }
    }
  }

  
  if (property.annotations.any { it is EvaluateAlways }) {
    // Re-reads and re-parses the source on every get, so later changes to the source show up.
    ReadOnlyProperty<Any, V> { _, _ -> logic() }
  } else {
    // normal behavior.
    val result = lazy(logic)
    // Kotlin lazy is synchronized and does not cache a thrown exception, so a failed read is
    // retried on the next access.
    ReadOnlyProperty<Any, V> { _, _ -> result.value }
  }
}

/** Reads the environment variable for [key], or throws an error.
 * The result is transformed using the provided [parser].
 * The value is computed once on first access, unless the property is annotated with [EvaluateAlways].
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified V> KataKonf.env(
  key: String,
  crossinline parser: ResDsl.(src: String) -> V,
) = envParser<V?>(key) { _: Any, property: KProperty<*>, src: String? ->
  return@envParser src?.let { parser(it) } ?: run {
    if (!property.returnType.isMarkedNullable) {
      err("env: src for key: $key is null yet the return type is not marked as nullable!!")
    }
    // Normally only a nullable property gets here; read as V?, null passes, and the unchecked cast
    // of the delegate below lets it through as V.
    null
  }
} as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>

/** Reads the environment variable for [key], or throws an error.
 * The result is decoded with the built-in [StringParsers] for [V].
 * The value is computed once on first access, unless the property is annotated with [EvaluateAlways].
 */
inline fun <reified V> KataKonf.env(key: String) =
  env<V>(key) {
    // Types not listed below fall to err, so other types need the overload that takes a parser.
    when (V::class) {
      String::class -> value(StringParsers.string(it)) as V
      Byte::class -> value(StringParsers.byte(it)) as V
      UByte::class -> value(StringParsers.uByte(it)) as V
      Short::class -> value(StringParsers.short(it)) as V
      UShort::class -> value(StringParsers.uShort(it)) as V
      Int::class -> value(StringParsers.int(it)) as V
      UInt::class -> value(StringParsers.uInt(it)) as V
      Long::class -> value(StringParsers.long(it)) as V
      ULong::class -> value(StringParsers.uLong(it)) as V
      Float::class -> value(StringParsers.float(it)) as V
      Double::class -> value(StringParsers.double(it)) as V
      Boolean::class -> value(StringParsers.boolean(it)) as V
      Char::class -> value(StringParsers.char(it)) as V
      BigInteger::class -> value(StringParsers.bigInteger(it)) as V
      BigDecimal::class -> value(StringParsers.bigDecimal(it)) as V
      else -> err(
        "cannot decode String into type: ${V::class.qualifiedName}.  " +
            "Consider using a custom KonfigDecoder",
      )
    }
  }
