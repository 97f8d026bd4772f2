/*
 * Tests the Res type: res and suspendRes run a block where value() unwraps an Ok or returns early
 * with the Err. catch, err and context build Thrown, Message and Context errors. Context keeps
 * earlier messages newest first plus any throwable, and a throw not caught inside the block
 * becomes UncaughtThrown.
 */
package tech.callabex.kata.result

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tech.callabex.kata.list.KataList.Companion.katalist
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame

class ResTest {

    private val boom = IllegalStateException("boom")

    @Test
    fun `res block short-circuits on Err and wraps what it catches`() {
        // value() works both as an extension and as a function taking the Res.
        assertEquals(Ok(3), res { Res.ok(1).value() + value(Res.ok(2)) })
        val message = Err.message("first")
        var after = false
        // The Err stops the block at value(), so the assignment after it never runs, and the same
        // Err instance is returned.
        assertSame(message, res { message.value(); after = true })
        assertEquals(false, after)
        assertEquals(Message("m"), res { err("m") })
        assertEquals(Thrown(boom, "t"), res { err(boom, "t") })
        // Context can be attached to a caught throw as an extension, as a wrapping function, or
        // through value's lambda. Each gives Thrown with that text.
        assertEquals(Thrown(boom, "ctx"), res { catch { throw boom }.context { "ctx" } })
        assertEquals(Thrown(boom, "ctx2"), res { context(catch { throw boom }) { "ctx2" } })
        assertEquals(Thrown(boom, "ctx3"), res { catch<Int> { throw boom }.value { "ctx3" } })
        // value() without a context still keeps the original throwable in the Thrown.
        val default = res { catch { throw boom }.value() } as Thrown
        assertSame(boom, default.thrown)
        assertEquals(Ok(5), res { catch { 5 }.value() })
        // valueOr swaps an Err for the given default instead of ending the block.
        assertEquals(Ok(7), res { message.valueOr(7) })
        assertSame(message, res { message.execute() })
        // A throw outside catch is not propagated; res returns it as UncaughtThrown.
        assertEquals(UncaughtThrown(boom), res { throw boom })
    }

    @Test
    fun `context keeps earlier messages and the throwable`() {
        // Context puts the newest message first and keeps the throwable from the earlier Thrown.
        val ctx = Err.thrown(boom, "low").context("high")
        assertEquals(Context(katalist("high", "low"), boom), ctx)
        assertEquals("high", ctx.context)
        assertSame(boom, ctx.throwable)
        assertEquals(katalist("top", "high", "low") to boom, ctx.context("top").parts)
        assertEquals(Context(katalist("b", "a")), Err.message("a").context("b"))
        // An UncaughtThrown's msg becomes the earlier message when context is added.
        assertEquals(Context(katalist("c", UncaughtThrown(boom).msg), boom), UncaughtThrown(boom).context("c"))
        assertEquals(katalist("m") to null, Err.message("m").parts)
        assertNull(Err.message("m").throwable)
        var built = false
        // On an Ok the context lambda is never called, so built stays false.
        assertEquals(Ok(1), Res.ok(1).context { built = true; "never" })
        assertEquals(false, built)
        assertEquals(Context(katalist("why", "m")), (Err.message("m") as Res<Int>).context { "why" })
    }

    @Test
    fun `suspendRes short-circuits after a suspension`() = runBlocking<Unit> {
        // suspendRes behaves like res across a suspension point such as delay.
        assertEquals(Ok(3), suspendRes { delay(1); Res.ok(1).value() + 2 })
        var after = false
        assertEquals(Message("m"), suspendRes { delay(1); Err.message("m").value(); after = true })
        assertEquals(false, after)
        assertEquals(Message("e"), suspendRes { err("e") })
        assertEquals(Thrown(boom, "t"), suspendRes { err(boom, "t") })
        assertEquals(Thrown(boom, "c"), suspendRes { catch { delay(1); throw boom }.context { "c" } })
        assertSame(boom, (suspendRes { catch { throw boom }.value() } as Thrown).thrown)
        assertEquals(Ok(4), suspendRes { Err.message("x").valueOr(4) })
        assertEquals(Message("x"), suspendRes { Err.message("x").execute() })
        assertIs<UncaughtThrown>(suspendRes { throw boom })
    }
}
