/*
 * Tests the Konfig model: a Konfig holds a KataMap of KonfigRoot sources, and KonfigLens values
 * set and read one source type in that map. Delegated properties are built from a map, a lens and
 * a parser, and are read from Java Properties, system property maps and Jackson YAML trees. Parser
 * helpers convert a KonfigParser to check for null sources or null values, or wrap it in an
 * interceptor. A missing source or a failed parse surfaces as a KonfigException whose second line
 * carries the cause.
 */
package tech.callabex.kata.konfig

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.jackson.JsonNodeParsers
import tech.callabex.kata.konfig.jackson.YamlFoci
import tech.callabex.kata.konfig.jackson.YamlProps
import tech.callabex.kata.konfig.jackson.YamlProps.yaml
import tech.callabex.kata.konfig.properties.Properties
import tech.callabex.kata.konfig.properties.Properties.prop
import tech.callabex.kata.konfig.sysprops.SystemProperties
import tech.callabex.kata.konfig.sysprops.SystemProperties.sysprop
import tech.callabex.kata.konfig.sysprops.SystemPropertiesMap
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Message
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.context
import tech.callabex.kata.result.message
import tech.callabex.kata.result.ok
import kotlin.reflect.KProperty
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import java.util.Properties as JavaProperties

class KonfigTest {

    /**
     * Builds a java.util.Properties holding exactly the given pairs, in order, through
     * setProperty.
     */
    private fun javaProps(vararg kv: Pair<String, String>) = JavaProperties().apply { kv.forEach { (k, v) -> setProperty(k, v) } }

    /**
     * Each property here pairs the same custom lens with a different parser helper, so every
     * helper is tested against a single Properties source.
     */
    class Parsed(m: KataMap<String, KonfigRoot>, lens: KonfigLens<JavaProperties>) {
        val plain: String by m.konfigProperty(lens, sourceParser<JavaProperties, String> { it.getProperty("a") })
        /**
         * okParser ignores the source and always yields 5. It still needs the lens to find a
         * source, as the empty-map read further down shows.
         */
        val fixed: Int by m.konfigProperty(lens, okParser(5))
        /**
         * The parser always returns the given Err, and its message "nope" becomes the second line
         * of the thrown KonfigException.
         */
        val failed: Int by m.konfigProperty<JavaProperties, KonfigLens<JavaProperties>, Int>(lens, errParser(Err.message("nope")))
        /**
         * The checker interceptor is called with a null source on purpose, and the test expects
         * the nullable property to end up null.
         */
        val checked: String? by m.konfigProperty(lens) { _: JavaProperties, r: Any?, k: KProperty<*> ->
            propertyCheckerInterceptor<String, String> { s, _, _ -> Res.ok(s) }(null, r, k)
        }
        /**
         * toNonnullValue turns an Ok(null) into a failure whose text is "value must not be null".
         */
        val notNull: String by m.konfigProperty(lens, { _: JavaProperties, _: Any?, _: KProperty<*> -> Res.ok(null as String?) }.toNonnullValue())
        /**
         * toCheckSourceNotnull lets the contextual parser run only when the source is present. The
         * source is present here, so the result is "x".
         */
        val source: String by m.konfigProperty(lens, contextualParser<JavaProperties?, String> { _, _, _ -> "x" }.toCheckSourceNotnull())
        val narrowed: String by m.konfigProperty(lens, { _: JavaProperties, _: Any?, _: KProperty<*> -> Res.ok<String?>("n") }.toNonnullSource())
    }

