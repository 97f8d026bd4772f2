/*
 * Wraps a string map, by default the process environment, for looking up variables by name.
 */
package tech.callabex.kata.konfig.env

@JvmInline
value class SystemEnv(val map: Map<String, String> = System.getenv()) {

  operator fun get(key: String): String? = this.map[key]
}
