/*
 * Holds one level of the trie as an array of child nodes indexed directly by five hash bits, with
 * count tracking how many slots are non-null; equality compares array contents, and iteration
 * chains the children's own iterators in slot order, skipping empty or exhausted ones.
 */
package tech.callabex.kata.hamt

internal data class ArrayNode(val count: Int, val nodes: Array<HamtNode?>) : HamtNode() {

    override fun iterator(): Iterator<InternalEntry> = ArrayNodeIterator()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ArrayNode

        if (count != other.count) return false
        if (!nodes.contentEquals(other.nodes)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = count
        result = 31 * result + nodes.contentHashCode()
        return result
    }

    inner class ArrayNodeIterator : Iterator<InternalEntry> {

        var index = 0
        var iterator: Iterator<InternalEntry>? = null

        /**
         * Drains the current child first and scans onward only when it runs dry; next calls this
         * too, so it also moves between children.
         */
        override fun hasNext(): Boolean = iterator?.run { hasNext() || findNext() } ?: findNext()

        // Scans forward for the next child that still has entries; index only moves when one is found.
        private fun findNext(): Boolean {
            for (i in index until 32) {
                nodes[i]?.iterator()?.takeIf { it.hasNext() }?.let {
                    iterator = it
                    index = i + 1
                    return true
                }
            }
            return false
        }

        override fun next(): InternalEntry {
            if (hasNext())
                return iterator!!.next()
            else
                throw NoSuchElementException()
        }
    }

}
