/*
 * Pairs a lens id with its root so that the DSL's unary plus can register it, and the companion
 * builds one from a lens.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.konfig.annotations.InternalKataKonf

class LensRootPair @InternalKataKonf constructor(
  @InternalKataKonf internal val id: String,
  @InternalKataKonf internal val root: Any,
) {

  companion object {

    operator fun <ROOT> invoke(lens: KataKonfLens<ROOT>, root: ROOT): LensRootPair = LensRootPair(lens.id, root as KataKonfRoot)
  }
}
