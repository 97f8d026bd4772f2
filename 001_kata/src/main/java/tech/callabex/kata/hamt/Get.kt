/*
 * Looks a key up by walking the same hash-sliced levels as deletion, returning the stored key and
 * value as an entry or null when absent.
 */
package tech.callabex.kata.hamt

internal fun HamtNode.get(hash: Int, shift: Int, key: Any): InternalEntry? = when (this) {
    is PartialNode -> this.get(hash, shift, key)
    is ArrayNode -> this.get(hash, shift, key)
    is HashCollisionNode -> this.get(hash, shift, key)
}

internal fun HashCollisionNode.get(hash: Int, shift: Int, key: Any): InternalEntry? {
    if (count != 0) {
        (0 until (2 * count) step 2).find { i -> key == storage[i] }?.let { i ->
            return InternalEntry(storage[i]!!, storage[i + 1])
        }
    }
    return null
}

internal fun ArrayNode.get(hash: Int, shift: Int, key: Any): InternalEntry? {
    if (nodes.isEmpty())
        return null
    else {
        val idx = HamtNode.idx(hash, shift)
        return nodes[idx]?.get(hash, shift + 5, key)
    }
}

internal fun PartialNode.get(hash: Int, shift: Int, key: Any): InternalEntry? {
    val bitp = HamtNode.bitpos(hash, shift)
    // Computed before the presence test but only read once the bit is known to be set.
    val idx = (bitmap and (bitp - 1)).countOneBits()

    if ((bitmap and bitp) == 0)
        return null
    else if (storage[2 * idx] != null) // direct value at idx
        return if (key == storage[2 * idx]) InternalEntry(key, storage[(2 * idx) + 1]) else null
    else // see if deeper
        return (storage[(2 * idx) + 1] as HamtNode).get(hash, shift + 5, key)
}
