/*
 * The seven-part tuple gets the same per-slot operations as the six-part one. setN returns a fresh
 * tuple with slot N replaced by a value of any type. mapN returns one with slot N replaced by fn
 * applied to its old value. Nothing is mutated, so the original tuple stays valid and shareable
 * after either call.
 */
package tech.callabex.kata.tuple

//
// copyWith
//

fun <P0, P1, P2, P3, P4, P5, P6, Q0> KTuple7<P0, P1, P2, P3, P4, P5, P6>.set0(
  q0: Q0,
) = KTuple7(q0, part1, part2, part3, part4, part5, part6)

/**
 * Example: KTuple7(1, "a", ...).set1(true) yields KTuple7<Int, Boolean, ...>, and the other six
 * parts are passed over as they are.
 */
fun <P0, P1, P2, P3, P4, P5, P6, Q1> KTuple7<P0, P1, P2, P3, P4, P5, P6>.set1(
  q1: Q1,
) = KTuple7(part0, q1, part2, part3, part4, part5, part6)

fun <P0, P1, P2, P3, P4, P5, P6, Q2> KTuple7<P0, P1, P2, P3, P4, P5, P6>.set2(
  q2: Q2,
) = KTuple7(part0, part1, q2, part3, part4, part5, part6)

fun <P0, P1, P2, P3, P4, P5, P6, Q3> KTuple7<P0, P1, P2, P3, P4, P5, P6>.set3(
  q3: Q3,
) = KTuple7(part0, part1, part2, q3, part4, part5, part6)

fun <P0, P1, P2, P3, P4, P5, P6, Q4> KTuple7<P0, P1, P2, P3, P4, P5, P6>.set4(
  q4: Q4,
) = KTuple7(part0, part1, part2, part3, q4, part5, part6)

fun <P0, P1, P2, P3, P4, P5, P6, Q5> KTuple7<P0, P1, P2, P3, P4, P5, P6>.set5(
  q5: Q5,
) = KTuple7(part0, part1, part2, part3, part4, q5, part6)

fun <P0, P1, P2, P3, P4, P5, P6, Q6> KTuple7<P0, P1, P2, P3, P4, P5, P6>.set6(
  q6: Q6,
) = KTuple7(part0, part1, part2, part3, part4, part5, q6)

//
// transform
//

inline fun <P0, P1, P2, P3, P4, P5, P6, Q0> KTuple7<P0, P1, P2, P3, P4, P5, P6>.map0(
  fn: (value: P0) -> Q0,
) = KTuple7(fn(part0), part1, part2, part3, part4, part5, part6)

/**
 * fn is called once, before the constructor runs, so an exception from it means no tuple is built.
 * Inlining lets it use return to leave the caller.
 */
inline fun <P0, P1, P2, P3, P4, P5, P6, Q1> KTuple7<P0, P1, P2, P3, P4, P5, P6>.map1(
  fn: (value: P1) -> Q1,
) = KTuple7(part0, fn(part1), part2, part3, part4, part5, part6)

inline fun <P0, P1, P2, P3, P4, P5, P6, Q2> KTuple7<P0, P1, P2, P3, P4, P5, P6>.map2(
  fn: (value: P2) -> Q2,
) = KTuple7(part0, part1, fn(part2), part3, part4, part5, part6)

inline fun <P0, P1, P2, P3, P4, P5, P6, Q3> KTuple7<P0, P1, P2, P3, P4, P5, P6>.map3(
  fn: (value: P3) -> Q3,
) = KTuple7(part0, part1, part2, fn(part3), part4, part5, part6)

inline fun <P0, P1, P2, P3, P4, P5, P6, Q4> KTuple7<P0, P1, P2, P3, P4, P5, P6>.map4(
  fn: (value: P4) -> Q4,
) = KTuple7(part0, part1, part2, part3, fn(part4), part5, part6)

inline fun <P0, P1, P2, P3, P4, P5, P6, Q5> KTuple7<P0, P1, P2, P3, P4, P5, P6>.map5(
  fn: (value: P5) -> Q5,
) = KTuple7(part0, part1, part2, part3, part4, fn(part5), part6)

/**
 * This applies the same contract to the last slot, and only part6 passes through fn.
 */
inline fun <P0, P1, P2, P3, P4, P5, P6, Q6> KTuple7<P0, P1, P2, P3, P4, P5, P6>.map6(
  fn: (value: P6) -> Q6,
) = KTuple7(part0, part1, part2, part3, part4, part5, fn(part6))
