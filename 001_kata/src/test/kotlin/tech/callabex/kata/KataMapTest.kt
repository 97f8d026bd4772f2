/*
 * Checks that KataMap is persistent: put, plus, del and minus return new maps while earlier ones
 * keep their size and contents. It covers multi-key get into Pair, Triple and KTuple, null values,
 * growth to 2000 keys and back to empty, and keys whose hashes collide.
 */
package tech.callabex.kata

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.tuple.KTuple
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class KataMapTest {

    /** Distinct keys whose hashCodes are equal. */
    private data class Clash(val name: String) {
        override fun hashCode(): Int = 42
    }

    @Test
    fun `put get and delete keep old maps unchanged`() {
        val m0 = KataMap("a" to 1, "b" to 2)
        // m1 adds c through g to m0's a and b, giving seven entries; m2 adds h and overwrites a,
        // giving eight.
        val m1 = m0.put("c", 3).put("d" to 4, "e" to 5) + ("f" to 6) + listOf("g" to 7)
        val m2 = m1.put(mapOf("h" to 8).entries.first()) + mapOf("a" to 10)
        assertEquals(2, m0.size)
        assertEquals(8, m2.size)
        assertEquals(10, m2["a"])
        // Two keys give a Pair, three a Triple and four or more a KTuple, in argument order.
        assertEquals(1 to 2, m0.get("a", "b"))
        assertEquals(Triple(10, 2, 3), m2.get("a", "b", "c"))
        assertEquals(KTuple(10, 2, 3, 4), m2.get("a", "b", "c", "d"))
        assertEquals(KTuple(10, 2, 3, 4, 5, 6, 7, 8), m2.get("a", "b", "c", "d", "e", "f", "g", "h"))
        assertEquals(8, m2.put("a", 0).size)
        // Deleting an absent key returns the same instance, not a copy.
        assertSame(m2, m2.del("zz"))
        val m3 = m2.del("a", "b") - listOf("c") - "d"
        assertEquals(4, m3.size)
        assertEquals(8, m2.size)
        assertTrue("e" in m3 && m3.containsValue(8) && !m3.containsKey("a"))
        assertEquals(setOf("e", "f", "g", "h"), m3.keys)
        assertEquals(listOf(5, 6, 7, 8), m3.values.sorted())
        assertEquals(KataMap("e" to 5, "f" to 6, "g" to 7, "h" to 8), m3)
        assertEquals(KataMap("e" to 5, "f" to 6, "g" to 7, "h" to 8).hashCode(), m3.hashCode())
        assertEquals("{(a,1)}", KataMap("a" to 1).toString())
        assertTrue(m3.merge(mapOf("x" to 1)).containsKey("x"))
        // A key mapped to null still counts as present.
        val withNull = KataMap<String, Int?>("n" to null)
        assertTrue("n" in withNull && withNull.containsKey("n") && "a" !in withNull)
    }

    @Test
    fun `many keys grow into array nodes and delete back to empty`() {
        // Keys are added one by one and removed in shuffled order, so removal order differs from
        // insertion order.
        val keys = (0 until 2000).toList()
        var m = KataMap.empty<Int, String>()
        keys.forEach { m = m.put(it, "v$it") }
        val full = m
        assertEquals(2000, full.size)
        assertEquals(keys.toSet(), full.keys.toSet())
        assertEquals(2000, full.entries.count())
        keys.forEach { assertEquals("v$it", full[it]) }
        keys.shuffled().forEach { m = m - it }
        assertEquals(0, m.size)
        assertTrue(m.isEmpty())
        // A map emptied by deletes must equal a freshly made empty map.
        assertEquals(KataMap.empty(), m)
        assertEquals(2000, full.size)
    }

    @Test
    fun `equal hashes share a collision node`() {
        val (a, b, c) = listOf(Clash("a"), Clash("b"), Clash("c"))
        // 1066 and 42 share their low ten bits, so the Int key nests beside the collision node.
        val m = KataMap<Any, Int>(a to 1, b to 2, c to 3, 1066 to 4)
        assertEquals(4, m.size)
        assertEquals(4, m[1066])
        assertEquals(2, m[b])
        // Replacing the value of a colliding key keeps the size at 4.
        assertEquals(4, m.put(b, 20).size)
        assertEquals(20, m.put(b, 20)[b])
        val smaller = m - b
        assertEquals(3, smaller.size)
        assertNull(smaller[b])
        assertEquals(3, smaller[c])
        assertEquals(setOf<Any>(a, c, 1066), smaller.keys)
        // A missing key with the same hash still leaves the map as the same instance.
        assertSame(smaller, smaller - Clash("missing"))
        assertFalse((smaller - a - c - 1066).containsKey(a))
        assertEquals(0, (smaller - a - c - 1066).size)
    }
}
