package tech.callabex.kata.konfig.system_properties

import java.math.BigDecimal
import java.math.BigInteger
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kata.konfig.KataKonfException
import tech.callabex.kata.konfig.StringParsers
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.annotations.Prefix
import tech.callabex.kata.konfig.retriever.KataKonfRetriever
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * Provides access to JVM System Properties.
 *
 * *Always* declare the return type of the property being delegated and do
 * not omit it.
 *
 * @param key the property to lookup.
 * @param parser the lambda that parses the String value.  Is always called, even if
 *  the external property is absent (null).
 * @throws KataKonfException if an error occurs.
 * @return property delegate
 */
inline fun <reified V> KataKonf.syspropParser(
  key: String,
  noinline parser: ResDsl.(Any, KProperty<*>, String?) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  // The lazy value is only read when the property lacks @EvaluateAlways. If its initializer
  // throws, nothing is cached and the next access tries again.
  return PropertyDelegateProvider { thisRef, prop ->

    val value: V by lazy {
      val out: Res<V> = res {
        val sb = StringBuilder()
        val prefix: String? = this@syspropParser.prefix
        if (prefix != null) {
          sb.append(prefix)
          sb.append('.')
        }

        // A @Prefix on the property wins over one on the class. With KataKonf prefix "app",
        // @Prefix("db") and key "url", the lookup key is "app.db.url"; with no prefixes it is just
        // "url".
        val propPrefix: Prefix? = prop.annotations.firstOrNull { it is Prefix } as Prefix?
        // only when the property doesn't have the prefix annotation will the class header
        // be considered:
        val annotatedPrefix = propPrefix?.prefix ?: (thisRef::class.annotations.firstOrNull { it is Prefix } as Prefix?)?.prefix
        if (annotatedPrefix != null) {
          sb.append(annotatedPrefix)
          sb.append('.')
        }

        sb.append(key)
        val attemptedKey = sb.toString()

        // value() unwraps the lens result; a failure ends the res block as Err before any lookup
        // or parsing happens.
        val root: KataKonfRetriever = this.value(SystemPropertiesLens.get(this@syspropParser))
        val src: String? = root.retrieve(attemptedKey)
        // The parser gets the raw value even when it is null, so it alone decides how an absent
        // property is handled; no nullability check is made here.
        parser(thisRef, prop, src)
      }
      // qualifiedName is null for local and anonymous classes, which is when "anonymous-type"
      // shows up in the message.
      when (out) {
        is Ok -> out.value
        is Err -> throw KataKonfException(
          out.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${prop.name}")
        )
      }
    }

    // @EvaluateAlways properties are read again on every access, the others only once
    val evaluateAlways = prop.annotations.firstOrNull { it is EvaluateAlways } != null

    // evaluateAlways is fixed once, when the delegate is provided. On every access the key is
    // rebuilt and the property read again, so changes made at runtime are seen.
    ReadOnlyProperty<Any, V> { _, _ ->
      if (evaluateAlways) {
        val out: Res<V> = res {
          val sb = StringBuilder()
          val prefix: String? = this@syspropParser.prefix
          if (prefix != null) {
            sb.append(prefix)
            sb.append('.')
          }

          val propPrefix: Prefix? = prop.annotations.firstOrNull { it is Prefix } as Prefix?
          // only when the property doesn't have the prefix annotation will the class header
          // be considered:
          val annotatedPrefix = propPrefix?.prefix ?: (thisRef::class.annotations.firstOrNull { it is Prefix } as Prefix?)?.prefix
          if (annotatedPrefix != null) {
            sb.append(annotatedPrefix)
            sb.append('.')
          }

          sb.append(key)
          val attemptedKey = sb.toString()

          val root: KataKonfRetriever = this.value(SystemPropertiesLens.get(this@syspropParser))
          val src: String? = root.retrieve(attemptedKey)
          parser(thisRef, prop, src)
        }
        when (out) {
          is Ok -> out.value
          is Err -> throw KataKonfException(
            out.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${prop.name}")
          )
        }
      } else value
    }
  }
}

