/*
 * Builds a new KTuple4 with one slot replaced (setN) or transformed (mapN), leaving the receiver
 * untouched. JvmName fixes the Java class name that holds these static functions.
 */
@file:JvmName("KTuple4Kt")

package tech.callabex.kata.tuple

/**
 * The slot's type may change: KTuple4(1, 2, 3, 4).set0("x") is KTuple4<String, Int, Int, Int>.
 */
fun <P0, P1, P2, P3, Q0> KTuple4<P0, P1, P2, P3>.set0(q0: Q0) = KTuple4(q0, part1, part2, part3)

fun <P0, P1, P2, P3, Q1> KTuple4<P0, P1, P2, P3>.set1(q1: Q1) = KTuple4(part0, q1, part2, part3)

fun <P0, P1, P2, P3, Q2> KTuple4<P0, P1, P2, P3>.set2(q2: Q2) = KTuple4(part0, part1, q2, part3)

fun <P0, P1, P2, P3, Q3> KTuple4<P0, P1, P2, P3>.set3(q3: Q3) = KTuple4(part0, part1, part2, q3)

/**
 * Inline, so fn is called once and may return non-locally from the caller.
 */
inline fun <P0, P1, P2, P3, Q0> KTuple4<P0, P1, P2, P3>.map0(fn: (P0) -> Q0) = KTuple4(fn(part0), part1, part2, part3)

inline fun <P0, P1, P2, P3, Q1> KTuple4<P0, P1, P2, P3>.map1(fn: (P1) -> Q1) = KTuple4(part0, fn(part1), part2, part3)

inline fun <P0, P1, P2, P3, Q2> KTuple4<P0, P1, P2, P3>.map2(fn: (P2) -> Q2) = KTuple4(part0, part1, fn(part2), part3)

inline fun <P0, P1, P2, P3, Q3> KTuple4<P0, P1, P2, P3>.map3(fn: (P3) -> Q3) = KTuple4(part0, part1, part2, fn(part3))
