/*
 * Builds property delegates that read secrets from a Vault path through the vault client that
 * KataKonfVaultLens holds for this KataKonf. Every variant funnels into vaultMapParser, which
 * reads the path's data map and hands it, possibly null, to a caller parser inside the ResDsl
 * context. vaultMap and vault pass the parser only non-null input and turn a missing value into
 * null, which is an error unless the property type is nullable.
 */
package tech.callabex.kata.konfig.vault

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kata.konfig.StringParsers
import tech.callabex.kata.konfig.propertyDelegateParser
import tech.callabex.kata.result.ResDsl

public inline fun <reified V> KataKonf.vaultMapParser(
    path: String,
    crossinline parser: (cx: ResDsl, thisRef: Any, property: KProperty<*>, source: Map<String, String>?) -> V,
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> =
    propertyDelegateParser { thisRef, property ->
        val vault = KataKonfVaultLens.get(this@vaultMapParser).value()
        // A client exception thrown by the read is caught and labelled with the path, so the
        // failure shows which secret was unreachable.
        val src = context(catch { vault.logical().read(path).data }) { "Unable to retrieve vault map for path: $path" }
        parser(this, thisRef, property, src)
    }

/**
 * Built as a V? delegate so the lambda may return null, then cast to V; generics are erased at
 * runtime, so the cast itself checks nothing.
 */
@Suppress("UNCHECKED_CAST")
public inline fun <reified V> KataKonf.vaultMap(
    path: String,
    noinline parser: ResDsl.(source: Map<String, String>) -> V,
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> =
    vaultMapParser<V?>(path) { dsl: ResDsl, _: Any, property: KProperty<*>, source: Map<String, String>? ->
        source?.let { parser(dsl, it) } ?: run {
            // For example, String? given no data yields null quietly, while String reports this
            // error.
            if (!property.returnType.isMarkedNullable) {
                dsl.err("vault: src for path: $path is null yet the return type is not marked as nullable!!")
            }
            null
        }
    } as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>

/**
 * Passes null both when the map is missing and when the field is absent, leaving that case to the
 * parser.
 */
public inline fun <reified V> KataKonf.vaultParser(
    path: String,
    field: String,
    noinline parser: (cx: ResDsl, thisRef: Any, property: KProperty<*>, source: String?) -> V,
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> =
    vaultMapParser(path) { dsl: ResDsl, thisRef: Any, property: KProperty<*>, source: Map<String, String>? ->
        parser(dsl, thisRef, property, source?.get(field))
    }

@Suppress("UNCHECKED_CAST")
public inline fun <reified V> KataKonf.vault(
    path: String,
    field: String,
    noinline parser: ResDsl.(source: String) -> V,
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> =
    vaultMapParser<V?>(path) { dsl: ResDsl, _: Any, property: KProperty<*>, source: Map<String, String>? ->
        source?.get(field)?.let { parser(dsl, it) } ?: run {
            // This branch covers both a missing map and a missing field.
            if (!property.returnType.isMarkedNullable) {
                dsl.err("vault: src for path: $path is null yet the return type is not marked as nullable!!")
            }
            null
        }
    } as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>

// Decodes the field with the built-in string parser for V; read as V?, a missing field stays null
// for a nullable property.
@Suppress("UNCHECKED_CAST")
public inline fun <reified V : Any> KataKonf.vault(path: String, field: String): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> =
    vault<V?>(path, field, StringParsers.parser<V>()) as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>
