/*
 * Checks KataList construction, equality and hashing against List, indexing and its error
 * messages, searching, slicing and destructuring. It also captures the output of the package's
 * main program and checks the KTuple set and map methods, which can change one element's type.
 */
package tech.callabex.kata

import tech.callabex.kata.list.KataList
import tech.callabex.kata.list.KataList.Companion.katalist
import tech.callabex.kata.list.main
import tech.callabex.kata.tuple.*
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class KataListTest {

    @Test
    fun `list operations`() {
        val l = katalist(1, 2, 3)
        assertEquals("(1,2,3)", l.toString())
        assertEquals("(0,1,2,3)", l.cons(0).toString())
        assertEquals("(0,1,2,3)", (l + 0).toString())
        // consAll pushes each element onto the front in turn, so 1, 2, 3 onto (4) yield (3,2,1,4).
        assertEquals("(3,2,1,4)", katalist(4).consAll(listOf(1, 2, 3)).toString())
        assertEquals(KataList.cons(1, KataList.cons(2)), katalist(1, 2))
        // The hash must match a standard List holding the same elements in the same order.
        assertEquals(listOf(1, 2, 3).hashCode(), l.hashCode())
        assertEquals(1, l.head)
        assertEquals(katalist(2, 3), l.tail)
        assertFailsWith<NoSuchElementException> { KataList.nil<Int>().head }
        assertEquals(3, l[2])
        // Invoking the list like a function indexes just as get does.
        assertEquals(2, l(1))
        val e = assertFailsWith<IndexOutOfBoundsException> { l[3] }
        assertEquals("index: 3 is out of bounds for KataList of size: 3", e.message)
        val d = katalist(1, 2, 1, 3)
        assertEquals(0, d.indexOf(1))
        assertEquals(0, d.indexOfFirst(1))
        assertEquals(2, d.indexOfLast(1))
        assertEquals(-1, d.indexOf(9))
        // The end index is exclusive: indices 1 and 2 of (1,2,1,3) give (2,1).
        assertEquals(katalist(2, 1), d.subList(1, 3))
        // Minus removes every occurrence, so both 1s go and (2,3) remains.
        assertEquals(katalist(2, 3), d - 1)
        assertEquals(katalist(3, 2, 1), l.reversed())
        assertEquals(katalist("1", "2", "3"), l.map { "$it" })
        assertEquals(katalist(1, 10, 2, 20), katalist(1, 2).flatMap { katalist(it, it * 10) })
        assertEquals(3, l.size)
        assertTrue(KataList.nil<Int>().isEmpty())
        // Destructuring reaches eight components.
        val (a, b, c, dd, ee, f, g, h) = katalist(1, 2, 3, 4, 5, 6, 7, 8)
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 8), listOf(a, b, c, dd, ee, f, g, h))
        // Asking for a fourth component of a three-element list throws rather than returning null.
        val short = assertFailsWith<IndexOutOfBoundsException> { val (_, _, _, x) = l; x }
        assertEquals("Attempting to destructure a KataList of size 3 at index 3", short.message)
    }

    @Test
    fun `the KataList program prints the destructured lists and the figure`() {
        // System.out is redirected into a buffer and restored in finally, so later tests print
        // normally even if main throws.
        val out = ByteArrayOutputStream()
        val old = System.out
        System.setOut(PrintStream(out, true))
        try { main(arrayOf()) } finally { System.setOut(old) }
        val lines = out.toString().lines()
        assertEquals("a", lines[0])
        assertEquals("a,b,c,d,e,f,g,h", lines[7])
        assertEquals(1206.425, lines[8].toDouble(), 1e-9)
    }

    @Test
    fun `tuples are built and replaced part by part`() {
        val t = KTuple(1, "b", 3.0)
        assertEquals(KTuple3(1, "b", 3.0), t)
        // set0 can replace an element with one of another type, turning a KTuple1 of Int into one
        // of String.
        assertEquals(KTuple1("x"), KTuple(1).set0("x"))
        assertEquals(KTuple2(1, 2), KTuple(1, "2").map1 { it.toInt() })
        assertEquals(KTuple(1, "b", "c"), t.set2("c"))
        assertEquals(KTuple(1, 2, 3, "4"), KTuple(1, 2, 3, 4).map3 { "$it" })
        assertEquals(KTuple(1, 2, 3, 4, 0), KTuple(1, 2, 3, 4, 5).set4(0))
        assertEquals(KTuple(1, 2, 3, 4, 5, "6"), KTuple(1, 2, 3, 4, 5, 6).map5 { "$it" })
        assertEquals(KTuple(0, 2, 3, 4, 5, 6, 7), KTuple(1, 2, 3, 4, 5, 6, 7).set0(0))
        val t8 = KTuple(1, 2, 3, 4, 5, 6, 7, 8)
        assertEquals(KTuple8(1, 2, 3, 4, 5, 6, 7, "8"), t8.set7("8"))
        assertEquals(KTuple8(1, 2, 3, 4, 5, 6, 70, 8), t8.map6 { it * 10 })
        // t8 still equals its original contents after set7 and map6, so both returned new tuples.
        assertEquals(KTuple(1, 2, 3, 4, 5, 6, 7, 8), t8)
    }
}
