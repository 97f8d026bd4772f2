/*
 * Wraps a KataKonf without extra allocation and forwards getRoot lookups, which may return null.
 */
package tech.callabex.kata.konfig

import tech.callabex.kata.konfig.annotations.InternalKataKonf

@JvmInline
public value class NullableKataKonf internal constructor(public val konf: KataKonf) {
  @InternalKataKonf
  public fun getRoot(id: String): Any? = konf.getRoot(id)
}
