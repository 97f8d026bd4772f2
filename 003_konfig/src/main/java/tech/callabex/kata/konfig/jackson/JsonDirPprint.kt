/*
 * Wraps JsonDir.pprint() as a function value, used as a joinToString transform.
 */
package tech.callabex.kata.konfig.jackson

object JsonDirPprint: (JsonDir) -> CharSequence {
    override fun invoke(it: JsonDir): CharSequence = it.pprint()
}
