/*
 * Holds a test and a handler for right values, destructured as (test, handler), and reading either
 * before it is assigned throws.
 */
package tech.callabex.kata.either

class FilterSyntax<L, R> {
    lateinit var test: (R) -> Boolean
    lateinit var handler: (R) -> Either<L, R>

    operator fun component1(): (R) -> Boolean = test
    operator fun component2(): (R) -> Either<L, R> = handler
}
