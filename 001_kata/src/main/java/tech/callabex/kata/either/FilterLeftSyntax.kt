/*
 * Holds a test and a handler for left values, destructured as (test, handler), and reading either
 * before it is assigned throws.
 */
package tech.callabex.kata.either

class FilterLeftSyntax<L, R> {
    lateinit var test: (L) -> Boolean
    lateinit var handler: (L) -> Either<L, R>

    operator fun component1(): (L) -> Boolean = test
    operator fun component2(): (L) -> Either<L, R> = handler
}
