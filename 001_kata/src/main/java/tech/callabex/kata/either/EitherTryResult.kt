package tech.callabex.kata.either

/**
 * Each case pins its unused type parameters to Any? rather than Nothing.
 */
sealed class EitherTryResult<L, R, S> {
    data class EitherResult<L, S>(val e: Either<L, S>) : EitherTryResult<L, Any?, S>()
    data class ExceptionThrown<R>(val r: R, val exc: Throwable) : EitherTryResult<Any?, R, Any?>()
}
