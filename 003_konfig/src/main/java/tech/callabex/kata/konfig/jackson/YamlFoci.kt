/*
 * Holds a list of focused tree nodes together with the history of steps that led to them.
 */
package tech.callabex.kata.konfig.jackson

import com.fasterxml.jackson.databind.JsonNode
import tech.callabex.kata.list.KataList

data class YamlFoci(
  val history: KataList<JsonDir>,
  val foci: List<JsonNode>,
) {

  constructor(foci: List<JsonNode>) : this(KataList.nil(), foci)
}
