/*
 * Holds configuration roots keyed by string id; plus wraps sources + kv in a new Konfig.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.hamt.KataMap

@JvmInline
value class Konfig(val sources: KataMap<String, KonfigRoot>) {

  operator fun get(id: String): KonfigRoot? = sources[id]

  operator fun plus(kv: Pair<String, KonfigRoot>): Konfig = Konfig(sources + kv)

  companion object {
    val empty = Konfig(KataMap.empty())
  }
}
