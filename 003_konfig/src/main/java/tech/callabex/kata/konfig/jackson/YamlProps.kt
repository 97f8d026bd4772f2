/*
 * Builds read-only property delegates that pull typed values out of a map of konfig roots, and
 * each delegate records the alias of the "yaml" lens as its opticName. Every overload is an
 * extension on KataMap<String, KonfigRoot>, and the string-path overloads wrap the path in
 * JsonPath before delegating. Parsers that take a JsonNode end in JsonNodeParserDelegate, and
 * parsers that take a Konfig end in ConstructorPathDelegate. Overloads without a path return a
 * PropertyDelegateProvider, so the path is taken from the declared property's name.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.Konfig
import tech.callabex.kata.konfig.KonfigLensImpl
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.contextualParser
import tech.callabex.kata.result.Res

/** Property delegates reading from the konfig root behind the "yaml" lens. */
public object YamlProps {
    /**
     * Its alias becomes the opticName of every delegate built here, so changing it changes the
     * name they all carry.
     */
    public val lens: KonfigLensImpl<YamlFoci> = KonfigLensImpl("yaml", YamlFoci::class)

    /**
     * With no parser supplied, the reified V selects a parser from JsonNodeParsers and makes it
     * nullable, which is why the delegate's type is V? rather than V.
     */
    public inline fun <reified V : Any> KataMap<String, KonfigRoot>.yaml(
            path: JsonPath
    ): ReadOnlyProperty<Any, V?> = yaml(path, contextualParser(JsonNodeParsers.parser<V>().nullable()))

    public inline fun <reified V : Any> KataMap<String, KonfigRoot>.yaml(
            path: String
    ): ReadOnlyProperty<Any, V?> = yaml<V>(JsonPath(path))

    /**
     * The JvmName keeps this apart from the Konfig.() -> V overload, since both erase to a
     * JsonPath plus a Function1.
     */
    @JvmName("yaml-SourceParser")
    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
            path: JsonPath,
            noinline parser: JsonNode.() -> Res<V>
    ): ReadOnlyProperty<Any, V> {
        // the source parser ignores the owner and the property
        val nodeParser: JsonNode.(Any, KProperty<*>) -> Res<V> = { _, _ -> parser() }
        // Widening the parser to the owner-and-property form lets it reuse the
        // JsonNodeParserDelegate overload.
        return yaml(path, nodeParser)
    }

    @JvmName("yaml-stringpath")
    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
            path: String,
            noinline parser: JsonNode.() -> Res<V>
    ): ReadOnlyProperty<Any, V> = yaml(JsonPath(path), parser)

    /**
     * Named for the JVM because this overload and the Konfig-parser overload both erase to a
     * JsonPath plus a Function3.
     */
    @JvmName("yaml-JsonNode")
    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
            path: JsonPath,
            noinline parser: JsonNode.(Any, KProperty<*>) -> Res<V>
    ): ReadOnlyProperty<Any, V> = JsonNodeParserDelegate(
        opticName = lens.alias,
        source = this,
        parser = parser,
        path = path
    )

    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
            path: String,
            noinline parser: JsonNode.(Any, KProperty<*>) -> Res<V>
    ): ReadOnlyProperty<Any, V> = yaml(JsonPath(path), parser)

    /**
     * The parser receives a Konfig instead of a JsonNode, and ConstructorPathDelegate does the
     * reading.
     */
    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
            path: JsonPath,
            noinline parser: Konfig.(Any, KProperty<*>) -> Res<V>
    ): ReadOnlyProperty<Any, V> = ConstructorPathDelegate(
        opticName = lens.alias,
        source = this,
        path = path,
        parser = parser
    )

    @JvmName("yaml-Konfig")
    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
            path: String,
            noinline parser: Konfig.(Any, KProperty<*>) -> Res<V>
    ): ReadOnlyProperty<Any, V> = yaml(JsonPath(path), parser)

    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
        path: JsonPath,
        noinline konstructor: Konfig.() -> V
    ): ReadOnlyProperty<Any, V> = yaml(path, contextualParser { src: Konfig, _, _ -> konstructor(src) })

    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
        path: String,
        noinline konstructor: Konfig.() -> V
    ): ReadOnlyProperty<Any, V> = yaml(JsonPath(path), konstructor)

    /**
     * provideDelegate runs when the delegated property is initialized, so a property named port
     * reads the path port.
     */
    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
        noinline konstructor: Konfig.() -> V
    ): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> = PropertyDelegateProvider { _, property ->
        yaml(JsonPath(property.name), konstructor)
    }

    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
        noinline parser: JsonNode.(Any, KProperty<*>) -> Res<V>
    ): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> = PropertyDelegateProvider { _, property ->
        yaml(JsonPath(property.name), parser)
    }

    /**
     * This shares its JvmName with the path-taking source-parser overload, and the missing path
     * argument keeps the two JVM signatures distinct.
     */
    @JvmName("yaml-SourceParser")
    public inline fun <reified V> KataMap<String, KonfigRoot>.yaml(
        noinline parser: JsonNode.() -> Res<V>
    ): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V>> = PropertyDelegateProvider { _, property ->
        yaml(JsonPath(property.name), parser)
    }

    /**
     * Combines the property-name path with the nullable parser chosen from the reified V.
     */
    public inline fun <reified V : Any> KataMap<String, KonfigRoot>.yaml(
    ): PropertyDelegateProvider<Any, ReadOnlyProperty<Any, V?>> = PropertyDelegateProvider { _, property ->
        yaml<V>(JsonPath(property.name))
    }
}
