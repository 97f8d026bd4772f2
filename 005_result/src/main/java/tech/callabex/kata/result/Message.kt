/*
 * Error that holds only a plain text message.
 */
package tech.callabex.kata.result

data class Message(val msg: String) : Err()
