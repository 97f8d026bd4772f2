/*
 * Returns copies of a KTuple5 in which exactly one slot is replaced (setN) or passed through a
 * function (mapN). The other four slots are copied by reference, so any mutable objects inside
 * them are shared with the receiver.
 */
@file:JvmName("KTuple5Kt")

package tech.callabex.kata.tuple

/**
 * The replacement may have a new type: KTuple5(1, 2, 3, 4, 5).set0(true) is KTuple5<Boolean, Int,
 * Int, Int, Int>.
 */
fun <P0, P1, P2, P3, P4, Q0> KTuple5<P0, P1, P2, P3, P4>.set0(q0: Q0) = KTuple5(q0, part1, part2, part3, part4)

fun <P0, P1, P2, P3, P4, Q1> KTuple5<P0, P1, P2, P3, P4>.set1(q1: Q1) = KTuple5(part0, q1, part2, part3, part4)

fun <P0, P1, P2, P3, P4, Q2> KTuple5<P0, P1, P2, P3, P4>.set2(q2: Q2) = KTuple5(part0, part1, q2, part3, part4)

fun <P0, P1, P2, P3, P4, Q3> KTuple5<P0, P1, P2, P3, P4>.set3(q3: Q3) = KTuple5(part0, part1, part2, q3, part4)

fun <P0, P1, P2, P3, P4, Q4> KTuple5<P0, P1, P2, P3, P4>.set4(q4: Q4) = KTuple5(part0, part1, part2, part3, q4)

/**
 * Inline, so fn runs exactly once before the copy is built and may return non-locally.
 */
inline fun <P0, P1, P2, P3, P4, Q0> KTuple5<P0, P1, P2, P3, P4>.map0(fn: (P0) -> Q0) = KTuple5(fn(part0), part1, part2, part3, part4)

inline fun <P0, P1, P2, P3, P4, Q1> KTuple5<P0, P1, P2, P3, P4>.map1(fn: (P1) -> Q1) = KTuple5(part0, fn(part1), part2, part3, part4)

inline fun <P0, P1, P2, P3, P4, Q2> KTuple5<P0, P1, P2, P3, P4>.map2(fn: (P2) -> Q2) = KTuple5(part0, part1, fn(part2), part3, part4)

inline fun <P0, P1, P2, P3, P4, Q3> KTuple5<P0, P1, P2, P3, P4>.map3(fn: (P3) -> Q3) = KTuple5(part0, part1, part2, fn(part3), part4)

/**
 * Only part4 goes through fn; parts 0 to 3 pass through unchanged.
 */
inline fun <P0, P1, P2, P3, P4, Q4> KTuple5<P0, P1, P2, P3, P4>.map4(fn: (P4) -> Q4) = KTuple5(part0, part1, part2, part3, fn(part4))
