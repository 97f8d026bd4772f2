/*
 * Builders that fix the left type to L, so that right infers only R.
 */
package tech.callabex.kata.either

interface EitherFixedLeftSyntax<L> {
    fun <R> right(right: R): Either<L, R> = Right(right)
    fun left(left: L): Either<L, Nothing> = Left(left)
}
