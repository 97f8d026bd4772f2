/*
 * Exercises KataKonf property delegates end to end: each nested class declares delegated
 * properties over a KataKonf, and each test builds a KataKonf with KataKonfDsl, registers sources
 * for lenses, then reads those properties. Keys are resolved from class and property @Prefix
 * annotations, withPrefix, and nested() paths, and the key is looked up in the source registered
 * for the lens. Values are read lazily on first access and cached, unless the property carries
 * @EvaluateAlways. A failed read is not cached, and a missing value fails only when the property
 * type is non-nullable.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.annotations.Prefix
import tech.callabex.kata.konfig.args.ProgramArgsLens
import tech.callabex.kata.konfig.args.arg
import tech.callabex.kata.konfig.args.argParser
import tech.callabex.kata.konfig.env.EnvVarLens
import tech.callabex.kata.konfig.env.EnvVarSource
import tech.callabex.kata.konfig.env.env
import tech.callabex.kata.konfig.env.envParser
import tech.callabex.kata.konfig.retriever.KataKonfRetrieversLens
import tech.callabex.kata.konfig.retriever.get
import tech.callabex.kata.konfig.system_properties.SystemPropertiesLens
import tech.callabex.kata.konfig.system_properties.SystemPropertiesSource
import tech.callabex.kata.konfig.system_properties.sysprop
import tech.callabex.kata.result.Message
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KataKonfTest {

    /**
     * Each call builds a fresh KataKonf whose only source is an EnvVarSource over the given pairs,
     * so a property can see only those keys.
     */
    private fun envKonf(vararg kv: Pair<String, String>) = KataKonfDsl { EnvVarLens.source(EnvVarSource(mapOf(*kv))) }

    @Prefix("db")
    class Db(konf: KataKonf) {
        val url: String by konf.env("url")
        @Prefix("other")
        val port: Int by konf.env("port")
    }

    /**
     * Deep is only reached through Inner.deep, so its key "v" is read as "inner.deep.v", or as
     * "p.inner.deep.v" under a "p" prefix.
     */
    class Deep(konf: KataKonf) {
        val v: Int by konf.env("v")
    }

    class Inner(konf: KataKonf) {
        val name: String by konf.env("name")
        /**
         * nested() builds the child with a KataKonf whose path is extended by "deep", so the
         * child's own keys resolve below the parent's path.
         */
        val deep: Deep by konf.nested("deep") { Deep(this) }
    }

    class Outer(konf: KataKonf) {
        val inner: Inner by konf.nested("inner") { Inner(this) }
    }

    /**
     * Both properties read key N. The test relies on once keeping its first successful value and
     * always reading the source again on every access.
     */
    class Reads(konf: KataKonf) {
        val once: Int by konf.env("N")
        @EvaluateAlways
        val always: Int by konf.env("N")
    }

    @Test
    fun `sources lenses prefixes and nesting`() {
        val root = EnvVarSource(mapOf("a" to "1"))
        // The unary plus adds a lens and its root directly. The lens lookup then returns an Ok
        // that holds the very same source instance.
        val konf = KataKonfDsl { +LensRootPair(EnvVarLens, root) }
        assertEquals(root, EnvVarLens[konf].let { (it as tech.callabex.kata.result.Ok).value })
        // If no source is registered, the lens returns a Message value instead of throwing. Its
        // text names the lens alias and the source type the lens needs.
        val missing = ProgramArgsLens[konf] as Message
        assertEquals("KataKonf aliased by ProgramArgs needs a source added for kotlin.Array into KataKonf", missing.msg)

        // Trace: the withPrefix root "app", the class prefix "db" and the key "url" join into
        // "app.db.url". The port property's own prefix gives "app.other.port", which parses to
        // 5432.
        val db = Db(envKonf("app.db.url" to "jdbc:x", "app.other.port" to "5432").withPrefix("app"))
        assertEquals("jdbc:x", db.url)
        assertEquals(5432, db.port)

        val outer = Outer(envKonf("inner.name" to "n", "inner.deep.v" to "3"))
        assertEquals("n", outer.inner.name)
        assertEquals(3, outer.inner.deep.v)
        // The withPrefix root comes before the nested path, so Deep.v is looked up as
        // "p.inner.deep.v".
        val prefixed = Outer(envKonf("p.inner.deep.v" to "4").withPrefix("p"))
        assertEquals(4, prefixed.inner.deep.v)
    }

    @Test
    fun `values are read once unless EvaluateAlways and failures are retried`() {
        // A mutable map is handed to the source and then changed later in the test. The assertions
        // rely on the source reading the map on each lookup rather than copying it.
        val map = mutableMapOf<String, String>()
        val reads = Reads(KataKonfDsl { EnvVarLens.source(EnvVarSource(map)) })
        // The first read fails because N is absent and the property is a non-nullable Int. The
        // message has two lines: the property being set, then the cause from the lens.
        val e = assertFailsWith<KataKonfException> { reads.once }
        assertEquals(
            listOf(
                "Attempting to set value for tech.callabex.kata.konfig.KataKonfTest.Reads.once",
                "env: src for key: N is null yet the return type is not marked as nullable!!"
            ),
            e.message!!.lines()
        )
        // After the failure a read is attempted again, so a failed read does not block a later
        // successful one.
        map["N"] = "1"
        assertEquals(1, reads.once)
        assertEquals(1, reads.always)
        // Once N is changed to 2, once still returns its cached 1, while always reads the source
        // again and sees 2.
        map["N"] = "2"
        assertEquals(1, reads.once)
        assertEquals(2, reads.always)
    }

    @Test
    fun `a missing source names the lens in the exception`() {
        class NoSource(konf: KataKonf) { val x: Int by konf.env("x") }
        // An empty DSL registers no sources, so the second message line names the EnvVar alias and
        // the EnvVarSource type it needs.
        val e = assertFailsWith<KataKonfException> { NoSource(KataKonfDsl { }).x }
        assertEquals("KataKonf aliased by EnvVar needs a source added for tech.callabex.kata.konfig.env.EnvVarSource into KataKonf", e.message!!.lines()[1])
    }

    /**
     * Only indices 0 and 1 are supplied in the test, so indices 2, 5 and 6 have no value. Index 2
     * goes to a parser that accepts null, index 5 is nullable, and index 6 must fail.
     */
    class Args(konf: KataKonf) {
        val count: Int by konf.arg(0)
        val name: String by konf.arg(1) { it.reversed() }
        /**
         * argParser passes the raw, possibly null value, so the missing index 2 yields the text
         * "raw=null".
         */
        val raw: String by konf.argParser(2) { _, property, src -> "${property.name}=$src" }
        val missing: Long? by konf.arg(5)
        val required: Int by konf.arg(6)
    }

    @Test
    fun `program arguments`() {
        val args = Args(KataKonfDsl { ProgramArgsLens.source(arrayOf("3", "abc")) })
        assertEquals(3, args.count)
        assertEquals("cba", args.name)
        assertEquals("raw=null", args.raw)
        assertNull(args.missing)
        assertFailsWith<KataKonfException> { args.required }
        // "x" cannot be parsed as an Int, so reading count throws rather than returning a default.
        assertFailsWith<KataKonfException> { Args(KataKonfDsl { ProgramArgsLens.source(arrayOf("x")) }).count }
    }

    @Test
    fun `the MyKonf example prints both arguments`() {
        // System.out is swapped for a buffer and restored in finally, so a failing main still
        // leaves later output going to the console. Only the first two printed lines are compared.
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try { main(arrayOf("7", "hello")) } finally { System.setOut(old) }
        assertEquals(listOf("a=7", "b=HELLO"), out.toString().lines().take(2))
    }

    class Env(konf: KataKonf) {
        val port: Int by konf.env("PORT")
        val host: String by konf.env("HOST") { it.uppercase() }
        /**
         * envParser hands the lambda the nullable raw value, so an absent key can be turned into a
         * fallback like "absent".
         */
        val seen: String by konf.envParser("NONE") { _, _, src -> src ?: "absent" }
        val optional: Boolean? by konf.env("FLAG")
    }

    @Test
    fun `environment variables`() {
        val env = Env(envKonf("PORT" to "80", "HOST" to "local"))
        assertEquals(80, env.port)
        assertEquals("LOCAL", env.host)
        assertEquals("absent", env.seen)
        assertNull(env.optional)
        class Path(konf: KataKonf) { val path: String? by konf.env("PATH") }
        // EnvVarSource.system reads the real process environment. The property is nullable so the
        // check holds even when PATH is not set.
        assertEquals(System.getenv("PATH"), Path(KataKonfDsl { EnvVarLens.source(EnvVarSource.system) }).path)
    }

    /**
     * Each lens helper appears twice, once with a nullable property and once with a non-nullable
     * one. This checks that the conversion lambda is skipped for a missing value and that only the
     * non-nullable form fails.
     */
    class Missing(konf: KataKonf) {
        val env: Int? by konf.env("GONE") { it.toInt() }
        val get: Int? by konf.get("gone") { it.toInt() }
        val sysprop: Int? by konf.sysprop("gone") { it.toInt() }
        @EvaluateAlways
        val syspropAlways: Int? by konf.sysprop("gone") { it.toInt() }
        val arg: Int? by konf.arg(4) { it.toInt() }
        val generic: Int? by konf.genericValueParser(EnvVarLens, "gone") { it.toInt() }
        val present: Int? by konf.env("HERE") { it.toInt() }
        val envRequired: Int by konf.env("GONE") { it.toInt() }
        val getRequired: Int by konf.get("gone") { it.toInt() }
        val syspropRequired: Int by konf.sysprop("gone") { it.toInt() }
        @EvaluateAlways
        val syspropAlwaysRequired: Int by konf.sysprop("gone") { it.toInt() }
        val argRequired: Int by konf.arg(4) { it.toInt() }
        val genericRequired: Int by konf.genericValueParser(EnvVarLens, "gone") { it.toInt() }
    }

    @Test
    fun `parser lambdas read a missing value as null only for a nullable property`() {
        // Every lens gets a source without "gone". Only one program argument is given, so index 4
        // is missing too. Only "HERE" exists, so only present is converted.
        val m = Missing(KataKonfDsl {
            EnvVarLens.source(EnvVarSource(mapOf("HERE" to "40")))
            KataKonfRetrieversLens.source(EnvVarSource(emptyMap()))
            SystemPropertiesLens.source(SystemPropertiesSource(emptyMap()))
            ProgramArgsLens.source(arrayOf("1"))
        })
        assertEquals(listOf(null, null, null, null, null, null), listOf(m.env, m.get, m.sysprop, m.syspropAlways, m.arg, m.generic))
        assertEquals(40, m.present)
        // All six required reads must fail with the same "is null yet the return type is not
        // marked as nullable!!" ending, whichever lens they use.
        for (read in listOf({ m.envRequired }, { m.getRequired }, { m.syspropRequired }, { m.syspropAlwaysRequired }, { m.argRequired }, { m.genericRequired })) {
            val e = assertFailsWith<KataKonfException> { read() }
            assertTrue(e.message!!.endsWith("is null yet the return type is not marked as nullable!!"), e.message)
        }
    }
}
