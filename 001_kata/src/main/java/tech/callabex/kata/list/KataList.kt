/*
 * Defines an immutable singly linked list: Nil is the one shared empty list, and each Cons holds
 * one head element plus the list after it. Adding with cons or + always creates a new cell in
 * front of the existing list. Because of that, minus, map, flatMap and subList build their result
 * back to front and then call reversed() to restore order. Iteration goes through
 * KataListIterator, and AbstractCollection builds contains and similar members on that iterator.
 * size, get and the componentN destructuring functions walk the cells one by one, so each costs
 * time linear in length or position. Equality and hashCode compare elements in order, not cell
 * identity.
 */
package tech.callabex.kata.list

sealed class KataList<out T> : AbstractCollection<T>() {

    /**
     * Every empty KataList is this same object, because a Cons always carries a head, so a
     * reference check against Nil is enough to detect emptiness.
     */
    object Nil : KataList<Nothing>()

    /**
     * One cell of the list: head is the element and tail is the rest. These constructor values
     * override the base head and tail properties, so reading them on a Cons never throws.
     */
    class Cons<T>(override val head: T, override val tail: KataList<T>) : KataList<T>() {

        /**
         * Gives the same answer as the base equals but checks head first, then walks tail against
         * the other list's iterator. Two lists match only if they hold equal elements in the same
         * order and have the same length, so (1,2) does not equal (1,2,3).
         */
        override fun equals(other: Any?): Boolean {
            // Same instance.
            if (other === this) return true

            // Not a KataList so return false.
            if (other !is KataList<*>) return false

            // If elements are not the same then we're done
            val otherIterator = other.iterator()
            // An empty other list can never match this non-empty cell.
            if (!otherIterator.hasNext()) return false
            if (head != otherIterator.next()) return false

            // Compare the rest of the elements.
            for (element in tail) {
                if (!otherIterator.hasNext()) return false
                if (element != otherIterator.next()) return false
            }
            // Any element still left in other means it is longer than this list.
            return !otherIterator.hasNext()
        }

    }

    /**
     * Factory functions; nil() hands out the shared Nil object typed as KataList<T>, which
     * covariance allows for every T.
     */
    companion object {

        fun <T> nil(): KataList<T> = Nil

        /**
         * The default tail of nil() makes cons(x) a one-element list.
         */
        fun <T> cons(head: T, tail: KataList<T> = nil()): KataList<T> = Cons(head, tail)

        /**
         * foldRight visits elements from last to first, so prepending each one keeps the argument
         * order. katalist(1, 2, 3) builds cons(3, nil), then cons(2, ...), then cons(1, ...),
         * giving (1,2,3); with no arguments the result is Nil.
         */
        fun <T> katalist(vararg elements: T): KataList<T> =
            elements.foldRight(nil()) { element, accumulator -> cons(element, accumulator) }

    }

    /**
     * The element becomes the new head, and this list is shared unchanged as its tail.
     */
    fun cons(element: @UnsafeVariance T): KataList<T> =
        Cons(element, this)

    /**
     * Prepends rather than appends, so katalist(1) + 2 is (2,1).
     */
    operator fun plus(element: @UnsafeVariance T): KataList<T> =
        Cons(element, this)

    /**
     * Prepends the elements in the collection's iteration order, so the last one ends up first:
     * katalist(3).consAll(listOf(1, 2)) gives (2,1,3). An empty collection returns this list
     * itself.
     */
    fun consAll(elements: Collection<@UnsafeVariance T>): KataList<T> =
        elements.fold(this) { accumulator, element -> accumulator + element }


    /**
     * Recounted by a full fold on every read, so size is linear in the length, and a loop that
     * tests size on each step becomes quadratic.
     */
    override val size: Int
        get() = fold(0) { acc, _ -> acc + 1}

    /**
     * Constant time, unlike size, because only the first cell is checked.
     */
    override fun isEmpty(): Boolean = isNil()

    /**
     * Cons overrides this property with its constructor value, so this getter runs only for Nil,
     * where it throws NoSuchElementException.
     */
    open val head: @UnsafeVariance T
        get() = when (this) {
            is Nil -> throw NoSuchElementException("Cannot access head on empty list")
            is Cons -> head
        }

    /**
     * Unlike head, the tail of Nil is Nil rather than an error, so repeated tail reads never
     * throw.
     */
    open val tail: KataList<@UnsafeVariance T>
        get() = when (this) {
            is Nil -> nil()
            is Cons -> tail
        }

