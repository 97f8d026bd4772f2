@file:JvmName("KTuple5Kt")

package tech.callabex.kata.tuple

/**
 * Builds a new tuple with part0 replaced, possibly by a value of another type. The receiver is
 * never modified.
 */
fun <P0, P1, P2, P3, P4, Q0> KTuple5<P0, P1, P2, P3, P4>.set0(q0: Q0) = KTuple5(q0, this.part1, this.part2, this.part3, this.part4)

fun <P0, P1, P2, P3, P4, Q1> KTuple5<P0, P1, P2, P3, P4>.set1(q1: Q1) = KTuple5(this.part0, q1, this.part2, this.part3, this.part4)

fun <P0, P1, P2, P3, P4, Q2> KTuple5<P0, P1, P2, P3, P4>.set2(q2: Q2) = KTuple5(this.part0, this.part1, q2, this.part3, this.part4)

fun <P0, P1, P2, P3, P4, Q3> KTuple5<P0, P1, P2, P3, P4>.set3(q3: Q3) = KTuple5(this.part0, this.part1, this.part2, q3, this.part4)

fun <P0, P1, P2, P3, P4, Q4> KTuple5<P0, P1, P2, P3, P4>.set4(q4: Q4) = KTuple5(this.part0, this.part1, this.part2, this.part3, q4)

/**
 * Inline, so fn runs once and may use a non-local return. The other four parts are reused as they
 * are.
 */
inline fun <P0, P1, P2, P3, P4, Q0> KTuple5<P0, P1, P2, P3, P4>.map0(fn: (P0) -> Q0) = KTuple5(fn(this.part0), this.part1, this.part2, this.part3, this.part4)

inline fun <P0, P1, P2, P3, P4, Q1> KTuple5<P0, P1, P2, P3, P4>.map1(fn: (P1) -> Q1) = KTuple5(this.part0, fn(this.part1), this.part2, this.part3, this.part4)

inline fun <P0, P1, P2, P3, P4, Q2> KTuple5<P0, P1, P2, P3, P4>.map2(fn: (P2) -> Q2) = KTuple5(this.part0, this.part1, fn(this.part2), this.part3, this.part4)

inline fun <P0, P1, P2, P3, P4, Q3> KTuple5<P0, P1, P2, P3, P4>.map3(fn: (P3) -> Q3) = KTuple5(this.part0, this.part1, this.part2, fn(this.part3), this.part4)

inline fun <P0, P1, P2, P3, P4, Q4> KTuple5<P0, P1, P2, P3, P4>.map4(fn: (P4) -> Q4) = KTuple5(this.part0, this.part1, this.part2, this.part3, fn(this.part4))
