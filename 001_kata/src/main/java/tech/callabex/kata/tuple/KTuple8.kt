/*
 * Holds eight values as one immutable, covariant value with generated equality, copy and
 * destructuring.
 */
package tech.callabex.kata.tuple

data class KTuple8<out P0, out P1, out P2, out P3, out P4, out P5, out P6, out P7>(
    val part0: P0,
    val part1: P1,
    val part2: P2,
    val part3: P3,
    val part4: P4,
    val part5: P5,
    val part6: P6,
    val part7: P7
)
