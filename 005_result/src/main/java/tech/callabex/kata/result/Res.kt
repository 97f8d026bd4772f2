package tech.callabex.kata.result

/**
 * The variance is crucial. Use out unless the compiler complains!
 */
sealed class Res<out T> {

    /**
     * Empty so factories can be added as extensions.
     */
    companion object
}
