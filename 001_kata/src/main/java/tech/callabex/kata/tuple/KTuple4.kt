/*
 * Holds four read-only values; covariant parameters let a tuple widen to supertypes.
 */
package tech.callabex.kata.tuple

data class KTuple4<out P0, out P1, out P2, out P3>(
    val part0: P0,
    val part1: P1,
    val part2: P2,
    val part3: P3
)
