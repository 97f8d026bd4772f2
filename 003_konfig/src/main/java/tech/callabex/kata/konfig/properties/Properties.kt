/*
 * Provides Kotlin read-only property delegates that pull typed values out of a list of
 * java.util.Properties stored in a KataMap of config roots under the "properties" lens. Every
 * delegate does the same thing on each read: it fetches the list through the lens, takes the first
 * Properties object that has a value for the key, and hands that string, or null, to a parser. A
 * parse or lookup failure becomes a KonfigException that carries the target type, the key, the
 * owning class and the property name. The overloads differ in two ways. The key is either passed
 * in or taken from the property name through a PropertyDelegateProvider. The parser is either a
 * full three-argument function, a String-only function adapted by contextual(), or a default one
 * from StringParsers chosen by the reified type. Nothing is cached, so each read sees the map's
 * current contents.
 */
package tech.callabex.kata.konfig.properties

import java.util.Properties as PropertiesType
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigException
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.StringParsers
import tech.callabex.kata.konfig.contextual
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.ok
import tech.callabex.kata.result.res

object Properties {

  /**
   * Lens onto the Properties list. Its lookup result is unwrapped with value() inside a res block,
   * so a failed lookup ends the read as an Err instead of returning a value.
   */
  val lens = KonfigLens<List<PropertiesType>>("properties")

