/*
 * Key/value pair that the hash node iterators return as map entries.
 */
package tech.callabex.kata.hamt

internal data class InternalEntry(override val key: Any, override val value: Any?): Map.Entry<Any, Any?>
