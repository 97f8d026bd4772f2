package tech.callabex.kata.konfig.sysprops

import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import tech.callabex.kata.result.Res

/** rejects parsing of every String, reporting that it cannot be decoded into [klass] */
internal class RejectStringParser<V>(
  private val klass: KClass<*>
) : (Any?, Any?, KProperty<*>) -> Res<V?> {

  /**
   * Every call returns an error; klass is only used to name the target type in the message.
   */
  override fun invoke(src: Any?, thisRef: Any?, property: KProperty<*>): Res<V?> {
    return Res {
      val str = src as String?
      err("cannot decode String into type: ${klass.qualifiedName}.  Consider using a custom KonfigDecoder")
    }
  }
}
