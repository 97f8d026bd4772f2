/*
 * Tests the retriever-based KataKonf helpers: system properties through SystemPropertiesLens, and
 * a KataKonfRetrieversLens source that may be a ListKataKonfRetriever asking several retrievers in
 * order. The generic value and contextual parsers bound to EnvVarLens are covered too. The last
 * test checks StringParsers one by one, including range limits, case rules and enum parsing.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.env.EnvVarLens
import tech.callabex.kata.konfig.env.EnvVarSource
import tech.callabex.kata.konfig.retriever.KataKonfRetriever
import tech.callabex.kata.konfig.retriever.KataKonfRetrieversLens
import tech.callabex.kata.konfig.retriever.ListKataKonfRetriever
import tech.callabex.kata.konfig.retriever.get
import tech.callabex.kata.konfig.retriever.getParser
import tech.callabex.kata.konfig.retriever.listOfStrings
import tech.callabex.kata.konfig.system_properties.SystemPropertiesLens
import tech.callabex.kata.konfig.system_properties.SystemPropertiesSource
import tech.callabex.kata.konfig.system_properties.sysprop
import tech.callabex.kata.konfig.system_properties.syspropParser
import tech.callabex.kata.result.Err
import tech.callabex.kata.result.Ok
import tech.callabex.kata.result.context
import tech.callabex.kata.result.res
import java.math.BigDecimal
import java.math.BigInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

class RetrieverTest {

    /** A retriever that also holds lists, as a library user would hand one in. */
    private class Lists(private val lists: Map<String, List<String>>) : KataKonfRetriever {
        /**
         * retrieve always returns null, so this retriever adds nothing to scalar lookups and only
         * answers list().
         */
        override fun retrieve(name: String): String? = null
        override fun list(name: String): List<String>? = lists[name]
    }

    class Props(konf: KataKonf) {
        val port: Int by konf.sysprop("port")
        val host: String by konf.sysprop("host") { it.uppercase() }
        /**
         * syspropParser passes the raw value, here null for a missing key, giving "raw:null".
         */
        val raw: String by konf.syspropParser("none") { _, property, src -> "${property.name}:$src" }
        val absent: Int? by konf.sysprop("absent")
        val required: Int by konf.sysprop("absent")
        @EvaluateAlways
        val version: String by konf.sysprop("java.version")
    }

    @Test
    fun `system properties`() {
        val props = Props(KataKonfDsl { SystemPropertiesLens.source(SystemPropertiesSource(mapOf("port" to "81", "host" to "h"))) })
        assertEquals(81, props.port)
        assertEquals("H", props.host)
        assertEquals("raw:null", props.raw)
        assertNull(props.absent)
        assertFailsWith<KataKonfException> { props.required }
        // SystemPropertiesSource.system reads the real JVM properties, so version must equal
        // System.getProperty.
        val system = Props(KataKonfDsl { SystemPropertiesLens.source(SystemPropertiesSource.system) })
        assertEquals(System.getProperty("java.version"), system.version)
    }

    class Retrieved(konf: KataKonf) {
        val port: Int by konf.get("port")
        val host: String by konf.get("host") { it.reversed() }
        val seen: String by konf.getParser("none") { _, _, src -> src ?: "none" }
        /**
         * Only the Lists retriever answers list(), so names come from it even though it is last in
         * order.
         */
        val names: List<String> by konf.listOfStrings("names")
        val absent: Long? by konf.get("absent")
        /**
         * This reads through EnvVarLens, whose source is second, so port is 2 and the lambda
         * doubles it to 4.
         */
        val viaEnv: Int by konf.genericValueParser(EnvVarLens, "port") { value(StringParsers.int(it)) * 2 }
        val context: String by konf.genericContextualParser(EnvVarLens, "host") { _, property, src -> "${property.name}=$src" }
        /**
         * The env source provides no list for "names", so this read must throw.
         */
        val noList: List<String> by konf.listOfStringsParser(EnvVarLens, "names")
    }

    @Test
    fun `retrievers are asked in order`() {
        val first = EnvVarSource(mapOf("port" to "1"))
        val second = EnvVarSource(mapOf("port" to "2", "host" to "abc"))
        // Retrievers are asked in list order, so port comes from first as 1. host exists only in
        // second, so the lookup falls through to "abc".
        val list = ListKataKonfRetriever(listOf(first, second, Lists(mapOf("names" to listOf("a", "b")))))
        val konf = KataKonfDsl {
            KataKonfRetrieversLens.source(list)
            EnvVarLens.source(second)
        }
        val r = Retrieved(konf)
        assertEquals(1, r.port)
        assertEquals("cba", r.host)
        assertEquals("none", r.seen)
        assertEquals(listOf("a", "b"), r.names)
        assertNull(r.absent)
        assertEquals(4, r.viaEnv)
        assertEquals("context=abc", r.context)
        assertFailsWith<KataKonfException> { r.noList }
    }

    enum class Color { RED }

    @Test
    fun `string parsers`() {
        // 200 is within the UByte range 0..255 but outside the Byte range -128..127.
        assertEquals(Ok(200.toUByte()), StringParsers.uByte("200"))
        assertIs<Err>(StringParsers.byte("200"))
        assertIs<Err>(StringParsers.uInt("-1"))
        assertEquals(Ok(true), StringParsers.boolean("TRUE"))
        // Letter case is ignored ("TRUE" parses), but surrounding whitespace is not trimmed.
        assertIs<Err>(StringParsers.boolean(" true"))
        // char takes the first character of a longer string and fails on an empty one.
        assertEquals(Ok('a'), StringParsers.char("abc"))
        assertIs<Err>(StringParsers.char(""))
        assertEquals(Ok(BigInteger.TEN), StringParsers.bigInteger("10"))
        assertEquals(Ok(BigDecimal("1.5")), StringParsers.bigDecimal("1.5"))
        assertEquals(Ok(1.5f), StringParsers.float("1.5"))
        assertIs<Err>(StringParsers.long("x"))
        // parser<T>() returns a function run with the res scope as receiver, so it is called
        // inside res.
        assertEquals(Ok(7.toShort()), res { StringParsers.parser<Short>()(this, "7") })
        // parser<T>() has no case for an enum type and fails, while enum<>() below handles enums.
        assertIs<Err>(res { StringParsers.parser<Color>()(this, "RED") })
        assertEquals(Ok(9uL), StringParsers.parserFor<ULong>()("9"))
        assertEquals(Ok(Color.RED), StringParsers.enum<Color, Color>()("RED"))
        val bad = StringParsers.enum<Color, Color>()("red") as Err
        // Enum names match case-sensitively, so "red" fails, and the context names the enum's
        // qualified class.
        assertEquals("cannot parse String into enum tech.callabex.kata.konfig.RetrieverTest.Color", bad.context)
    }
}
