/*
 * Holds six values; unlike KTuple4 and KTuple5, its type parameters are invariant.
 */
package tech.callabex.kata.tuple

data class KTuple6<P0, P1, P2, P3, P4, P5>(
        val part0: P0,
        val part1: P1,
        val part2: P2,
        val part3: P3,
        val part4: P4,
        val part5: P5
)
