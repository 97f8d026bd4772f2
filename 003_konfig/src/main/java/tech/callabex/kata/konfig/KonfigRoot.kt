/*
 * Pairs a lens alias with a stored root value of any type.
 */
package tech.callabex.kata.konfig

data class KonfigRoot(val alias: String, val root: Any)
