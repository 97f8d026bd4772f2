/*
 * Builders that fix the right type to R, so that left infers only L.
 */
package tech.callabex.kata.either

interface EitherFixedRightSyntax<R> {
    fun <L> left(left: L): Either<L, R> = Left(left)
    fun right(right: R): Either<Nothing, R> = Right(right)
}
