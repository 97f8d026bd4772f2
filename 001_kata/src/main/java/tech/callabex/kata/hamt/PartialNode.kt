/*
 * Stores one level of a hash trie as a bitmap plus a flat array of pairs, where a non-null key
 * holds a direct entry and a null key marks the value as a child HamtNode. Equality and hashing
 * compare the array's contents instead of its reference. The inner iterator walks the pairs in
 * order, returning direct entries itself and handing off to each non-empty child's iterator.
 */
package tech.callabex.kata.hamt

internal data class PartialNode(
    val bitmap: Int,
    val storage: Array<Any?>
) : HamtNode() {

    override fun iterator(): Iterator<InternalEntry> {
        return PartialNodeIterator()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PartialNode

        if (bitmap != other.bitmap) return false
        if (!storage.contentEquals(other.storage)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bitmap
        result = 31 * result + storage.contentHashCode()
        return result
    }

    inner class PartialNodeIterator : Iterator<InternalEntry> {
        var index = 0
        var current: InternalEntry? = null
        var iterator: Iterator<InternalEntry>? = null

        /**
         * A pending entry or a child iterator with elements left answers true without moving
         * index; only otherwise does findNext scan forward.
         */
        override fun hasNext(): Boolean {
            return when {
                storage.isEmpty() -> false
                current != null -> true
                iterator == null -> findNext()
                else -> {
                    val iterator = iterator!!
                    (iterator.hasNext() || findNext())
                }
            }
        }

        /**
         * Advances index past each pair it accepts, so the next scan resumes after it; child
         * iterators with no elements are skipped.
         */
        private fun findNext(): Boolean {
            for (i in index until storage.size step 2) {
                val (key, value) = storage[index] to storage[index + 1]

                if (key != null) {
                    current = InternalEntry(key, value)
                    index = i + 2
                    return true
                }

                val nodeIterator =
                    (value as HamtNode).iterator().takeIf { iterator -> iterator.hasNext() }

                if (nodeIterator != null) {
                    iterator = nodeIterator
                    index = i + 2
                    return true
                }
            }
            return false
        }

        /**
         * The child iterator is drained first, then the pending entry is returned and cleared so
         * the next hasNext scans further.
         */
        override fun next(): InternalEntry = when {
            hasNext() -> iterator?.let {
                if (it.hasNext()) {
                    it.next()
                } else {
                    null
                }
            } ?: current!!.also {
                current = null
            }
            else -> throw NoSuchElementException()
        }
    }

}
