/*
 * Runs every Either combinator against a fixed Right(2) and Left("bad"), then checks the Try
 * variants, whose handler receives the right value and the thrown exception. Each assertion fixes
 * one combinator's behaviour on the side it targets and on the side it passes through.
 */
package tech.callabex.kata

import tech.callabex.kata.either.*
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class EitherTest {

    private val r: Either<String, Int> = Either.right(2)
    private val l: Either<String, Int> = Either.left("bad")

    @Test
    fun `either combinators`() {
        assertEquals(Right(2), Either.fixedLeftSyntax<String>().right(2))
        assertEquals(Left("x"), Either.fixedRightSyntax<Int>().left("x"))
        assertEquals(3, r.fold({ it.length }, { it + 1 }))
        // foldL turns "bad" into its length and foldR with identity must then yield that same 3.
        assertEquals(3, l.foldL { it.length }.foldR { it })
        assertEquals(Right(4), r.map { it * 2 })
        assertEquals(Left(3), l.mapLeft { it.length })
        assertEquals(Left("no"), r.bind { Either.left("no") })
        assertEquals(Right(3), r.bindSyntax { right(it + 1) })
        assertEquals(Right(3), l.bindLeft { Either.right(it.length) })
        assertEquals(Left(3), l.bindLeftSyntax { left(it.length) })
        // A passing test hands back the very same instance, not an equal copy, which is why
        // assertSame is used.
        assertSame(r, r.filter { test = { it > 1 }; handler = { Either.left("small") } })
        assertEquals(Left("small"), r.filter { test = { it > 5 }; handler = { Either.left("small") } })
        assertEquals(Right(0), l.filterLeft { test = { it.isEmpty() }; handler = { Either.right(0) } })
        var seen = ""
        // Only the peek matching the side runs, so the "L" is never appended: r adds "2", l adds
        // "bad", giving "2bad".
        r.peekRight { seen += it }.peekLeft { seen += "L" }
        l.peekRight { seen += it }.peekLeft { seen += it }
        assertEquals("2bad", seen)
        // On the other side the block is never called, so the throwing lambdas prove onLeft and
        // onRight are skipped.
        assertEquals(2, r.onLeft { throw IllegalStateException() })
        assertEquals("bad", l.onRight { throw IllegalStateException() })
        assertEquals(5, Either.right(5).get())
        assertEquals("bad", l.getLeft())
        assertFailsWith<NoSuchElementException> { l.getRight() }
        assertFailsWith<NoSuchElementException> { r.getLeft() }
        assertEquals(9, l.orElse(9))
        assertEquals(9, l.orElseGet { 9 })
        assertEquals(3, l.orElseMap { it.length })
        assertFailsWith<IllegalStateException> { l.orThrow { IllegalStateException() } }
        assertTrue(l.isLeft && r.isRight)
        // The casts pin the nested type parameters so that join resolves for the right-nested and
        // left-nested shapes.
        assertEquals(Right(1), (Either.right(Either.right(1)) as Either<String, Either<String, Int>>).join())
        assertEquals(Left("e"), (Either.left(Either.left("e")) as Either<Either<String, Int>, Int>).join())
        // sequence stops at the first Left in list order, so "bad" wins over "later".
        assertEquals(Left("bad"), listOf(r, l, Either.left("later")).sequence())
        assertEquals(Right(listOf(2, 2)), listOf(r, r).sequence())
        assertEquals(Right(listOf(2)), listOf(r).sequence())
        assertTrue(Either.catching { error("boom") }.isLeft)
        // "x".toInt() throws, so catchingFn yields a Left holding the exception, and mapLeft swaps
        // it for "3" so it can be compared.
        assertEquals(listOf(Right(4), Left("3")), listOf("4", "x").map(Either.catchingFn<String, Int> { it.toInt() }).map { it.mapLeft { "3" } })
    }

    @Test
    fun `try results recover through the handler`() {
        // The handler receives the original right value 2 and the thrown exception, giving "2 m".
        val recovered = r.mapTry<String, Int, Int> { throw IllegalArgumentException("m") }
            .handler { v, t -> left("$v ${t.message}") }
        assertEquals(Left("2 m"), recovered)
        assertEquals(Right(4), r.bindTry { right(it * 2) }.handler { _, _ -> left("unused") })
        // On a Left, mapTry leaves the value alone and the handler is not applied, so Left("bad")
        // comes back unchanged.
        assertEquals(Left("bad"), l.mapTry { it * 2 }.handler { _, _ -> right(0) })
    }
}
