/*
 * Base of failures; extending Res<Nothing> lets any Err stand for every Res<T>.
 */
package tech.callabex.kata.result

sealed class Err : Res<Nothing>() {

    companion object
}
