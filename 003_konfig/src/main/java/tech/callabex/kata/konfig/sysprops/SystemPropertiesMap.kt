/*
 * Wraps a string map, by default a copy of the JVM system properties taken at construction, for
 * lookup by key.
 */
package tech.callabex.kata.konfig.sysprops

@JvmInline
value class SystemPropertiesMap(
  val map: Map<String, String> = System.getProperties().toMap() as Map<String, String>
) {
  operator fun get(key: String): String? = map[key]
}
