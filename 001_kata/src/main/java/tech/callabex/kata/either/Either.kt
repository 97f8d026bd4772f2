/*
 * Either is a sealed type with two cases, Left and Right, plus factory functions in its companion.
 * catching and catchingFn run code inside try-catch and turn any thrown Throwable into a Left.
 * They build their results through a shared fixed-left syntax object.
 */
package tech.callabex.kata.either

sealed class Either<out L, out R> {

    companion object {

        fun <L> left(l: L): Either<L, Nothing> = Left(l)

        fun <R> right(r: R): Either<Nothing, R> = Right(r)

        /** Executes [fn] in try-catch and returns [Right] or `Left<Throwable>` */
        inline fun <R> catching(fn: () -> R): Either<Throwable, R> = fixedLeftSyntax<Throwable>().run {
            try {
                // Inside run, right and left resolve to the fixed-left syntax receiver, so both
                // branches have the type Either<Throwable, R>.
                right(fn())
            } catch (e: Throwable) {
                left(e)
            }
        }

        /** Wraps [fn] so that each call returns [Right] or `Left<Throwable>` */
        inline fun <I, R> catchingFn(crossinline fn: (I) -> R): (I) -> Either<Throwable, R> = fixedLeftSyntax<Throwable>().run {
            { input: I ->
                try {
                    right(fn(input))
                } catch (e: Throwable) {
                    left(e)
                }
            }
        }

        /**
         * One stateless instance serves every type argument, and the cast to it is unchecked. The
         * interfaces' methods only wrap their argument in Left or Right.
         */
        fun <L> fixedLeftSyntax(): EitherFixedLeftSyntax<L> = fixedLeftSyntaxImpl as EitherFixedLeftSyntax<L>

        fun <R> fixedRightSyntax(): EitherFixedRightSyntax<R> = fixedRightSyntaxImpl as EitherFixedRightSyntax<R>

        @JvmStatic
        private val fixedLeftSyntaxImpl = object : EitherFixedLeftSyntax<Any> {}
        @JvmStatic
        private val fixedRightSyntaxImpl = object : EitherFixedRightSyntax<Any> {}
    }
}
