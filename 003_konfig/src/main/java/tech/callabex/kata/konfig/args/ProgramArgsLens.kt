/*
 * Singleton lens for a string array root that delegates its id and lookup to one Impl.
 */
package tech.callabex.kata.konfig.args

import tech.callabex.kata.konfig.KataKonfLens

object ProgramArgsLens: KataKonfLens.Delegate<Array<String>> {

  override val lens: KataKonfLens<Array<String>> = KataKonfLens.Impl<Array<String>>("ProgramArgs", Array<String>::class)
}
