/*
 * Describes one step into a Jackson tree: either an object field name or an array index.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode

sealed interface JsonDir {

  /**
   * Yields null when the field or index is absent, following Jackson's get.
   */
  operator fun invoke(node: JsonNode): JsonNode? = when (this) {
    is Key -> node.get(this.value)
    is Idx -> node.get(this.value)
  }

  fun pprint(): String = when (this) {
    is Key -> "\"${this.value}\""
    is Idx -> "[${this.value}]"
  }

  data class Key(val value: String) : JsonDir

  data class Idx(val value: Int) : JsonDir

  companion object {

    fun key(key: String): Key = Key(key)

    fun idx(idx: Int): Idx = Idx(idx)
  }
}
