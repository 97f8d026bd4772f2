/*
 * Builds property delegates that read configuration from a KataKonf's retrievers. The lookup key
 * is dotted: the konf prefix, then a Prefix annotation, then the given key. Each delegate looks up
 * the retriever through KataKonfRetrieversLens inside a res block and parses the raw string. Any
 * Err becomes a KataKonfException whose context names the class and property. Properties marked
 * EvaluateAlways repeat the lookup on every read, and the rest compute it lazily on first read.
 */
package tech.callabex.kata.konfig.retriever

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.findAnnotation
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kata.konfig.KataKonfException
import tech.callabex.kata.konfig.StringParsers
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.annotations.Prefix
import tech.callabex.kata.konfig.listOfStringsParser
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * User facing extensions that are used to get configuration using a specified key.
 */

@PublishedApi
internal fun KataKonf.builtKey(key: String, thisRef: Any, property: KProperty<*>): String =
  buildString {

    this@builtKey.prefix?.also { prefix ->
      append(prefix)
      append('.')
    }

    // A property-level Prefix wins, and the class Prefix is consulted only when the property has
    // none. For example, konf prefix "app" with property @Prefix("db") and key "url" gives
    // "app.db.url". With only a class prefix "svc" it gives "app.svc.url", and with neither it
    // gives "app.url".
    property
      .findAnnotation<Prefix>()
      ?.prefix
      ?.also { prefix ->
        append(prefix)
        append('.')
      }
      ?: thisRef::class
        .findAnnotation<Prefix>()
        ?.prefix
        ?.also { prefix ->
          append(prefix)
          append('.')
        }
    append(key)
  }

@PublishedApi
internal fun failureMessage(
  thisRef: Any,
  property: KProperty<*>
): String {
  // Anonymous and local classes have no qualified name, so the message falls back to a fixed label
  // instead of printing null.
  val className = thisRef::class.qualifiedName ?: "anonymous-type"
  return "Attempting to set value for $className.${property.name}"
}


/**
 * Specify a [parser] for how a String getting from a KataKonf's Retriever will be converted into a desired type [V].
 */
inline fun <reified V> KataKonf.getParser(
  key: String,
  noinline parser: ResDsl.(thisRef: Any?, property: KProperty<*>, src: String?) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  val konf = this
  return object : PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
    override fun provideDelegate(
      thisRef: Any,
      property: KProperty<*>
    ): ReadOnlyProperty<Any, V> {
      // value() unwraps the lens result and short-circuits the res block on Err. The retrieved
      // string may be null and is handed to the parser unchanged, so parser here must deal with a
      // missing key itself.
      val logic: () -> V = {
        when (
          val result = res {
            val builtKey = builtKey(key, thisRef, property)
            val src = value(KataKonfRetrieversLens[konf]).retrieve(builtKey)
            parser(thisRef, property, src)
          }
        ) {
          is Ok -> result.value
          is Err -> {
            throw KataKonfException(result.context(failureMessage(thisRef, property)))
          }
        }
      }

      // The annotation is read once, when the delegate is provided, not on each access.
      val evaluateAlways = property.findAnnotation<EvaluateAlways>() != null
      return if (evaluateAlways) {
        object : ReadOnlyProperty<Any, V> {
          override fun getValue(
            thisRef: Any,
            property: KProperty<*>
          ): V {
            return logic()
          }
        }
      } else {
        // Kotlin's lazy does not cache a thrown exception, so after a failed first read the lookup
        // is retried on the next access.
        val lz = lazy { logic() }
        object : ReadOnlyProperty<Any, V> {
          override fun getValue(
            thisRef: Any,
            property: KProperty<*>
          ): V {
            return lz.value
          }
        }
      }
    }
  }
}

