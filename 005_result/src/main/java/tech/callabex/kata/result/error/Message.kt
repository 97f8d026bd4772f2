/*
 * Wraps a bare reason string as an error with no cause.
 */
package tech.callabex.kata.result.error

@JvmInline
public value class Message(public override val reason: String) : KataError
