/*
 * Success case holding the computed value of type T.
 */
package tech.callabex.kata.result

data class Ok<T>(val value: T) : Res<T>()
