/*
 * The Left case of Either, holding one value and fixing the right type to Nothing.
 */
package tech.callabex.kata.either

data class Left<out L>(val left: L) : Either<L, Nothing>()
