/*
 * An immutable map built on a hash array mapped trie: each put or del builds a new KataMap from
 * the HamtNode root returned by the trie and adjusts the size. put learns from an AddedLeaf flag
 * whether the key was new, so size grows only on insertion, not on replacement. Bulk operations
 * fold single puts or dels over the receiver, and lookups, entries and keys all go through the
 * same root.
 */
package tech.callabex.kata.hamt

import tech.callabex.kata.tuple.KTuple
import tech.callabex.kata.tuple.KTuple4
import tech.callabex.kata.tuple.KTuple5
import tech.callabex.kata.tuple.KTuple6
import tech.callabex.kata.tuple.KTuple7
import tech.callabex.kata.tuple.KTuple8

class KataMap<K, V> private constructor(override val size: Int, private val root: HamtNode) : Map<K, V> {
  fun put(k: K, v: V): KataMap<K, V> {
    // A fresh flag is made for each call and root.put marks it only for an absent key, so putting
    // "a" twice leaves size at 1.
    val addedLeaf = AddedLeaf()
    // null keys are rejected by the cast
    val newRoot: HamtNode = root.put(addedLeaf, k.hashCode(), 0, k as Any, v)
    return KataMap<K, V>(if (addedLeaf.added) size + 1 else size, newRoot)
  }

  fun put(kv: Pair<K, V>, vararg kvs: Pair<K, V>): KataMap<K, V> =
    kvs.fold(put(kv.first, kv.second)) { acc, (k, v) -> acc.put(k, v) }

  fun put(kv: Map.Entry<K, V>, vararg kvs: Map.Entry<K, V>): KataMap<K, V> =
    kvs.fold(put(kv.key, kv.value)) { acc, (k, v) -> acc.put(k, v) }

  operator fun plus(kv: Pair<K, V>): KataMap<K, V> = put(kv.first, kv.second)

  operator fun plus(kv: Map.Entry<K, V>): KataMap<K, V> = put(kv.key, kv.value)

  operator fun plus(other: Map<K, V>): KataMap<K, V> = merge(other)

  /**
   * Entries of other are put after the receiver's, so on a shared key the value from other wins.
   */
  fun merge(other: Map<K, V>): KataMap<K, V> = other.entries.fold(this) { acc, (k, v) -> acc.put(k, v) }

  operator fun plus(kvs: Collection<Pair<K, V>>): KataMap<K, V> = kvs.fold(this) { acc, (k, v) -> acc.put(k, v) }

  fun del(k: K): KataMap<K, V> {
    // A null result from root.del means nothing is left, so the shared empty map is returned.
    val newRoot = root.del(k.hashCode(), 0, k as Any) ?: return empty()
    // An unchanged root means the key was absent and the receiver is returned as is; otherwise
    // size drops by one.
    return if (newRoot == root) this else KataMap<K, V>(size - 1, newRoot)
  }

  /**
   * k is removed first, then each of ks in order.
   */
  fun del(k: K, vararg ks: K): KataMap<K, V> = ks.fold(this - k) { acc, ki -> acc - ki }

  operator fun minus(k: K): KataMap<K, V> = del(k)

  operator fun minus(keys: Collection<K>): KataMap<K, V> = keys.fold(this) { acc, ki -> acc - ki }

  /**
   * The key's hash and level 0 lead to its leaf. A missing key and a stored null value both give
   * null here; containsKey tells them apart by checking the leaf itself.
   */
  @Suppress("UNCHECKED_CAST")
  override operator fun get(k: K): V? = root.get(k.hashCode(), 0, k as Any)?.value as V?

  fun get(k0: K, k1: K): Pair<V?, V?> = get(k0) to get(k1)

  fun get(k0: K, k1: K, k2: K): Triple<V?, V?, V?> = Triple(get(k0), get(k1), get(k2))

  fun get(k0: K, k1: K, k2: K, k3: K): KTuple4<V?, V?, V?, V?> = KTuple(get(k0), get(k1), get(k2), get(k3))

  fun get(k0: K, k1: K, k2: K, k3: K, k4: K): KTuple5<V?, V?, V?, V?, V?> =
    KTuple(get(k0), get(k1), get(k2), get(k3), get(k4))

  fun get(k0: K, k1: K, k2: K, k3: K, k4: K, k5: K): KTuple6<V?, V?, V?, V?, V?, V?> =
    KTuple(get(k0), get(k1), get(k2), get(k3), get(k4), get(k5))

  fun get(k0: K, k1: K, k2: K, k3: K, k4: K, k5: K, k6: K): KTuple7<V?, V?, V?, V?, V?, V?, V?> =
    KTuple(get(k0), get(k1), get(k2), get(k3), get(k4), get(k5), get(k6))

  fun get(k0: K, k1: K, k2: K, k3: K, k4: K, k5: K, k6: K, k7: K): KTuple8<V?, V?, V?, V?, V?, V?, V?, V?> =
    KTuple(get(k0), get(k1), get(k2), get(k3), get(k4), get(k5), get(k6), get(k7))

  operator fun contains(key: K): Boolean = containsKey(key)

  override fun containsKey(key: K): Boolean = root.get(key.hashCode(), 0, key as Any) !== null

  /**
   * Scans every entry, so the cost is linear in size.
   */
  override fun containsValue(value: V): Boolean = entries.any { it.value == value }

  override fun isEmpty(): Boolean = size == 0

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The class must match exactly, so a plain Map with the same entries is never equal to a
    // KataMap.
    if (javaClass != other?.javaClass) return false

    other as KataMap<*, *>

    if (size != other.size) return false
    if (root != other.root) return false

    return true
  }

  override fun hashCode(): Int {
    var result = size
    result = 31 * result + root.hashCode()
    return result
  }

  override fun toString(): String {
    return entries.joinToString(",", "{", "}") { "(${it.key},${it.value})" }
  }

  override val entries: Set<Map.Entry<K, V>>
    get() {
      return object : AbstractSet<Map.Entry<K, V>>() {
        override val size: Int
          get() = this@KataMap.size

        /**
         * The cast assumes the root iterator yields entries that hold keys of type K and values of
         * type V.
         */
        @Suppress("UNCHECKED_CAST")
        override fun iterator(): Iterator<Map.Entry<K, V>> {
          return this@KataMap.root.iterator() as Iterator<Map.Entry<K, V>>
        }
      }
    }

  override val keys: Set<K>
    get() {
      return object : AbstractSet<K>() {
        override val size: Int
          get() = this@KataMap.size

        @Suppress("UNCHECKED_CAST")
        override fun iterator(): Iterator<K> = root.iterator().asSequence().map { it.key as K }.iterator()
      }
    }

  /**
   * Each access builds a new list, presized to size.
   */
  override val values: Collection<V>
    get() {
      val list = ArrayList<V>(size)
      for ((_, value) in entries) {
        list.add(value)
      }
      return list
    }

  companion object {
    fun <K, V> empty(): KataMap<K, V> = KataMap(0, HamtNode.empty)

    /**
     * Pairs are put in order, so KataMap(1 to "a", 1 to "b") maps 1 to "b" and has size 1.
     */
    operator fun <K, V> invoke(vararg kvs: Pair<K, V>): KataMap<K, V> =
      kvs.fold(empty<K, V>()) { kmap, (k, v) -> kmap.put(k, v) }
  }
}
