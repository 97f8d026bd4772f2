/*
 * Pairs an Either with a function that maps its left value to A.
 */
package tech.callabex.kata.either

class FoldIntermediate<L, R, A>(val either: Either<L, R>, val fnL: (L) -> A)
