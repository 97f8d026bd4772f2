/*
 * Builds lazily evaluated system-property delegates as extensions on a KataMap of config roots.
 * The first overload builds each delegate: it wraps a SystemPropertyDelegate in
 * LazyDelegateProvider using the shared lens. The other overloads adapt a non-null parser, pick a
 * parser from StringParsers by the reified type, or take the key from the property name when the
 * property is bound.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigLens
import tech.callabex.kata.konfig.KonfigLensImpl
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.StringParsers
import tech.callabex.kata.konfig.contextual
import tech.callabex.kata.konfig.propertyCheckerInterceptor
import tech.callabex.kata.konfig.toNonnullSource
import tech.callabex.kata.result.Res

/**
 * Konfig delegates that read values from the system properties root.
 */
public object SystemProperties {
  /**
   * The same lens instance goes into every delegate built here, so each one reads the map it
   * points at inside the given roots.
   */
  public val lens: KonfigLensImpl<SystemPropertiesMap> =
    KonfigLens("system-properties")

  /**
   * V::class is kept only for error messages, and reifying it requires inline, so the parser must
   * be noinline.
   */
  public inline fun <reified V : Any> KataMap<String, KonfigRoot>.sysprop(
    key: String,
    noinline parser: (String?, Any?, KProperty<*>) -> Res<V>,
  ): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> =
    LazyDelegateProvider(SystemPropertyDelegate(this@SystemProperties.lens, this@sysprop, key, parser, V::class))

  /**
   * Both overloads take a three-argument function and erase to the same JVM signature, so this one
   * needs a separate JVM name.
   */
  @JvmName(name = "env-nonnull")
  public inline fun <reified V : Any> (KataMap<String, KonfigRoot>).sysprop(
    key: String,
    noinline parser: (String, Any?, KProperty<*>) -> Res<V>,
  ): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> =
    sysprop(key, propertyCheckerInterceptor(parser).toNonnullSource())

  public inline fun <reified V : Any>
      (KataMap<String, KonfigRoot>).sysprop(key: String):
      PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
    // The parser is chosen from V alone, so V must be stated or inferable from the property's
    // declared type.
    val parser = StringParsers.parserFor<V>().contextual()
    return sysprop(key, parser)
  }

  // The property name is used as the key.
  public inline fun <reified V : Any> KataMap<String, KonfigRoot>.sysprop(
    noinline factory: (String?, Any?, KProperty<*>) -> Res<V>,
  ): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> =
    PropertyDelegateProvider { thisRef, property ->
      sysprop(property.name, factory).provideDelegate(thisRef, property)
    }

  /**
   * Same JVM-name reason as the keyed non-null overload; the key is chosen only when
   * provideDelegate runs.
   */
  @JvmName(name = "env-nonnull")
  public inline fun <reified V : Any> (KataMap<String, KonfigRoot>).sysprop(
    noinline factory: (String, Any?, KProperty<*>) -> Res<V>,
  ): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> =
    sysprop(propertyCheckerInterceptor(factory).toNonnullSource())

  public inline fun <reified V : Any>
      (KataMap<String, KonfigRoot>).sysprop():
        PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, V>> {
    val parser = StringParsers.parserFor<V>().contextual()
    return sysprop(parser)
  }
}
