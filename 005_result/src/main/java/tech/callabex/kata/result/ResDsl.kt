/*
 * Gives a scope where a Res unwraps in place: Ok yields its value and Err leaves as an
 * ErrException. catch turns a block into a CatchRes, and context or value then turn that into a
 * Res and unwrap it the same way.
 */
package tech.callabex.kata.result

class ResDsl {
    companion object {
        val instance: ResDsl = ResDsl()
    }

    fun <T> Res<T>.value(): T = when (this) {
        is Ok<T> -> value
        is Err -> throw ErrException(this)
    }

    /**
     * The JvmName keeps this from clashing on the JVM with the extension value(), which compiles
     * to the same signature.
     */
    @JvmName("valueOf")
    fun <T> value(res: Res<T>): T = res.value()

    fun <T> Res<T>.valueOr(fallback: T): T = when (this) {
        is Ok<T> -> value
        is Err -> fallback
    }

    fun err(message: String): Nothing =
        Err.message(message).value()

    fun err(thrown: Throwable, message: String): Nothing =
        Err.thrown(thrown, message).value()

    /**
     * Catches every Throwable, including an ErrException from a nested value() call.
     */
    inline fun <T> catch(block: () -> T): CatchRes<T> = try {
        val value = block()
        CatchRes.value(value)
    } catch (thrown: Throwable) {
        CatchRes.caught(thrown)
    }

    fun <T> CatchRes<T>.context(block: () -> String): T =
        toRes(block).value()

    @JvmName("contextOf")
    fun <T> context(catchRes: CatchRes<T>, block: () -> String): T = catchRes.context(block)

    fun <T> CatchRes<T>.value(block: () -> String): T = context(block)

    fun <T> CatchRes<T>.value(): T =
        toRes {
            "Consider providing a message via `catch { ... } context { \"your meaningful message here\" }`"
        }.value()

    /**
     * Called only for the throw on Err; an Ok value is dropped.
     */
    fun Res<*>.execute() {
        value()
    }
}
