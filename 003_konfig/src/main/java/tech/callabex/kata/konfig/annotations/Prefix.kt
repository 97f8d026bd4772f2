package tech.callabex.kata.konfig.annotations

/**
 * Puts prefix and a dot before the keys read for a class or a property; the property's wins.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class Prefix(val prefix: String)
