/*
 * Builds and inspects results: factories create Ok, Message and Thrown values, and the Err
 * accessors read each of the four error kinds through exhaustive when branches. The context
 * functions turn any error into a Context that collects messages while keeping its throwable. res
 * and suspendRes run a block on a shared DSL instance and turn how it ends into a Res.
 */
package tech.callabex.kata.result

import tech.callabex.kata.list.KataList

fun <T> Res.Companion.ok(value: T): Res<T> = Ok(value)

fun Err.Companion.message(message: String): Err = Message(message)

fun Err.Companion.thrown(thrown: Throwable, message: String): Err = Thrown(thrown, message)

/**
 * For a Context this reads the head of its context list; the other kinds hold a single message.
 */
val Err.context: String
    get() = when (this) {
        is Message -> msg
        is Thrown -> msg
        is Context -> contexts.head
        is UncaughtThrown -> msg
    }

val Err.throwable: Throwable?
    get() = when (this) {
        is Message -> null
        is Thrown -> thrown
        is Context -> thrown
        is UncaughtThrown -> uncaught
    }

val Err.parts: Pair<KataList<String>, Throwable?>
    get() = when (this) {
        is Message -> KataList.katalist(msg) to null
        is Thrown -> KataList.katalist(msg) to thrown
        is Context -> contexts to thrown
        is UncaughtThrown -> KataList.katalist(msg) to uncaught
    }

fun Err.context(message: String): Err = when (this) {
    is Message -> Context(KataList.katalist(msg).plus(message))
    is Thrown -> Context(KataList.katalist(msg).plus(message), thrown)
    is Context -> copy(contexts = contexts.plus(message))
    is UncaughtThrown -> Context(KataList.katalist(msg).plus(message), uncaught)
}

/**
 * Because this is inline, block runs only for an Err, and an Ok comes back unchanged.
 */
inline fun <T> Res<T>.context(block: () -> String): Res<T> = when (this) {
    is Ok -> this
    is Err -> context(block())
}

fun CatchRes.Companion.caught(thrown: Throwable): CatchRes<Nothing> = Caught(thrown)

fun <T> CatchRes.Companion.value(value: T): CatchRes<T> = Value(value)

/**
 * messageSupplier is called only when a throwable was caught.
 */
fun <T> CatchRes<T>.toRes(messageSupplier: () -> String): Res<T> = when (this) {
    is Caught -> Err.thrown(thrown, messageSupplier())
    is Value -> Res.ok(value)
}

inline fun <T> res(
    block: ResDsl.() -> T
): Res<T> = try {
    Res.ok(ResDsl.instance.block())
} catch (exc: ErrException) {
    exc.err
} catch (exc: Throwable) {
    UncaughtThrown(exc)
}

suspend inline fun <T> suspendRes(
    block: suspend SuspendResDsl.() -> T
): Res<T> = try {
    Res.ok(SuspendResDsl.instance.block())
} catch (exc: ErrException) {
    exc.err
} catch (exc: Throwable) {
    UncaughtThrown(exc)
}
