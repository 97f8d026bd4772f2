/*
 * Pairs a caught throwable with a reason describing the failure.
 */
package tech.callabex.kata.result.error

public data class Thrown(
    public override val cause: Throwable,
    public override val reason: String,
) : KataError
