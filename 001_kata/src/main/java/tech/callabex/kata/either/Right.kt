/*
 * The Right case of Either, holding one value and fixing the left type to Nothing.
 */
package tech.callabex.kata.either

data class Right<out R>(val right: R) : Either<Nothing, R>()
