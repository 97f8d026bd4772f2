/*
 * Wires two LensRootPair instances and a konf-built SomeConfig into one module, then checks
 * lookups with KonfScope, concurrent first requests, and what happens without KonfScope, where no
 * KataKonf can be found.
 */
package tech.callabex.kata.konf.kdi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kata.konfig.LensRootPair
import tech.callabex.kata.konfig.args.ProgramArgsLens
import tech.callabex.kata.konfig.args.arg
import tech.callabex.kata.konfig.env.EnvVarLens
import tech.callabex.kata.konfig.env.EnvVarSource
import tech.callabex.kata.konfig.env.env
import tech.callabex.kdi.KdiException
import tech.callabex.kdi.data_structure.Kdi
import tech.callabex.kdi.dsl.module
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class KonfKdiTest {

    /**
     * name comes from program argument 0 and port from env var PORT parsed as Int.
     */
    class SomeConfig(konf: KataKonf) {
        val name: String by konf.arg(0)
        val port: Int by konf.env("PORT")
    }

    private val app = module {
        instance(LensRootPair(ProgramArgsLens, arrayOf("svc")), "args")
        instance(LensRootPair(EnvVarLens, EnvVarSource(mapOf("PORT" to "8080"))), "env")
        konf { SomeConfig(this) }
    }

    @Test
    fun `KonfScope builds one KataKonf from every LensRootPair`() = runBlocking<Unit> {
        val kdi = Kdi.start(listOf(app), KonfScope)
        val konf = kdi.get<KataKonf>()
        assertEquals(EnvVarSource(mapOf("PORT" to "8080")), (EnvVarLens[konf] as tech.callabex.kata.result.Ok).value)
        val config = kdi.get<SomeConfig>()
        assertEquals("svc", config.name)
        assertEquals(8080, config.port)
        // konf caches the instance it creates, so a second get returns the same object.
        assertSame(config, kdi.get<SomeConfig>())
    }

    @Test
    fun `concurrent first requests share one instance`() = runBlocking<Unit> {
        val kdi = Kdi.start(listOf(app), KonfScope)
        // Twenty gets on Dispatchers.Default race on first creation, and the mutex in konf must
        // leave a single instance.
        val configs = (1..20).map { async(Dispatchers.Default) { kdi.get<SomeConfig>() } }.awaitAll()
        assertEquals(1, configs.toSet().size)
    }

    @Test
    fun `without a KataKonf every request fails`() = runBlocking<Unit> {
        // Without KonfScope no KataKonf is registered; repeat(2) shows a failed lookup caches
        // nothing, so the second call fails the same way.
        val kdi = Kdi.start(listOf(app))
        repeat(2) {
            val e = assertFailsWith<KdiException> { kdi.get<SomeConfig>() }
            assertTrue("tech.callabex.kata.konfig.KataKonf" in e.message!!, e.message)
        }
    }
}
