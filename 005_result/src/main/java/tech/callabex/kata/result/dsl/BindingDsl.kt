package tech.callabex.kata.result.dsl

import tech.callabex.kata.either.Either
import tech.callabex.kata.either.Left
import tech.callabex.kata.either.Right
import tech.callabex.kata.result.KataResultDsl
import tech.callabex.kata.result.error.KataError

// DSL for building flows that represent success and error as Either<KataError, T>.
// A Left stops the flow by throwing a [KataResultException] that carries it.
class BindingDsl {

  // Extract the Right and un-wrap it. If it's Left(), stops the flow with a
  // [KataResultException] holding the Left.
  fun <T : Any?> Either<KataError, T>.bind(): T =
      when (val r = this) {
        is Right -> r.right
        is Left -> throw KataResultException(r)
      }

  // Runs the block, wrapping its value in Right or the thrown Throwable in Left
  inline fun <T> catch(block: () -> T): Either<Throwable, T> {
    val resultSyntax = Either.fixedLeftSyntax<Throwable>()

    // Catches every Throwable, including a KataResultException raised by bind inside block, so an
    // inner Left comes back as a Left here.
    return try {
      resultSyntax.right(block())
    } catch (t: Throwable) {
      resultSyntax.left(t)
    }
  }

  // Turns a Left throwable into a KataError with the given reason, then binds the result.
  inline infix fun <T> Either<Throwable, T>.reason(block: () -> String): T {
    val either: Either<KataError, T> =
        when (val leftSideResult: Either<Throwable, T> = this) {
          is Left -> {
            val throwable: Throwable = leftSideResult.left
            val kataError: KataError = KataResultDsl.thrown(throwable, block())
            // fixedRightSyntax<T> types the Left as Either<KataError, T>, so both branches share
            // one type.
            Either.fixedRightSyntax<T>().left(kataError)
          }
          is Right -> leftSideResult
        }

    return either.bind()
  }

  fun err(reason: String): Nothing {
    // bind on a Left always throws, so this never returns normally.
    return Either.left(KataResultDsl.message(reason)).bind()
  }

  fun err(cause: Throwable, reason: String): Nothing {
    return Either.left(KataResultDsl.thrown(cause, reason)).bind()
  }

  @PublishedApi
  internal companion object {
    val instance = BindingDsl()
  }
}
