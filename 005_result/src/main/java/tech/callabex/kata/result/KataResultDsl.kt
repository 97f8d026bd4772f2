/*
 * Builds KataError values and wraps them in Either, with errors on the left and successes on the
 * right. link wraps a Message or Thrown in a Linked that keeps the original error and collects
 * reasons, and linking an existing Linked adds one more reason.
 */
package tech.callabex.kata.result

import tech.callabex.kata.either.Either
import tech.callabex.kata.either.Left
import tech.callabex.kata.either.Right
import tech.callabex.kata.list.KataList
import tech.callabex.kata.result.error.KataError
import tech.callabex.kata.result.error.Linked
import tech.callabex.kata.result.error.Message
import tech.callabex.kata.result.error.Thrown

object KataResultDsl {
  fun message(message: String): KataError = Message(message)

  fun thrown(cause: Throwable, message: String): KataError = Thrown(cause, message)

  /**
   * Linking "ctx" onto Message("io") gives a Linked holding left(Message) and reasons ("ctx",
   * "io"), with the new reason first.
   */
  fun KataError.link(reason: String): KataError = when (this) {
    is Message -> Linked(Either.left(this), KataList.katalist(reason, this.reason))
    is Thrown -> Linked(Either.right(this), KataList.katalist(reason, this.reason))
    is Linked -> Linked(error, reasons.plus(reason))
  }

  fun <T> Either<KataError, T>.link(reason: String): Either<KataError, T> {
    // A Right passes through untouched, so linking is only ever applied to failures.
    return when (this) {
      is Left -> Either.left(left.link(reason))
      is Right -> this
    }
  }

  val <T> T.ok: Either<KataError, T> get() = Either.right(this)

  @JvmName("ok_param")
  fun <T> ok(value: T): Either<KataError, T> = Either.right(value)

  fun err(message: String): Either<KataError, Nothing> = Either.left(Message(message))

  fun err(cause: Throwable, message: String): Either<KataError, Nothing> = Either.left(Thrown(cause, message))
}
