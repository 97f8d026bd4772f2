/*
 * Supplies the suspending helpers used inside suspendRes. value unwraps an Ok or stops the block
 * with an ErrException, and the other helpers send errors and caught throwables through it. One
 * shared companion instance is handed to suspendRes.
 */
package tech.callabex.kata.result

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException

class SuspendResDsl @PublishedApi internal constructor() {
    // an error resumes the caller with an ErrException, which suspendRes turns back into the Err
    suspend fun <T> Res<T>.value(): T = when (this) {
        is Ok -> value
        is Err -> suspendCoroutineUninterceptedOrReturn { cont ->
            COROUTINE_SUSPENDED.also { cont.resumeWithException(ErrException(this)) }
        }
    }

    fun <T> Res<T>.valueOr(t: T): T = when (this) {
        is Ok -> value
        is Err -> t
    }

    /**
     * This returns Nothing because value on an Err never returns normally.
     */
    suspend fun err(message: String): Nothing = Err.message(message).value()

    suspend fun err(thrown: Throwable, message: String): Nothing = Err.thrown(thrown, message).value()

    suspend inline fun <T> catch(block: suspend () -> T): CatchRes<T> = try {
        CatchRes.value(block())
    } catch (thrown: Throwable) {
        CatchRes.caught(thrown)
    }

    /**
     * Turns a caught throwable into a Thrown error with block's message, then unwraps it or stops
     * the block.
     */
    suspend fun <T> CatchRes<T>.context(block: () -> String): T = toRes(block).value()

    suspend fun <T> CatchRes<T>.value(): T =
        toRes { "Consider providing a message via `catch { ... } valueOrErr { \"your meaningful message here\" }`" }.value()

    /**
     * The Ok value is thrown away, so only an Err has an effect, by stopping the block.
     */
    suspend fun Res<*>.execute() {
        value()
    }

    @PublishedApi
    internal companion object {
        val instance = SuspendResDsl()
    }
}
