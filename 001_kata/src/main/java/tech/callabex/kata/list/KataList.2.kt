package tech.callabex.kata.list

/**
 * List of heterogeneous elements
 */
class KataList<out T> private constructor(private val elements: List<Any?>) {

  /**
   * Accepts only Int and widens the result to KataList<Any?>, so T is dropped. Each call builds a
   * new backing list and leaves the receiver unchanged.
   */
  operator fun plus(element: Int): KataList<Any?> =
    KataList(elements + element)

  // Elements are stored untyped; destructuring hands them back as T
  @Suppress("UNCHECKED_CAST")
  private fun at(index: Int): T = elements[index] as T

  /**
   * componentN reads index N-1. Destructuring more names than there are elements throws
   * IndexOutOfBoundsException at run time, not at compile time.
   */
  operator fun component1(): T = at(0)

  operator fun component2(): T = at(1)

  operator fun component3(): T = at(2)

  operator fun component4(): T = at(3)

  operator fun component5(): T = at(4)

  operator fun component6(): T = at(5)

  operator fun component7(): T = at(6)

  operator fun component8(): T = at(7)

  companion object {
    // Because T is declared out, this KataList<Nothing> can be assigned to a KataList of any
    // element type.
    fun nil(): KataList<Nothing> = KataList(listOf())

    fun <T> katalist(vararg elements: T): KataList<T> = KataList(elements.toList())
  }
}


fun main(args: Array<String>) {

  // The twelve values sum to 117.7, so sqft prints roughly 1206.425, up to floating-point
  // rounding.
  val sqft = listOf<Double>(18.6, 3.1, 1.5, 1.5, 4.0, 1.0, 20.0, 11.5, 16.0, 11.5, 19.0, 10.0).sum() * 10.25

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

  // Yields a list holding 2 then 3, typed KataList<Any?>.
  KataList.nil() + 2 + 3
}
