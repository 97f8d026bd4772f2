package tech.callabex.kata.result.dsl

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException
import tech.callabex.kata.either.Either
import tech.callabex.kata.either.Left
import tech.callabex.kata.either.Right
import tech.callabex.kata.result.KataResultDsl
import tech.callabex.kata.result.error.KataError

// DSL for building suspending flows that represent success and error as Either<KataError, T>.
// A Left stops the flow by resuming the continuation with a [KataResultException].
class SuspendBindingDsl {

  // Extract the Right and un-wrap it. If it's Left(), stops the flow by resuming with a
  // [KataResultException] holding the Left.
  suspend fun <T : Any?> Either<KataError, T>.bind(): T =
      suspendCoroutineUninterceptedOrReturn { cont ->
        when (val r = this) {
          is Right -> r.right
          is Left -> {
            // The Left is delivered by resuming the continuation with the exception. Returning
            // COROUTINE_SUSPENDED tells the caller the outcome arrives through cont, not as a
            // return value.
            cont.resumeWithException(KataResultException(r))
            COROUTINE_SUSPENDED
          }
        }
      }

  // Runs the block, wrapping its value in Right or the thrown Throwable in Left
  suspend inline fun <T> catch(block: suspend () -> T): Either<Throwable, T> =
      try {
        // Catches every Throwable from block, including CancellationException and a
        // KataResultException from an inner bind, turning either into a Left.
        Either.right(block())
      } catch (t: Throwable) {
        Either.left(t)
      }

  // Turns a Left throwable into a KataError with the given reason, then binds the result.
  suspend inline infix fun <T> Either<Throwable, T>.reason(block: () -> String): T {
    val either: Either<KataError, T> =
        when (val leftSideResult: Either<Throwable, T> = this) {
          is Left -> {
            val throwable: Throwable = leftSideResult.left
            val kataError: KataError = KataResultDsl.thrown(throwable, block())
            Either.fixedRightSyntax<T>().left(kataError)
          }
          is Right -> leftSideResult
        }

    return either.bind()
  }

  suspend fun err(reason: String): Nothing {
    // bind on a Left never resumes normally, which is why this can return Nothing.
    return Either.left(KataResultDsl.message(reason)).bind()
  }

  suspend fun err(cause: Throwable, reason: String): Nothing {
    return Either.left(KataResultDsl.thrown(cause, reason)).bind()
  }

  @PublishedApi
  internal companion object {
    val instance = SuspendBindingDsl()
  }
}
