/*
 * Extension functions give a six-part tuple copy-and-replace operations. Each setN builds a new
 * tuple with slot N swapped for a given value, and each mapN builds one with slot N passed through
 * a function. The new value's type may differ, so the result's Nth type changes while the receiver
 * is left untouched.
 */
package tech.callabex.kata.tuple

//
// copyWith
//

fun <P0, P1, P2, P3, P4, P5, Q0> KTuple6<P0, P1, P2, P3, P4, P5>.set0(q0: Q0) =
  KTuple6(q0, part1, part2, part3, part4, part5)

/**
 * Example: on a tuple typed (Int, String, ...), set1(2.0) returns one typed (Int, Double, ...),
 * with the other parts passed over as they are.
 */
fun <P0, P1, P2, P3, P4, P5, Q1> KTuple6<P0, P1, P2, P3, P4, P5>.set1(q1: Q1) =
  KTuple6(part0, q1, part2, part3, part4, part5)

fun <P0, P1, P2, P3, P4, P5, Q2> KTuple6<P0, P1, P2, P3, P4, P5>.set2(q2: Q2) =
  KTuple6(part0, part1, q2, part3, part4, part5)

fun <P0, P1, P2, P3, P4, P5, Q3> KTuple6<P0, P1, P2, P3, P4, P5>.set3(q3: Q3) =
  KTuple6(part0, part1, part2, q3, part4, part5)

fun <P0, P1, P2, P3, P4, P5, Q4> KTuple6<P0, P1, P2, P3, P4, P5>.set4(q4: Q4) =
  KTuple6(part0, part1, part2, part3, q4, part5)

fun <P0, P1, P2, P3, P4, P5, Q5> KTuple6<P0, P1, P2, P3, P4, P5>.set5(q5: Q5) =
  KTuple6(part0, part1, part2, part3, part4, q5)

//
// transform
//

inline fun <P0, P1, P2, P3, P4, P5, Q0> KTuple6<P0, P1, P2, P3, P4, P5>.map0(
  fn: (value: P0) -> Q0
) = KTuple6(fn(part0), part1, part2, part3, part4, part5)

/**
 * Being inline, the lambda may return from the calling function. It runs exactly once on part1.
 */
inline fun <P0, P1, P2, P3, P4, P5, Q1> KTuple6<P0, P1, P2, P3, P4, P5>.map1(
  fn: (value: P1) -> Q1
) = KTuple6(part0, fn(part1), part2, part3, part4, part5)

inline fun <P0, P1, P2, P3, P4, P5, Q2> KTuple6<P0, P1, P2, P3, P4, P5>.map2(
  fn: (value: P2) -> Q2
) = KTuple6(part0, part1, fn(part2), part3, part4, part5)

inline fun <P0, P1, P2, P3, P4, P5, Q3> KTuple6<P0, P1, P2, P3, P4, P5>.map3(
  fn: (value: P3) -> Q3
) = KTuple6(part0, part1, part2, fn(part3), part4, part5)

inline fun <P0, P1, P2, P3, P4, P5, Q4> KTuple6<P0, P1, P2, P3, P4, P5>.map4(
  fn: (value: P4) -> Q4
) = KTuple6(part0, part1, part2, part3, fn(part4), part5)

inline fun <P0, P1, P2, P3, P4, P5, Q5> KTuple6<P0, P1, P2, P3, P4, P5>.map5(
  fn: (value: P5) -> Q5
) = KTuple6(part0, part1, part2, part3, part4, fn(part5))
