/*
 * Lens contract: get reads a typed root from a Konfig as a Res, and set returns a function that
 * stores a root.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.result.Res

interface KonfigLens<ROOT> {
  operator fun get(konfig: Konfig): Res<ROOT>

  @Suppress("UNCHECKED_CAST")
  operator fun get(sources: KataMap<String, out KonfigRoot>): Res<ROOT> = get(Konfig(sources as KataMap<String, KonfigRoot>))

  fun set(root: ROOT): (Konfig) -> Konfig

  companion object {
    /**
     * Reified ROOT supplies the class named in the missing-source message.
     */
    inline operator fun <reified ROOT : Any> invoke(
      alias: String
    ): KonfigLensImpl<ROOT> = KonfigLensImpl(alias, ROOT::class)
  }
}
