package tech.callabex.kata.either

/**
 * Each case pins its unused type parameters to Nothing, which the covariant parameters accept.
 */
sealed class EitherTryResult<out L, out R, out S> {
    data class EitherResult<L, S>(val e: Either<L, S>) : EitherTryResult<L, Nothing, S>()
    data class ExceptionThrown<R>(val r: R, val exc: Throwable) : EitherTryResult<Nothing, R, Nothing>()
}
