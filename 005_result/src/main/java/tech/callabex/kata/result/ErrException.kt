/*
 * Carries an Err through a throw; returning this skips capturing a stack trace.
 */
package tech.callabex.kata.result

class ErrException(val err: Err) : Exception() {

    override fun fillInStackTrace(): Throwable = this
}
