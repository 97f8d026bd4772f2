package tech.callabex.kata.result

/** __native Success__ CatchRes Type */
data class Value<out T>(val value: T) : CatchRes<T>()