    fun isNil(): Boolean = this is Nil

    fun isCons(): Boolean = this is Cons

    /**
     * Checked cast that throws IllegalStateException on Nil; KataListIterator.next relies on it
     * only after hasNext has confirmed a Cons.
     */
    val asCons: Cons<@UnsafeVariance T>
        get() = when (this) {
            is Cons -> this
            is Nil -> throw IllegalStateException("KataList is Nil not Cons")
        }

    val asNil: Nil
        get() = when (this) {
            is Nil -> this
            is Cons -> throw IllegalStateException("KataList is Cons not Nil")
        }

    /**
     * All three compare with ==, so null elements can be found too, and they return -1 when
     * nothing matches. They delegate to the standard Iterable predicate versions, and indexOfLast
     * always scans to the end.
     */
    fun indexOf(element: @UnsafeVariance T): Int = indexOfFirst(element)

    fun indexOfFirst(element: @UnsafeVariance T): Int = indexOfFirst { it == element }

    fun indexOfLast(element: @UnsafeVariance T): Int = indexOfLast { it == element }

    /**
     * Lets list(1) read the element at index 1, exactly like list[1].
     */
    operator fun invoke(index: Int): T = get(index)

    /**
     * Walks from the head counting positions, so the cost grows with the index. A negative index
     * never matches and also ends in the exception.
     */
    operator fun get(index: Int): T {
        var i = 0
        for (element in this) {
            // Post-increment compares the old count, so index 0 matches the first element.
            if (i++ == index) return element
        }
        // Reached only after the loop, when i equals the number of elements: katalist(a, b, c)[5]
        // reports size 3.
        throw IndexOutOfBoundsException("index: $index is out of bounds for KataList of size: $i")
    }

    /**
     * Copies the elements whose index lies in [fromIndex, toIndex) into a new list. Indices past
     * the end are not checked and just yield fewer elements, and toIndex <= fromIndex yields an
     * empty list.
     */
    fun subList(fromIndex: Int, toIndex: Int): KataList<T> {
        val range = fromIndex until toIndex
        var sub = nil<T>()
        for ((index, element) in withIndex()) {
            if (index in range) {
                // Prepending keeps the picked elements in reverse: (a,b,c,d).subList(1, 3)
                // collects (c,b) here, and the final reversed() returns (b,c).
                sub = sub + element
            } else if (index > range.last) {
                // Past the requested range, nothing more to collect.
                break
            }
        }
        return sub.reversed()
    }