  /**
   * Explicit-key variant whose parser receives the raw string, or null when no Properties object
   * has the key, plus the owner and property, so it can decide how to treat an absent key.
   */
  inline fun <reified V: Any> KataMap<String, out KonfigRoot>.prop(
      key: String,
      noinline parser: (src: String?, thisRef: Any?, property: KProperty<*>) -> Res<V>
  ): ReadOnlyProperty<Any?, V> {
    val map = this
    return object : ReadOnlyProperty<Any?, V> {
      override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        // The outer res gathers both the lens failure and the parse failure. The inner one adds
        // the type-and-key context only to parse failures.
        val res = res {
          val root = lens[map].value()
          val bound: Res<V> = res {
            // List order sets priority: with [a(key=1), b(key=2)] the parser gets "1". If no entry
            // has the key, firstOrNull yields null and the parser still runs.
            root.asSequence()
                .map { it.getProperty(key) }
                .filterNotNull()
                .firstOrNull()
                .let { parser(it, thisRef, property) }
                .value()
          }.context { "Error parsing java.util.Properties into ${V::class.qualifiedName} for key: $key" }
          bound.value()
        }
        // When thisRef is null, as for a top-level or local delegated property, the message names
        // "anonymous-type" in place of a class.
        return when(res) {
          is Ok -> res.value
          is Err -> throw KonfigException(
            res.context("Attempting to set value for ${thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"}.${property.name}")
          )
        }
      }
    }
  }

  /**
   * String-only parser variant. contextual() adapts it to the three-argument form once, when the
   * delegate is built, not on every read.
   */
  inline fun <reified V: Any> KataMap<String, out KonfigRoot>.prop(
    key: String,
    noinline sourceParser: (String) -> Res<V>
  ): ReadOnlyProperty<Any?, V> {
    val map = this
    val parser = sourceParser.contextual()
    return object : ReadOnlyProperty<Any?, V> {
      override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val res = res {
          val root = lens[map].value()
          val bound: Res<V> = res {
            root.asSequence()
              .map { it.getProperty(key) }
              .filterNotNull()
              .firstOrNull()
              .let { parser(it, thisRef, property) }
              .value()
          }.context { "Error parsing java.util.Properties into ${V::class.qualifiedName} for key: $key" }
          bound.value()
        }
        return when (res) {
          is Ok -> res.value
          is Err -> throw KonfigException(
            res.context("Attempting to set value for ${thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"}.${property.name}")
          )
        }
      }
    }
  }

  /**
   * Default-parser variant: StringParsers picks the string parser from the reified V, and this
   * lambda adds the handling of a missing key.
   */
  inline fun <reified V : Any> KataMap<String, out KonfigRoot>.prop(key: String)
      : ReadOnlyProperty<Any?, V> {
    val map = this
    val nullableParser = StringParsers.parserFor<V>()
    val parser = { src: String?, _: Any?, property: KProperty<*> ->
      res {
        // A missing key is accepted only for a property declared with a nullable type. For `val x:
        // Int? by ...` the read returns null, while `val x: Int by ...` fails with "cannot parse
        // null".
        if (src == null) {
          if (property.returnType.isMarkedNullable) Res.ok(null).value() else err("cannot parse null into ${V::class.qualifiedName}")
        } else {
          nullableParser(src).value()
        }
      }
    } as (String?, Any?, KProperty<*>) -> Res<V>
    return object : ReadOnlyProperty<Any?, V> {
      override fun getValue(thisRef: Any?, property: KProperty<*>): V {
        val res = res {
          val root = lens[map].value()
          val bound: Res<V> = res {
            root.asSequence()
                .map { it.getProperty(key) }
                .filterNotNull()
                .firstOrNull()
                .let { parser(it, thisRef, property) }
                .value()
          }.context { "Error parsing java.util.Properties into ${V::class.qualifiedName} for key: $key" }
          bound.value()
        }
        return when(res) {
          is Ok -> res.value
          is Err -> throw KonfigException(
            res.context("Attempting to set value for ${thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"}.${property.name}")
          )
        }
      }
    }
  }

  /**
   * Name-as-key variant. The factory is crossinline because it is called from inside the nested
   * delegate object rather than directly in this function.
   */
  inline fun <reified V : Any> KataMap<String, out KonfigRoot>.prop(
      crossinline factory: (src: String?, thisRef: Any?, property: KProperty<*>) -> Res<V>
  ): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
    val map = this
    return object : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
      override fun provideDelegate(
          thisRef: Any?,
          property: KProperty<*>
      ): ReadOnlyProperty<Any?, V> {
        // The key is fixed once per delegated property from its name, so `val port: Int by
        // map.prop { ... }` reads the key "port".
        val key = property.name
        return object : ReadOnlyProperty<Any?, V> {
          override fun getValue(thisRef: Any?, property: KProperty<*>): V {
            val res = res {
              val root = lens[map].value()
              val bound: Res<V> = res {
                root.asSequence()
                    .map { it.getProperty(key) }
                    .filterNotNull()
                    .firstOrNull()
                    .let { factory(it, thisRef, property) }
                    .value()
              }.context { "Error parsing java.util.Properties into ${V::class.qualifiedName} for key: $key" }
              bound.value()
            }
            return when (res) {
              is Ok -> res.value
              is Err -> throw KonfigException(
                res.context("Attempting to set value for ${thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"}.${property.name}")
              )
            }
          }
        }
      }
    }
  }

  /**
   * Name-as-key variant with a String-only parser.
   */
  inline fun <reified V : Any> KataMap<String, out KonfigRoot>.prop(
    noinline sourceParser: (String) -> Res<V>
  ): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
    val map = this
    return object : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
      override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
      ): ReadOnlyProperty<Any?, V> {
        val key = property.name
        // Adapted inside provideDelegate, so each delegated property gets its own contextual
        // wrapper.
        val parser = sourceParser.contextual()
        return object : ReadOnlyProperty<Any?, V> {
          override fun getValue(thisRef: Any?, property: KProperty<*>): V {
            val res = res {
              val root = lens[map].value()
              val bound: Res<V> = res {
                root.asSequence()
                  .map { it.getProperty(key) }
                  .filterNotNull()
                  .firstOrNull()
                  .let { parser(it, thisRef, property) }
                  .value()
              }.context { "Error parsing java.util.Properties into ${V::class.qualifiedName} for key: $key" }
              bound.value()
            }
            return when (res) {
              is Ok -> res.value
              is Err -> throw KonfigException(
                res.context("Attempting to set value for ${thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"}.${property.name}")
              )
            }
          }
        }
      }
    }
  }

  /**
   * Name-as-key variant with the default parser. Both the key and the StringParsers lookup are
   * resolved once per delegated property in provideDelegate.
   */
  inline fun <reified V : Any> KataMap<String, out KonfigRoot>.prop()
      : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
    val map = this
    return object : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
      override fun provideDelegate(
          thisRef: Any?,
          property: KProperty<*>
      ): ReadOnlyProperty<Any?, V> {
        val key = property.name
        val nullableParser = StringParsers.parserFor<V>()
        val parser = { src: String?, _: Any?, property: KProperty<*> ->
          res {
            // Same null rule as the explicit-key default variant. The nullability check uses the
            // property passed to the lambda, which is the one being read.
            if (src == null) {
              if (property.returnType.isMarkedNullable) Res.ok(null).value() else err("cannot parse null into ${V::class.qualifiedName}")
            } else {
              nullableParser(src).value()
            }
          }
        } as (String?, Any?, KProperty<*>) -> Res<V>
        return object : ReadOnlyProperty<Any?, V> {
          override fun getValue(thisRef: Any?, property: KProperty<*>): V {
            val res = res {
              val root = lens[map].value()
              val bound: Res<V> = res {
                root.asSequence()
                    .map { it.getProperty(key) }
                    .filterNotNull()
                    .firstOrNull()
                    .let { parser(it, thisRef, property) }
                    .value()
              }.context { "Error parsing java.util.Properties into ${V::class.qualifiedName} for key: $key" }
              bound.value()
            }
            return when(res) {
              is Ok -> res.value
              is Err -> throw KonfigException(
                res.context("Attempting to set value for ${thisRef?.let { it::class.qualifiedName } ?: "anonymous-type"}.${property.name}")
              )
            }
          }
        }
      }
    }
  }
}
