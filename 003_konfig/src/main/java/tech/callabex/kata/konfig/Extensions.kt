/*
 * Builds property delegate providers that read configuration values through a KataKonf.
 * propertyDelegateParser runs a ResDsl block and turns an Err into a KataKonfException that names
 * the owning class and the property. Every other builder goes through it. The key builders join,
 * with dots, the KataKonf prefix, then the property's @Prefix or else its class's @Prefix, then
 * the key. They then read the joined key from the retriever that the lens picks out of the
 * KataKonf.
 */
package tech.callabex.kata.konfig

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.full.findAnnotation
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.annotations.Prefix
import tech.callabex.kata.konfig.retriever.KataKonfRetriever
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res

/**
 * The provider runs once per delegated property. Its returned delegate either caches the value or
 * recomputes it on each read.
 */
public inline fun <reified V> propertyDelegateParser(
    crossinline providerFn: ResDsl.(thisRef: Any, property: KProperty<*>) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> = PropertyDelegateProvider { thisRef, property ->
    val logic: () -> V = {
        when (val outcome = res { providerFn(thisRef, property) }) {
            is Ok -> outcome.value
            is Err -> throw KataKonfException(outcome.context("Attempting to set value for ${thisRef::class.qualifiedName ?: "anonymous-type"}.${property.name}"))
        }
    }
    // without @EvaluateAlways the value is computed once, on first access
    when (property.findAnnotation<EvaluateAlways>()) {
        null -> {
            // Each property gets its own lazy delegate, guarded by the lazy default of
            // synchronized initialization. If logic throws, nothing is cached, so the next read
            // tries again.
            val lazyValue: V by lazy(logic)
            ReadOnlyProperty { _, _ ->
                lazyValue
            }
        }
        else -> ReadOnlyProperty { _, _ ->
            logic()
        }
    }
}

public inline fun <
        reified V,
        ROOT : KataKonfRetriever,
        LENS : KataKonfLens<out ROOT>
        > KataKonf.genericContextualParser(
    lens: LENS,
    key: String,
    crossinline parser: ResDsl.(thisRef: Any, property: KProperty<*>, src: String?) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> = propertyDelegateParser { thisRef: Any, property ->
    val builtKey = buildString {
        this@genericContextualParser.prefix?.let {
            append(it); append('.')
        }
        (property.findAnnotation<Prefix>()?.prefix
            ?: thisRef::class.findAnnotation<Prefix>()?.prefix)?.let {
            append(it); append('.')
        }
        append(key)
    }
    // The lens is resolved on every evaluation rather than captured, so the current root is used.
    val root = lens.get(this@genericContextualParser).value()
    val src = root.retrieve(builtKey)
    parser(thisRef, property, src)
}

/**
 * A missing list throws directly instead of returning an Err, but the message still gets the
 * property context from propertyDelegateParser.
 */
public fun <
        ROOT : KataKonfRetriever,
        LENS : KataKonfLens<out ROOT>
        > KataKonf.listOfStringsParser(
    lens: LENS,
    key: String,
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, List<String>>> = propertyDelegateParser { thisRef: Any, property ->
    val builtKey = buildString {
        this@listOfStringsParser.prefix?.let {
            append(it); append('.')
        }
        (property.findAnnotation<Prefix>()?.prefix
            ?: thisRef::class.findAnnotation<Prefix>()?.prefix)?.let {
            append(it); append('.')
        }
        append(key)
    }
    val root = lens.get(this@listOfStringsParser).value()
    root.list(builtKey) ?: throw KataKonfException("No list value for Key: $key")
}

/**
 * The builder is declared as V? so that it can return null, and the cast hands callers the V-typed
 * provider.
 */
@Suppress("UNCHECKED_CAST")
public inline fun <
        reified V,
        ROOT : KataKonfRetriever,
        LENS : KataKonfLens<out ROOT>
        > KataKonf.genericValueParser(
    lens: LENS,
    key: String,
    crossinline parser: ResDsl.(String) -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> = genericContextualParser<V?, ROOT, LENS>(lens, key) { _, property, src ->
    src?.let { parser(it) } ?: run {
        // A null source is reported as an error only for a non-nullable property.
        if (!property.returnType.isMarkedNullable) {
            err("env: src for key: $key is null yet the return type is not marked as nullable!!")
        }
        // Reached when the source is missing: for a nullable property this yields null, read as V?
        // so that no cast to V checks it.
        null
    }
} as PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>>

public inline fun <reified V> KataKonf.nested(
    path: String,
    crossinline parser: KataKonf.() -> V
): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> = propertyDelegateParser { thisRef: Any, property ->
    val builtPath = buildString {
        // withPrefix appends to the current prefix, so only the dot after it is added here.
        this@nested.prefix?.let {
            append('.')
        }
        (property.findAnnotation<Prefix>()?.prefix
            ?: thisRef::class.findAnnotation<Prefix>()?.prefix)?.let {
            append(it); append('.')
        }
        append(path)
    }
    // The parser's receiver is the prefixed KataKonf, so the delegates inside it resolve their
    // keys under that path.
    this@nested.withPrefix(builtPath).parser()
}