    @Test
    fun `lens sources and parser helpers`() {
        val props = javaProps("a" to "A")
        // set takes a list of Properties and returns a function from Konfig to Konfig, which is
        // applied to Konfig.empty.
        val konfig = Properties.lens.set(listOf(props))(Konfig.empty)
        assertEquals(Ok(listOf(props)), Properties.lens[konfig])
        // The lens can read both from a whole Konfig and from its bare sources map.
        assertEquals(Ok(listOf(props)), Properties.lens[konfig.sources])
        // A source type that was never set gives a Message naming that type, not an exception.
        assertEquals(
            Message("You must add a source for tech.callabex.kata.konfig.sysprops.SystemPropertiesMap into Konfig!"),
            SystemProperties.lens[konfig]
        )
        val lens = KonfigLens<JavaProperties>("props")
        val parsed = Parsed(lens.set(props)(Konfig.empty).sources, lens)
        assertEquals("A", parsed.plain)
        assertEquals(5, parsed.fixed)
        val e = assertFailsWith<KonfigException> { parsed.failed }
        assertEquals(listOf("Attempting to set value for tech.callabex.kata.konfig.KonfigTest.Parsed.failed", "nope"), e.message!!.lines())
        assertNull(parsed.checked)
        assertEquals("value must not be null", assertFailsWith<KonfigException> { parsed.notNull }.message!!.lines()[1])
        assertEquals("x", parsed.source)
        assertEquals("n", parsed.narrowed)
        // With an empty map the lens finds no source, so even the constant okParser property
        // throws.
        assertFailsWith<KonfigException> { Parsed(KataMap.empty(), lens).fixed }

        // The interceptor takes the inner parser p and returns a parser that calls p and doubles
        // its unwrapped value. Applying it yields a Res, hence the cast to Ok.
        val doubled = interceptor<JavaProperties, Int> { p -> { s, r, k -> Res.ok(value(p(s, r, k)) * 2) } }
        val wrapped = (doubled(okParser(4)) as Ok).value
        // Trace: okParser(4) yields 4, and the wrapper doubles it to Ok(8). The property argument
        // is only there to fill the signature.
        assertEquals(Ok(8), wrapped(props, null, Parsed::fixed))
    }

    /**
     * prop with a key reads that key. prop without a key, or with only a parser, uses the Kotlin
     * property name as the key.
     */
    class FromProps(m: KataMap<String, KonfigRoot>) {
        val port: Int by m.prop("port")
        val host: String by m.prop("host", StringParsers.string)
        val upper: String by m.prop("host") { src: String?, _: Any?, _: KProperty<*> -> Res.ok(src!!.uppercase()) }
        val missing: Int? by m.prop("nope")
        val required: Int by m.prop("nope")
        val name: String by m.prop()
        val size: Int by m.prop(StringParsers.int)
        val other: Int? by m.prop(StringParsers.int)
        val shout: String by m.prop { src: String?, _: Any?, _: KProperty<*> -> Res.ok("$src!") }
    }

    @Test
    fun `java properties, first holder of a key wins`() {
        // Two Properties are given in order. The first one that holds a key wins, so port is 1,
        // not 2, while size and shout come from the second.
        val konfig = Properties.lens.set(
            listOf(javaProps("port" to "1", "host" to "h", "name" to "n"), javaProps("port" to "2", "size" to "3", "shout" to "s"))
        )(Konfig.empty)
        val p = FromProps(konfig.sources)
        assertEquals(1, p.port)
        assertEquals("h", p.host)
        assertEquals("H", p.upper)
        assertNull(p.missing)
        val e = assertFailsWith<KonfigException> { p.required }
        assertEquals("Attempting to set value for tech.callabex.kata.konfig.KonfigTest.FromProps.required", e.message!!.lines()[0])
        assertEquals("n", p.name)
        assertEquals(3, p.size)
        // No Properties holds "other", so this nullable property reads null even though a parser
        // is given.
        assertNull(p.other)
        assertEquals("s!", p.shout)
    }

    /**
     * A lambda with a String source runs only when the property exists. A lambda with a String?
     * source also gets null for a missing key, as seen seeks.
     */
    class Sys(m: KataMap<String, KonfigRoot>) {
        val port: Int by m.sysprop("app.port")
        val host: String by m.sysprop("app.host") { src: String, _: Any?, _: KProperty<*> -> Res.ok(src.uppercase()) }
        val seen: String by m.sysprop("none") { src: String?, _: Any?, _: KProperty<*> -> Res.ok("$src") }
        val missing: Int? by m.sysprop("none")
        val required: Int by m.sysprop("none")
        val user: String by m.sysprop()
        val shout: String by m.sysprop { src: String, _: Any?, _: KProperty<*> -> Res.ok("$src!") }
    }

