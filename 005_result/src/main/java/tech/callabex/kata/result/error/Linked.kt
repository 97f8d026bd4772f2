/*
 * Chains a reason list onto a wrapped Message or Thrown error.
 */
package tech.callabex.kata.result.error

import tech.callabex.kata.either.Either
import tech.callabex.kata.list.KataList

public data class Linked(
    public val error: Either<Message, Thrown>,
    public val reasons: KataList<String>,
) : KataError
