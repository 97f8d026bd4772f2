/*
 * Sealed outcome of a guarded block; Caught is one shown subtype.
 */
package tech.callabex.kata.result

sealed class CatchRes<out T> {

    companion object
}