    @Test
    fun `system properties on a Konfig`() {
        val map = SystemPropertiesMap(mapOf("app.port" to "90", "app.host" to "h", "user" to "u", "shout" to "s"))
        val sys = Sys(SystemProperties.lens.set(map)(Konfig.empty).sources)
        assertEquals(90, sys.port)
        assertEquals("H", sys.host)
        // The missing key passes null to the lambda, and the string template turns it into the
        // text "null".
        assertEquals("null", sys.seen)
        assertNull(sys.missing)
        assertFailsWith<KonfigException> { sys.required }
        assertEquals("u", sys.user)
        assertEquals("s!", sys.shout)
    }

    enum class Mode { FAST, SLOW }

    /**
     * Db gets a Konfig focused on the "db" subtree, so "url" and "pool.size" resolve relative to
     * it.
     */
    class Db(konfig: Konfig) {
        val m = konfig.sources
        val url: String by m.yaml("url", JsonNodeParsers.string)
        /**
         * A dotted path walks nested YAML mappings, so "pool.size" reaches 4 under pool.
         */
        val pool: Int? by m.yaml<Int>("pool.size")
    }

    class Server(m: KataMap<String, KonfigRoot>) {
        val port: Int? by m.yaml<Int>("server.port")
        val missing: Int? by m.yaml<Int>("server.none")
        val required: Int by m.yaml("server.none", JsonNodeParsers.int)
        val wide: Long by m.yaml("server.port", JsonNodeParsers.long)
        val wideUnsigned: ULong by m.yaml("server.port", JsonNodeParsers.uLong)
        val mode: Mode by m.yaml("server.mode", JsonNodeParsers.enum<Mode, Mode>())
        val host: String by m.yaml("server.host", upper)
        val tag: String by m.yaml("server.host", bang)
        /**
         * Passing ::Db as the konstructor builds a nested config object from the "db" node.
         */
        val db: Db by m.yaml("db", ::Db)
        /**
         * Without a path, the property name "name" is used as the YAML key.
         */
        val name: String? by m.yaml<String>()
        val label: String by m.yaml(text)

        /**
         * upper takes the parent object and the property as extra arguments, while bang and text
         * use only the node receiver. Both forms are accepted by yaml().
         */
        companion object {
            val upper: JsonNode.(Any, KProperty<*>) -> Res<String> = { _, _ -> Ok(textValue().uppercase()) }
            val bang: JsonNode.() -> Res<String> = { Ok(textValue() + "!") }
            val text: JsonNode.() -> Res<String> = { Ok(textValue()) }
        }
    }

    @Test
    fun `yaml read by path, by name and through a konstructor`() {
        val text = """
            server:
              port: 8080
              mode: SLOW
              host: local
            db:
              url: jdbc:x
              pool:
                size: 4
            name: app
            label: L
        """.trimIndent()
        // Jackson's YAMLMapper parses the text into a JsonNode tree, and YamlFoci wraps a list of
        // such trees as the lens source.
        val tree: JsonNode = YAMLMapper().readTree(text)
        val konfig = YamlProps.lens.set(YamlFoci(listOf(tree)))(Konfig.empty)
        val server = Server(konfig.sources)
        assertEquals(8080, server.port)
        assertEquals(8080L, server.wide)
        assertEquals(8080uL, server.wideUnsigned)
        assertNull(server.missing)
        val e = assertFailsWith<KonfigException> { server.required }
        // A missing path with a required parser fails, and the message shows the path as
        // double-quoted segments joined by dots.
        assertEquals("Error parsing yaml into kotlin.Any for path: \"server\".\"none\"", e.message!!.lines()[1])
        assertEquals(Mode.SLOW, server.mode)
        assertEquals("LOCAL", server.host)
        assertEquals("local!", server.tag)
        assertEquals("jdbc:x", server.db.url)
        assertEquals(4, server.db.pool)
        assertEquals("app", server.name)
        assertEquals("L", server.label)
        // Calling the enum parser directly on the "app" text node gives Err, since Mode has no
        // constant of that name.
        assertIs<Err>(JsonNodeParsers.enum<Mode, Mode>()(tree.get("name"), null, Server::port))
        // An empty Konfig has no YAML source, so even a nullable property throws.
        assertFailsWith<KonfigException> { Server(Konfig.empty.sources).port }
    }
}
