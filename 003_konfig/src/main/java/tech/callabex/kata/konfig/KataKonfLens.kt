/*
 * Lenses read a typed root object out of a KataKonf by id and return a Res instead of throwing.
 * Impl does the lookup and turns any exception into a Res. Delegate forwards both the id and get
 * to another lens, so a named object can act as that lens.
 */
package tech.callabex.kata.konfig

import java.util.UUID
import kotlin.reflect.KClass
import tech.callabex.kata.result.ErrException
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.UncaughtThrown
import tech.callabex.kata.result.ok

interface KataKonfLens<out ROOT> {
  val id: String

  operator fun get(konf: KataKonf): Res<ROOT>

  class Impl<ROOT>(
    private val alias: String,
    // Only used to name the expected root type in the error message.
    private val rootClass: KClass<*>,
  ): KataKonfLens<ROOT> {

    // A random UUID is appended to the alias, so two lenses with the same alias still get distinct
    // ids.
    override val id = alias + UUID.randomUUID()

    @Suppress("UNCHECKED_CAST")
    override fun get(konf: KataKonf): Res<ROOT> =
      try {
        val root = konf.getRoot(id) ?: ResDsl.instance.err(
          "KataKonf aliased by $alias needs a source added for ${rootClass.qualifiedName} into KataKonf"
        )
        // ROOT is erased, so this cast checks nothing, and a mismatched root only fails where the
        // caller uses it.
        Res.ok(root as ROOT)
      } catch (exc: ErrException) {
        exc.err
      } catch (exc: Exception) {
        UncaughtThrown(exc)
      }
  }

  interface Delegate<out ROOT>: KataKonfLens<ROOT> {
    val lens: KataKonfLens<ROOT>

    override val id: String get() = lens.id

    override fun get(konf: KataKonf): Res<ROOT> = lens.get(konf)
  }

  companion object {
    inline operator fun <reified ROOT: Any> invoke(alias: String): KataKonfLens<ROOT> = Impl(alias, ROOT::class)
  }
}