/**
 * Loads the system property with specified [key] and parses it with [parser].
 * An absent property is only accepted when the delegated property is nullable.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified V> KataKonf.sysprop(
  key: String,
  noinline parser: ResDsl.(String) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {
  return PropertyDelegateProvider { thisRef, prop ->

    val value: V by lazy {
      val out: Res<V> = res<V?> {
        val sb = StringBuilder()
        val prefix: String? = this@sysprop.prefix
        if (prefix != null) {
          sb.append(prefix)
          sb.append('.')
        }

        val propPrefix: Prefix? = prop.annotations.firstOrNull { it is Prefix } as Prefix?
        // only when the property doesn't have the prefix annotation will the class header
        // be considered:
        val annotatedPrefix = propPrefix?.prefix ?: (thisRef::class.annotations.firstOrNull { it is Prefix } as Prefix?)?.prefix
        if (annotatedPrefix != null) {
          sb.append(annotatedPrefix)
          sb.append('.')
        }

        sb.append(key)
        val attemptedKey = sb.toString()

        val root: KataKonfRetriever = this.value(SystemPropertiesLens.get(this@sysprop))
        val src: String? = root.retrieve(attemptedKey)
        // A parser that returns null is treated the same as an absent property.
        val parsed: V? = src?.let { parser(it) }

        if (parsed == null) {
          // Absence is only allowed when the declared return type is nullable, so that type must
          // be written out explicitly.
          val nullable = prop.returnType.isMarkedNullable
          if (!nullable) {
            err("env: src for key: $key is null yet the return type is not marked as nullable!!")
          } else {
            // Only reached when the declared type is nullable, so null is a valid V here; it is read
            // as V? and the Res is cast, unchecked, to Res<V>.
            null
          }
        } else {
          parsed
        }
      } as Res<V>
      when (out) {
        is Ok -> out.value
        is Err -> throw KataKonfException(
          out.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${prop.name}")
        )
      }
    }

    // @EvaluateAlways properties are read again on every access, the others only once
    val evaluateAlways = prop.annotations.firstOrNull { it is EvaluateAlways } != null

    // With @EvaluateAlways, the lazy value above is never initialized.
    ReadOnlyProperty<Any, V> { _, _ ->
      if (evaluateAlways) {
        val out: Res<V> = res<V?> {
          val sb = StringBuilder()
          val prefix: String? = this@sysprop.prefix
          if (prefix != null) {
            sb.append(prefix)
            sb.append('.')
          }

          val propPrefix: Prefix? = prop.annotations.firstOrNull { it is Prefix } as Prefix?
          // only when the property doesn't have the prefix annotation will the class header
          // be considered:
          val annotatedPrefix = propPrefix?.prefix ?: (thisRef::class.annotations.firstOrNull { it is Prefix } as Prefix?)?.prefix
          if (annotatedPrefix != null) {
            sb.append(annotatedPrefix)
            sb.append('.')
          }

          sb.append(key)
          val attemptedKey = sb.toString()

          val root: KataKonfRetriever = this.value(SystemPropertiesLens.get(this@sysprop))
          val src: String? = root.retrieve(attemptedKey)
          val parsed: V? = src?.let { parser(it) }

          if (parsed == null) {
            val nullable = prop.returnType.isMarkedNullable
            if (!nullable) {
              err("env: src for key: $key is null yet the return type is not marked as nullable!!")
            } else {
              null
            }
          } else {
            parsed
          }
        } as Res<V>
        when (out) {
          is Ok -> out.value
          is Err -> throw KataKonfException(
            out.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${prop.name}")
          )
        }
      } else value
    }
  }
}

/**
 * Loads the system property with specified [key] as a String, and then
 * parses the String into a type [V] with the parsers of [StringParsers].
 *
 * Supported are String, Byte, UByte, Short, UShort, Int, UInt, Long, ULong,
 * Float, Double, Boolean, Char, BigInteger and BigDecimal; any other type
 * results in an error.
 *
 * *Always* declare the return type of the property being delegated and do
 * not omit it so that it can be verified at runtime (i.e. value cannot be
 * null if the property is not nullable). An example:
 *
 * val someProp: String by sysprop("some.key")
 *
 * @param key the property to lookup.
 * @throws KataKonfException if an error occurs.
 * @return property delegate
 */
@Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
inline fun <reified V : Any> KataKonf.sysprop(key: String):
  PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> {

  // Dispatch uses the reified V::class, so only exact listed classes match. Any other type fails
  // with an error at first read, not at declaration.
  val parser: ResDsl.(String) -> V = { src ->
    when (V::class) {
      // Each StringParsers result is unwrapped by value(), so a malformed string, such as "abc"
      // for Int, ends the read as Err.
      String::class -> value(StringParsers.string(src))
      Byte::class -> value(StringParsers.byte(src))
      UByte::class -> value(StringParsers.uByte(src))
      Short::class -> value(StringParsers.short(src))
      UShort::class -> value(StringParsers.uShort(src))
      Int::class -> value(StringParsers.int(src))
      UInt::class -> value(StringParsers.uInt(src))
      Long::class -> value(StringParsers.long(src))
      ULong::class -> value(StringParsers.uLong(src))
      Float::class -> value(StringParsers.float(src))
      Double::class -> value(StringParsers.double(src))
      Boolean::class -> value(StringParsers.boolean(src))
      Char::class -> value(StringParsers.char(src))
      BigInteger::class -> value(StringParsers.bigInteger(src))
      BigDecimal::class -> value(StringParsers.bigDecimal(src))
      else -> err("cannot decode String into type: ${V::class.qualifiedName}.  Consider using a custom KonfigDecoder")
    } as V
  }

  return PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V?>> { thisRef, prop ->
    val value: V? by lazy {
      val out: Res<V?> = res {
        val sb = StringBuilder()
        val prefix: String? = this@sysprop.prefix
        if (prefix != null) {
          sb.append(prefix)
          sb.append('.')
        }

        val propPrefix: Prefix? = prop.annotations.firstOrNull { it is Prefix } as Prefix?
        // only when the property doesn't have the prefix annotation will the class header
        // be considered:
        val annotatedPrefix = propPrefix?.prefix ?: (thisRef::class.annotations.firstOrNull { it is Prefix } as Prefix?)?.prefix
        if (annotatedPrefix != null) {
          sb.append(annotatedPrefix)
          sb.append('.')
        }

        sb.append(key)
        val attemptedKey = sb.toString()

        val root: KataKonfRetriever = this.value(SystemPropertiesLens.get(this@sysprop))
        val src: String? = root.retrieve(attemptedKey)
        // The parser above never returns null, so a null here means the property is absent.
        val parsed: V? = src?.let { parser(it) }

        if (parsed == null) {
          val nullable = prop.returnType.isMarkedNullable
          if (!nullable) {
            // A missing key for a non-nullable property becomes a KataKonfException on first read,
            // or on every read with @EvaluateAlways.
            err("env: src for key: $key is null yet the return type is not marked as nullable!!")
          } else {
            parsed
          }
        } else {
          parsed
        }
      }
      when (out) {
        is Ok -> out.value
        is Err -> throw KataKonfException(
          out.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${prop.name}")
        )
      }
    }

    // @EvaluateAlways properties are read again on every access, the others only once
    val evaluateAlways = prop.annotations.firstOrNull { it is EvaluateAlways } != null

    // The delegate type is V? even for non-nullable properties. Non-null is guaranteed by the
    // isMarkedNullable check, not by the type system.
    ReadOnlyProperty<Any, V?> { _, _ ->
      if (evaluateAlways) {
        val out: Res<V?> = res {
          val sb = StringBuilder()
          val prefix: String? = this@sysprop.prefix
          if (prefix != null) {
            sb.append(prefix)
            sb.append('.')
          }

          val propPrefix: Prefix? = prop.annotations.firstOrNull { it is Prefix } as Prefix?
          // only when the property doesn't have the prefix annotation will the class header
          // be considered:
          val annotatedPrefix = propPrefix?.prefix ?: (thisRef::class.annotations.firstOrNull { it is Prefix } as Prefix?)?.prefix
          if (annotatedPrefix != null) {
            sb.append(annotatedPrefix)
            sb.append('.')
          }

          sb.append(key)
          val attemptedKey = sb.toString()

          val root: KataKonfRetriever = this.value(SystemPropertiesLens.get(this@sysprop))
          val src: String? = root.retrieve(attemptedKey)
          val parsed: V? = src?.let { parser(it) }

          if (parsed == null) {
            val nullable = prop.returnType.isMarkedNullable
            if (!nullable) {
              err("env: src for key: $key is null yet the return type is not marked as nullable!!")
            } else {
              parsed
            }
          } else {
            parsed
          }
        }
        when (out) {
          is Ok -> out.value
          is Err -> throw KataKonfException(
            out.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${prop.name}")
          )
        }
      } else value
    }
  } as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>
}
