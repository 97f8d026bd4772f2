/*
 * Tests the Either-based result DSL: binding and bindingSuspend run a block that unwraps values
 * with bind and stops at the first Left. An optional context is linked onto the error only when
 * the block fails. catch/reason turns a throw into Thrown, and link builds Linked errors whose
 * reason, cause and parts are read back.
 */
package tech.callabex.kata.result

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import tech.callabex.kata.either.Either
import tech.callabex.kata.either.Left
import tech.callabex.kata.either.Right
import tech.callabex.kata.list.KataList.Companion.katalist
import tech.callabex.kata.result.KataResultDsl.link
import tech.callabex.kata.result.KataResultDsl.ok
import tech.callabex.kata.result.error.KataError
import tech.callabex.kata.result.error.Linked
import tech.callabex.kata.result.error.Message
import tech.callabex.kata.result.error.Thrown
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class KataResultTest {

    private val boom = IllegalStateException("boom")

    @Test
    fun `binding stops at the first Left and links the context only on failure`() {
        // err builds a Left holding a Message.
        val failing: Either<KataError, Int> = KataResultDsl.err("no")
        assertEquals(Right(3), binding { 1.ok.bind() + KataResultDsl.ok(2).bind() })
        assertEquals(Left(Message("no")), binding { failing.bind(); 0 })
        assertEquals(Right(3), binding("ctx") { 3 })
        // On failure the context is linked on top: Linked keeps the original error and the
        // messages newest first, "ctx" then "no".
        assertEquals(Left(Linked(Either.left(Message("no")), katalist("ctx", "no"))), binding("ctx") { failing.bind() })
        // catch turns the throw into Thrown with the reason text. On success, as in the next line,
        // the reason lambda's text is not used.
        assertEquals(Left(Thrown(boom, "why")), binding { catch { throw boom } reason { "why" } })
        assertEquals(Right(5), binding { catch { 5 } reason { "unused" } })
        assertEquals(Left(Message("e")), binding { err("e") })
        assertEquals(Left(Thrown(boom, "e")), binding { err(boom, "e") })
    }

    @Test
    fun `bindingSuspend binds after suspensions`() = runBlocking<Unit> {
        val failing: Either<KataError, Int> = KataResultDsl.err(boom, "no")
        assertEquals(Right(2), bindingSuspend { delay(1); 2.ok.bind() })
        assertEquals(Left(Thrown(boom, "no")), bindingSuspend { delay(1); failing.bind() })
        // A Thrown sits on the right side of the Either inside Linked, and a Message on the left,
        // as the earlier test shows.
        assertEquals(Left(Linked(Either.right(Thrown(boom, "no")), katalist("ctx", "no"))), bindingSuspend("ctx") { failing.bind() })
        assertEquals(Left(Thrown(boom, "why")), bindingSuspend { catch { delay(1); throw boom } reason { "why" } })
        assertEquals(Left(Message("e")), bindingSuspend { err("e") })
    }

    @Test
    fun `errors read back reason cause and parts`() {
        // Each link adds a newer reason. reason returns the newest one, cause returns the original
        // throwable, and parts lists the messages newest first.
        val linked = KataResultDsl.thrown(boom, "low").link("mid").link("top")
        assertEquals("top", linked.reason)
        assertSame(boom, linked.cause)
        assertEquals(KataError.Parts(katalist("top", "mid", "low"), boom), linked.parts)
        val msg = KataResultDsl.message("m").link("up")
        assertNull(msg.cause)
        assertEquals(KataError.Parts(katalist("m")), KataResultDsl.message("m").parts)
        assertEquals(KataError.Parts(katalist("t"), boom), KataResultDsl.thrown(boom, "t").parts)
        // link on a Right returns it unchanged.
        assertEquals(Right(1), KataResultDsl.ok(1).link("ignored"))
        assertEquals(Left(Linked(Either.left(Message("m")), katalist("r", "m"))), KataResultDsl.err("m").link("r"))
    }
}