    /**
     * component1 to component8 let val (x, y) = list bind leading elements; each function walks
     * that many cells from the head.
     */
    operator fun component1(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons -> it.head
            }
        }

    operator fun component2(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons ->
                    it.tail.let { tl ->
                        when ( tl ) {
                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 1 at index 1")
                            is Cons -> tl.head
                        }
                    }
            }
        }
    /**
     * Each nested level steps one tail further. On a short list the message names the size reached
     * and the index asked for, so a two-element list destructured into three names reports size 2
     * at index 2.
     */
    operator fun component3(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons ->
                    it.tail.let { tl ->
                        when ( tl ) {
                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 1 at index 1")
                            is Cons ->
                                tl.tail.let { ttr ->
                                    when ( ttr ) {
                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 2 at index 2")
                                        is Cons -> ttr.head
                                    }
                                }
                        }
                    }
            }
        }
    /**
     * The lambda names tl, ttr, tttr hold the tail at each successive depth.
     */
    operator fun component4(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons ->
                    it.tail.let { tl ->
                        when ( tl ) {
                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 1 at index 1")
                            is Cons ->
                                tl.tail.let { ttr ->
                                    when ( ttr ) {
                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 2 at index 2")
                                        is Cons ->
                                            ttr.tail.let { tttr ->
                                                when ( tttr ) {
                                                    is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 3 at index 3")
                                                    is Cons -> tttr.head
                                                }
                                            }
                                    }
                                }
                        }
                    }
            }
        }
    operator fun component5(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons ->
                    it.tail.let { tl ->
                        when ( tl ) {
                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 1 at index 1")
                            is Cons ->
                                tl.tail.let { ttr ->
                                    when ( ttr ) {
                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 2 at index 2")
                                        is Cons ->
                                            ttr.tail.let { tttr ->
                                                when ( tttr ) {
                                                    is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 3 at index 3")
                                                    is Cons ->
                                                        tttr.tail.let { ttttr ->
                                                            when ( ttttr ) {
                                                                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 4 at index 4")
                                                                is Cons -> ttttr.head
                                                            }
                                                        }
                                                }
                                            }
                                    }
                                }
                        }
                    }
            }
        }
    operator fun component6(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons ->
                    it.tail.let { tl ->
                        when ( tl ) {
                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 1 at index 1")
                            is Cons ->
                                tl.tail.let { ttr ->
                                    when ( ttr ) {
                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 2 at index 2")
                                        is Cons ->
                                            ttr.tail.let { tttr ->
                                                when ( tttr ) {
                                                    is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 3 at index 3")
                                                    is Cons ->
                                                        tttr.tail.let { ttttr ->
                                                            when ( ttttr ) {
                                                                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 4 at index 4")
                                                                is Cons ->
                                                                    ttttr.tail.let { tttttr ->
                                                                        when ( tttttr ) {
                                                                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 5 at index 5")
                                                                            is Cons -> tttttr.head
                                                                        }
                                                                    }
                                                            }
                                                        }
                                                }
                                            }
                                    }
                                }
                        }
                    }
            }
        }
    operator fun component7(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons ->
                    it.tail.let { tl ->
                        when ( tl ) {
                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 1 at index 1")
                            is Cons ->
                                tl.tail.let { ttr ->
                                    when ( ttr ) {
                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 2 at index 2")
                                        is Cons ->
                                            ttr.tail.let { tttr ->
                                                when ( tttr ) {
                                                    is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 3 at index 3")
                                                    is Cons ->
                                                        tttr.tail.let { ttttr ->
                                                            when ( ttttr ) {
                                                                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 4 at index 4")
                                                                is Cons ->
                                                                    ttttr.tail.let { tttttr ->
                                                                        when ( tttttr ) {
                                                                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 5 at index 5")
                                                                            is Cons ->
                                                                                tttttr.tail.let { ttttttr ->
                                                                                    when ( ttttttr ) {
                                                                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 6 at index 6")
                                                                                        is Cons -> ttttttr.head
                                                                                    }
                                                                                }
                                                                        }
                                                                    }
                                                            }
                                                        }
                                                }
                                            }
                                    }
                                }
                        }
                    }
            }
        }
    /**
     * Deepest position here, reached after seven tail steps, one per nested let.
     */
    operator fun component8(): T =
        this@KataList.let {
            when(it) {
                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 0 at index 0")
                is Cons ->
                    it.tail.let { tl ->
                        when ( tl ) {
                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 1 at index 1")
                            is Cons ->
                                tl.tail.let { ttr ->
                                    when ( ttr ) {
                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 2 at index 2")
                                        is Cons ->
                                            ttr.tail.let { tttr ->
                                                when ( tttr ) {
                                                    is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 3 at index 3")
                                                    is Cons ->
                                                        tttr.tail.let { ttttr ->
                                                            when ( ttttr ) {
                                                                is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 4 at index 4")
                                                                is Cons ->
                                                                    ttttr.tail.let { tttttr ->
                                                                        when ( tttttr ) {
                                                                            is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 5 at index 5")
                                                                            is Cons ->
                                                                                tttttr.tail.let { ttttttr ->
                                                                                    when ( ttttttr ) {
                                                                                        is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 6 at index 6")
                                                                                        is Cons ->
                                                                                            ttttttr.tail.let { tttttttr ->
                                                                                                when ( tttttttr ) {
                                                                                                    is Nil -> throw IndexOutOfBoundsException("Attempting to destructure a KataList of size 7 at index 7")
                                                                                                    is Cons -> tttttttr.head
                                                                                                }
                                                                                            }
                                                                                    }
                                                                                }
                                                                        }
                                                                    }
                                                            }
                                                        }
                                                }
                                            }
                                    }
                                }
                        }
                    }
            }
        }

    /**
     * Removes every element equal to element, not just the first: (1,2,1,3) - 1 folds to (3,2),
     * and reversed() returns (2,3). If nothing matches, the result is a new list with the same
     * elements.
     */
    operator fun minus(element: @UnsafeVariance T): KataList<T> =
        fold(nil<T>()) { accumulator, e -> if (e == element) accumulator else accumulator + e }.reversed()

    /**
     * Each call starts a fresh KataListIterator at this list's first cell. Cells are never
     * changed, so several iterators can walk the same list independently.
     */
    override fun iterator(): Iterator<T> = KataListIterator(this)

    /**
     * Folding while prepending reverses the order: (1,2,3) builds (1), then (2,1), then (3,2,1).
     * minus, map, flatMap and subList call this to undo the reversal their own building produces.
     */
    fun reversed(): KataList<T> =
        fold(nil<T>()) { acc, element -> acc + element }

    /**
     * Being inline lets f use non-local returns. f runs on the elements in list order, and the
     * result is built reversed, then flipped back.
     */
    inline fun <U> map(f: (T) -> U): KataList<U> =
        fold(nil<U>()) { accumulator, element -> accumulator + f(element) }.reversed()

    /**
     * Each inner list's elements are prepended in their own order, then the whole result is
     * reversed. With f(x) = (x, 10x), (1,2) builds (10,1), then (20,2,10,1), and reversed gives
     * (1,10,2,20).
     */
    inline fun <U> flatMap(f: (T) -> KataList<U>): KataList<U> =
        fold(nil<U>()) { accumulator, element ->
            f(element).fold(accumulator) { acc, e -> acc + e }
        }.reversed()

    /**
     * Prints (a,b,c) with no spaces; Nil prints ().
     */
    override fun toString(): String = joinToString(separator = ",", prefix = "(", postfix = ")")

    /**
     * Returns `true` if this object is the same as the given [other] object or
     * if they are both [KataList] with the same elements i.e. structurally equal.
     *
     * @param other object to compare this [KataList] with.
     */
    override fun equals(other: Any?): Boolean {
        // Same instance.
        if (other === this) return true

        // Not a KataList so return false.
        if (other !is KataList<*>) return false

        // Compare the elements.
        val otherIterator = other.iterator()
        // Cons overrides equals, so this body runs only when this is Nil. The loop then does
        // nothing, and the result is true only if other is also empty.
        for (element in this) {
            if (!otherIterator.hasNext()) return false
            if (element != otherIterator.next()) return false
        }
        return !otherIterator.hasNext()
    }

    /**
     * Uses the same 31-based formula as java.util.List.hashCode, with 0 for null, so lists that
     * are equal under equals hash alike. Nil hashes to 1, and the cost is linear in length.
     */
    override fun hashCode(): Int {
        var result = 1
        for (element in this) result = 31 * result + (element?.hashCode() ?: 0)
        return result
    }

}


