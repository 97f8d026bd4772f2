/*
 * Holds entries that share one hash in a flat key/value array and exposes them as InternalEntry
 * objects. The iterator's hasNext reads one pair ahead into current and moves idx by two; next
 * returns that entry and clears it. Equality and hashing use array contents.
 */
package tech.callabex.kata.hamt

internal data class HashCollisionNode(val hash: Int, val count: Int, val storage: Array<Any?>): HamtNode() {

  override fun iterator(): Iterator<InternalEntry> = HashCollisionNodeIterator()

  /**
   * The storage array is laid out as follows:
   *
   * [ key, value, key, value, ... ]
   */
  inner class HashCollisionNodeIterator: Iterator<InternalEntry> {
    var idx = 0
    var current: InternalEntry? = null

    // Repeated hasNext calls are harmless, because a buffered current returns true without reading
    // more.
    override fun hasNext(): Boolean =
        when {
          count == 0 -> false
          (current != null) -> true
          idx >= 2 * count -> false
          else -> {
            // A key in an even slot is asserted non-null, and the next slot holds its value.
            val (ks, vs) = storage.let { s -> s[idx]!! to s[idx + 1] }
            current = InternalEntry(ks, vs)
            idx += 2
            true
          }
        }

    override fun next(): InternalEntry =
        if (hasNext()) { current!!.also { current = null } }
        else throw NoSuchElementException()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as HashCollisionNode

    if (hash != other.hash) return false
    if (count != other.count) return false
    if (!storage.contentEquals(other.storage)) return false

    return true
  }

  override fun hashCode(): Int {
    var result = hash
    result = 31 * result + count
    result = 31 * result + storage.contentHashCode()
    return result
  }

  override fun toString(): String {
    return "HashCollisionNode(hash=$hash, count=$count, storage=${storage.contentToString()})"
  }
}
