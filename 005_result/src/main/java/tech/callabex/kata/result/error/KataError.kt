/*
 * Models errors as a closed set of shapes (a bare message, a message with a throwable, or a reason
 * list wrapping either) and derives one reason, an optional cause and a combined Parts from
 * whichever shape is held.
 */
package tech.callabex.kata.result.error

import tech.callabex.kata.either.Left
import tech.callabex.kata.either.Right
import tech.callabex.kata.list.KataList
import tech.callabex.kata.list.KataList.Companion.katalist

public sealed interface KataError {

    public data class Parts(
        public val reasons: KataList<String>,
        public val cause: Throwable? = null,
    )

    public companion object

    public val reason: String
        get() = when (this) {
            is Message -> reason
            is Thrown -> reason
            is Linked -> reasons.head
        }

    /**
     * For Linked, the cause comes only from a wrapped Thrown; a wrapped Message gives null.
     */
    public val cause: Throwable?
        get() = when (this) {
            is Message -> null
            is Thrown -> cause
            is Linked -> when (error) {
                is Left -> null
                is Right -> error.right.cause
            }
        }

    /**
     * Parts for Linked holds every reason in its list, not just the first.
     */
    public val parts: Parts
        get() = when (this) {
            is Message -> Parts(katalist(reason))
            is Thrown -> Parts(katalist(reason), cause)
            is Linked -> Parts(reasons, cause)
        }
}
