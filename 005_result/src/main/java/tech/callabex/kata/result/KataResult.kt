/*
 * Runs a block with a binding DSL as its receiver and wraps the value it returns in Either.right.
 * A KataResultException thrown from the block ends it early, and the error it carries becomes the
 * returned result. Any other exception passes through unchanged. There are suspend and plain
 * variants, and the context overloads add the context string as a reason on the caught error.
 */
package tech.callabex.kata.result

import tech.callabex.kata.either.Either
import tech.callabex.kata.result.dsl.BindingDsl
import tech.callabex.kata.result.dsl.KataResultException
import tech.callabex.kata.result.dsl.SuspendBindingDsl
import tech.callabex.kata.result.error.KataError

// A failed bind inside the block throws KataResultException, which carries the error result
public suspend inline fun <T> bindingSuspend(block: suspend SuspendBindingDsl.() -> T): Either<KataError, T> {
  return try {
    Either.right(SuspendBindingDsl.instance.block())
  } catch (exc: KataResultException) {
    exc.result
  }
}

public suspend inline fun <T> bindingSuspend(context: String, block: suspend SuspendBindingDsl.() -> T): Either<KataError, T> {
  return try {
    Either.right(SuspendBindingDsl.instance.block())
  } catch (exc: KataResultException) {
    // link only changes a Left, so the context is added as a reason to the carried error.
    with(KataResultDsl) { exc.result.link(context) }
  }
}

public inline fun <T> binding(block: BindingDsl.() -> T): Either<KataError, T> {
  return try {
    Either.right(BindingDsl.instance.block())
  } catch (exc: KataResultException) {
    exc.result
  }
}

public inline fun <T> binding(context: String, block: BindingDsl.() -> T): Either<KataError, T> {
  return try {
    // Only KataResultException is caught here, so other failures inside the block still propagate
    // to the caller.
    Either.right(BindingDsl.instance.block())
  } catch (exc: KataResultException) {
    with(KataResultDsl) { exc.result.link(context) }
  }
}
