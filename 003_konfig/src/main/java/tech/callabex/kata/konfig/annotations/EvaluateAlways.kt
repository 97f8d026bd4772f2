package tech.callabex.kata.konfig.annotations

/**
 * A delegated property marked with it is parsed on every read instead of once.
 */
@Target(AnnotationTarget.PROPERTY)
annotation class EvaluateAlways