/**
 * Specify a [parser] for how a String getting from a KataKonf's Retriever will be converted into a desired type [V].
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified V> KataKonf.get(
  key: String,
  noinline parser: ResDsl.(src: String) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  val konf = this
  return object : PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
    override fun provideDelegate(
      thisRef: Any,
      property: KProperty<*>
    ): ReadOnlyProperty<Any, V> {
      val logic: () -> V = {
        when (
          val result = res<V?> {
            val builtKey = builtKey(key, thisRef, property)
            // The parser runs only when the retriever returned a string. A null from the retriever
            // and a null produced by the parser both take the null branch below.
            val src = value(KataKonfRetrieversLens[konf]).retrieve(builtKey)?.let { parser(it) }
            when (src) {
              null -> {
                // A missing value is allowed only for a nullable property type such as String?.
                // For a non-null type the result is an Err, which surfaces as a KataKonfException
                // on read.
                if (!property.returnType.isMarkedNullable) {
                  err("env: src for key: $key is null yet the return type is not marked as nullable!!")
                }
                // Read as V?, then cast to Res<V>: V is erased in Res, so that cast of null does not
                // fail here.
                null
              }
              else -> {
                src
              }
            }
          } as Res<V>
        ) {
          is Ok -> result.value
          is Err -> {
            throw KataKonfException(result.context(failureMessage(thisRef, property)))
          }
        }
      }

      val evaluateAlways = property.findAnnotation<EvaluateAlways>() != null
      return if (evaluateAlways) {
        object : ReadOnlyProperty<Any, V> {
          override fun getValue(
            thisRef: Any,
            property: KProperty<*>
          ): V {
            return logic()
          }
        }
      } else {
        // This branch has the same caching and retry behaviour as the lazy branch in getParser.
        val lz = lazy(logic)
        object : ReadOnlyProperty<Any, V> {
          override fun getValue(
            thisRef: Any,
            property: KProperty<*>
          ): V {
            return lz.value
          }
        }
      }
    }
  }
}

/**
 * Parses the retrieved String with the built-in [StringParsers] matching the type [V].
 */
inline fun <reified V> KataKonf.get(key: String): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  // The built-in parser is chosen from the reified class of V, so there is no per-call parser to
  // supply.
  return get(key) { src -> parseString<V>(V::class, src) }
}

/**
 * The type is matched by class equality against a fixed set of primitives, unsigned integers,
 * String, BigInteger and BigDecimal. Because V is reified, each cast to V is a real runtime check
 * against the matched type. A parse failure inside StringParsers stops the enclosing res block
 * through value().
 */
@PublishedApi
internal inline fun <reified V> ResDsl.parseString(
  klass: KClass<*>,
  src: String
) = when (klass) {
  String::class -> {
    value(StringParsers.string(src)) as V
  }
  Byte::class -> {
    value(StringParsers.byte(src)) as V
  }
  UByte::class -> {
    value(StringParsers.uByte(src)) as V
  }
  Short::class -> {
    value(StringParsers.short(src)) as V
  }
  UShort::class -> {
    value(StringParsers.uShort(src)) as V
  }
  Int::class -> {
    value(StringParsers.int(src)) as V
  }
  UInt::class -> {
    value(StringParsers.uInt(src)) as V
  }
  Long::class -> {
    value(StringParsers.long(src)) as V
  }
  ULong::class -> {
    value(StringParsers.uLong(src)) as V
  }
  Float::class -> {
    value(StringParsers.float(src)) as V
  }
  Double::class -> {
    value(StringParsers.double(src)) as V
  }
  Boolean::class -> {
    value(StringParsers.boolean(src)) as V
  }
  Char::class -> {
    value(StringParsers.char(src)) as V
  }
  BigInteger::class -> {
    value(StringParsers.bigInteger(src)) as V
  }
  BigDecimal::class -> {
    value(StringParsers.bigDecimal(src)) as V
  }

  else -> {
    // Any other type produces an Err rather than an exception, so it is reported through the same
    // KataKonfException path with property context.
    err("cannot decode String into type: ${klass.qualifiedName}.  Consider using a custom KonfigDecoder")
  }
}

/**
 * Reads a list of Strings for [key] through the retrievers lens.
 */
fun KataKonf.listOfStrings(key: String) = listOfStringsParser(KataKonfRetrieversLens, key)
