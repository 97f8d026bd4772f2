/*
 * Builds a new KTuple8 from an existing one by changing a single slot, and leaves the receiver
 * untouched because its fields are read-only. The set functions put a given value in slot N. The
 * map functions compute slot N by calling a function on its current value. In both, the slot's
 * type may change, and the other seven parts pass through unchanged in their positions. JvmName
 * makes Java callers see these as static methods of KTuple8Kt.
 */
@file:JvmName("KTuple8Kt")

package tech.callabex.kata.tuple

/**
 * The result type is KTuple8<Q0, P1, ..., P7>. For example, if part0 is 1, set0("x") gives a tuple
 * whose part0 is "x" of type String, while parts 1 to 7 are the same object references, not
 * copies.
 */
fun <P0, P1, P2, P3, P4, P5, P6, P7, Q0> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set0(q0: Q0) =
    KTuple8(q0, part1, part2, part3, part4, part5, part6, part7)

fun <P0, P1, P2, P3, P4, P5, P6, P7, Q1> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set1(q1: Q1) =
    KTuple8(part0, q1, part2, part3, part4, part5, part6, part7)

fun <P0, P1, P2, P3, P4, P5, P6, P7, Q2> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set2(q2: Q2) =
    KTuple8(part0, part1, q2, part3, part4, part5, part6, part7)

fun <P0, P1, P2, P3, P4, P5, P6, P7, Q3> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set3(q3: Q3) =
    KTuple8(part0, part1, part2, q3, part4, part5, part6, part7)

fun <P0, P1, P2, P3, P4, P5, P6, P7, Q4> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set4(q4: Q4) =
    KTuple8(part0, part1, part2, part3, q4, part5, part6, part7)

fun <P0, P1, P2, P3, P4, P5, P6, P7, Q5> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set5(q5: Q5) =
    KTuple8(part0, part1, part2, part3, part4, q5, part6, part7)

fun <P0, P1, P2, P3, P4, P5, P6, P7, Q6> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set6(q6: Q6) =
    KTuple8(part0, part1, part2, part3, part4, part5, q6, part7)

/**
 * Works like set0 but on the last slot, and calls chain: t.set0(a).set7(b) makes two new tuples
 * and returns the second.
 */
fun <P0, P1, P2, P3, P4, P5, P6, P7, Q7> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.set7(q7: Q7) =
    KTuple8(part0, part1, part2, part3, part4, part5, part6, q7)

/**
 * Because the function is inline, fn's body is placed at the call site, and a lambda passed here
 * may return from the enclosing function. fn runs once, before the new tuple is built, and if it
 * throws, no tuple is created.
 */
inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q0> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map0(fn: (P0) -> Q0) =
    KTuple8(fn(part0), part1, part2, part3, part4, part5, part6, part7)

inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q1> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map1(fn: (P1) -> Q1) =
    KTuple8(part0, fn(part1), part2, part3, part4, part5, part6, part7)

inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q2> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map2(fn: (P2) -> Q2) =
    KTuple8(part0, part1, fn(part2), part3, part4, part5, part6, part7)

/**
 * With part3 = 5, map3 { it * 2 } gives part3 = 10. map3 { it.toString() } gives "5" and changes
 * that slot's type to String.
 */
inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q3> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map3(fn: (P3) -> Q3) =
    KTuple8(part0, part1, part2, fn(part3), part4, part5, part6, part7)

inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q4> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map4(fn: (P4) -> Q4) =
    KTuple8(part0, part1, part2, part3, fn(part4), part5, part6, part7)

inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q5> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map5(fn: (P5) -> Q5) =
    KTuple8(part0, part1, part2, part3, part4, fn(part5), part6, part7)

inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q6> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map6(fn: (P6) -> Q6) =
    KTuple8(part0, part1, part2, part3, part4, part5, fn(part6), part7)

/**
 * Only part7 goes through fn; parts 0 to 6 keep their values and types.
 */
inline fun <P0, P1, P2, P3, P4, P5, P6, P7, Q7> KTuple8<
    out P0,
    out P1,
    out P2,
    out P3,
    out P4,
    out P5,
    out P6,
    out P7
    >.map7(fn: (P7) -> Q7) =
    KTuple8(part0, part1, part2, part3, part4, part5, part6, fn(part7))