/**
 * Destructures lists of one to eight elements, each with exactly as many names as elements, so no
 * component call throws.
 */
fun main(args: Array<String>) {

  // Computed here but printed only at the end.
  val sqft = listOf<Double>(18.6, 3.1, 1.5, 1.5, 4.0, 1.0, 20.0, 11.5, 16.0, 11.5, 19.0, 10.0).sum() * 10.25

  // A single name calls only component1.
  val (a) = KataList.katalist("a")
  println(a)

  val (a1, b1) = KataList.katalist("a", "b")
  println("$a1,$b1")

  val (a2, b2, c2) = KataList.katalist("a", "b", "c")
  println("$a2,$b2,$c2")

  val (a3, b3, c3, d3) = KataList.katalist("a", "b", "c", "d")
  println("$a3,$b3,$c3,$d3")

  val (a4, b4, c4, d4, e4) = KataList.katalist("a", "b", "c", "d", "e")
  println("$a4,$b4,$c4,$d4,$e4")

  val (a5, b5, c5, d5, e5, f5) = KataList.katalist("a", "b", "c", "d", "e", "f")
  println("$a5,$b5,$c5,$d5,$e5,$f5")

  val (a6, b6, c6, d6, e6, f6, g6) = KataList.katalist("a", "b", "c", "d", "e", "f", "g")
  println("$a6,$b6,$c6,$d6,$e6,$f6,$g6")

  val (a7, b7, c7, d7, e7, f7, g7, h) = KataList.katalist("a", "b", "c", "d", "e", "f", "g", "h")
  println("$a7,$b7,$c7,$d7,$e7,$f7,$g7,$h")

  println(sqft)

  // Yields (3,2): plus puts each element at the front.
  KataList.nil<Int>() + 2 + 3
}
