/*
 * Lens keyed by a random per-instance id: set stores the root under that id, and get reads it
 * back, turning failures into Res errors.
 */
package tech.callabex.kata.konfig

import java.util.UUID
import kotlin.reflect.KClass
import tech.callabex.kata.result.ErrException
import tech.callabex.kata.result.Res
import tech.callabex.kata.result.ResDsl
import tech.callabex.kata.result.UncaughtThrown
import tech.callabex.kata.result.ok

class KonfigLensImpl<ROOT : Any> @PublishedApi
internal constructor(
  val alias: String,
  val rootClass: KClass<*>
) : KonfigLens<ROOT> {
  // Each lens instance gets its own id, so two lenses with the same alias do not share an entry.
  private val _id = UUID.randomUUID().toString()

  override operator fun get(konfig: Konfig): Res<ROOT> =
    try {
      val konfigRoot = konfig[_id]
        ?: ResDsl.instance.err("You must add a source for ${rootClass.qualifiedName} into Konfig!")

      @Suppress("UNCHECKED_CAST")
      Res.ok(konfigRoot.root as ROOT)
    } catch (exc: ErrException) {
      exc.err
    } catch (exc: Throwable) {
      UncaughtThrown(exc)
    }

  override fun set(root: ROOT): (Konfig) -> Konfig = {
    it + (_id to KonfigRoot(alias, root))
  }
}
