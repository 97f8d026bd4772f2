/*
 * Holds source objects keyed by lens id and hands them out through getRoot.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.konfig.annotations.InternalKataKonf

class KataKonf internal constructor(
  private val sources: Map<String, Any>,
  val prefix: String? = null,
) {

  @InternalKataKonf
  fun getRoot(id: String): Any? = sources[id]

  /**
   * A null prefix counts as empty, so "a" then "b" gives "ab", and the same sources map is shared.
   */
  fun withPrefix(prefix: String): KataKonf = KataKonf(sources, (this.prefix ?: "") + prefix)
}
