package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode

@JvmInline
value class JsonPath(val path: List<JsonDir>) {

  // Follows each step in turn; once a step finds nothing, the result stays null.
  operator fun invoke(node: JsonNode): JsonNode? = this.path.fold(node as JsonNode?) { node, jsonDir ->
    node?.let { jsonDir(it) }
  }

  /**
   * Steps are joined by dots, so key a then index 0 prints "a".[0].
   */
  fun pprint(): String = this.path.joinToString(".") { it.pprint() }

  /**
   * Numeric segments such as "0" stay key steps, so a string path never indexes into arrays.
   */
  companion object {
    // Every dot-separated segment becomes a key step.
    operator fun invoke(path: String): JsonPath = JsonPath(path.split('.').map { JsonDir.key(it) })
  }
}
