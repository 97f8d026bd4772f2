/*
 * Wraps a Left so that bind can stop a flow by throwing it, and skips recording a stack trace.
 */
package tech.callabex.kata.result.dsl

import tech.callabex.kata.either.Either
import tech.callabex.kata.result.error.KataError

@PublishedApi
internal class KataResultException(val result: Either<KataError, Nothing>) : Exception() {
  override fun fillInStackTrace(): Throwable {
    return this
  }
}
