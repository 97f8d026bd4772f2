/*
 * Collects sources by lens id inside a builder block, then wraps them in a KataKonf.
 */
package tech.callabex.kata.konfig

class KataKonfDsl {

  /**
   * If the same id is added twice, the later source wins.
   */
  private val sources = mutableMapOf<String, Any>()

  fun <ROOT> KataKonfLens<ROOT>.source(root: ROOT) { sources[id] = root as KataKonfRoot }

  operator fun LensRootPair.unaryPlus() { sources[id] = root }

  fun build() = KataKonf(sources)

  companion object {

    operator fun invoke(block: KataKonfDsl.() -> Unit): KataKonf {
      val dsl = KataKonfDsl()
      block(dsl)
      return dsl.build()
    }
  }
}
