/*
 * Removes a key from the persistent trie without changing any existing node: each level returns
 * itself when the key is absent, null when it ends up empty, or a copy with the affected child or
 * pair replaced. The node kind picks the branch, and each level down adds 5 to shift.
 */
package tech.callabex.kata.hamt

internal fun HamtNode.del(hash: Int, shift: Int, key: Any): HamtNode? = when (this) {
    is HashCollisionNode -> this.del(hash, shift, key)
    is ArrayNode -> this.del(hash, shift, key)
    is PartialNode -> this.del(hash, shift, key)
}

internal fun HashCollisionNode.del(hash: Int, shift: Int, key: Any): HamtNode? =
    when (val idx = (0 until this.count).firstOrNull { key == storage[2 * it] }) {
        null -> this
        else -> when {
            count <= 1 -> null
            else -> HashCollisionNode(this.hash, count - 1, storage.removePair(idx))
        }
    }

internal fun ArrayNode.del(hash: Int, shift: Int, key: Any): HamtNode? {
    val idx = HamtNode.idx(hash, shift)
    val node = nodes[idx] ?: return this
    val nodePrime = node.del(hash, shift + 5, key)
    return when {
        // count is the number of non-null slots, so clearing the last one empties the node.
        nodePrime == null -> if (count == 1) null else ArrayNode(count - 1, nodes.clone().apply { this[idx] = null })
        node == nodePrime -> this
        else -> ArrayNode(count, nodes.clone().apply { this[idx] = nodePrime })
    }
}

internal fun PartialNode.del(hash: Int, shift: Int, key: Any): HamtNode? {
    val bitp = HamtNode.bitpos(hash, shift)
    if ((bitmap and bitp) == 0)
        return this
    else {
        // The pair's position is the number of set bits below bitp: bitmap 0b1011 with bitp 0b1000
        // gives 2, so the pair sits at storage[4] and storage[5].
        val idx = (bitmap and (bitp - 1)).countOneBits()
        val k = storage[2 * idx]
        val v = storage[(2 * idx) + 1]
        if (k == null) { // deeper
            val node = v as HamtNode
            val nodePrime = node.del(hash, shift + 5, key)
            if (nodePrime == null)
                // bitmap equal to bitp means this was the only entry, so the node disappears
                // instead of shrinking to zero.
                return if (this.bitmap == bitp) null else PartialNode(
                    this.bitmap xor bitp,
                    storage.removePair(idx)
                )
            else {
                if (v == nodePrime)
                    return this
                else {
                    val os = storage.clone()
                    os[(2 * idx) + 1] = nodePrime
                    return PartialNode(bitmap, os)
                }
            }
        } else { // matched directly
            return if (k == key)
                if (this.bitmap == bitp) null else PartialNode(
                    this.bitmap xor bitp,
                    storage.removePair(idx)
                )
            else
                this
        }
    }
}

// Copies the array without the key/value pair stored at pair index idx.
@Suppress("UNCHECKED_CAST")
internal inline fun <reified A> Array<A>.removePair(idx: Int): Array<A> {
    // Inside apply, size is the new array's: removing idx 1 from six slots copies slots 0 and 1,
    // skips 2 and 3, then moves 4 and 5 to 2 and 3.
    return arrayOfNulls<A>(this.size - 2).apply {
        System.arraycopy(this@removePair, 0, this, 0, 2 * idx)
        System.arraycopy(this@removePair, (2 * idx) + 2, this, 2 * idx, this.size - 2 * idx)
    } as Array<A>
}
