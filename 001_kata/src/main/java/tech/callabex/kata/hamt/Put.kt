package tech.callabex.kata.hamt

import tech.callabex.kata.hamt.HamtNode.Companion.bitpos
import tech.callabex.kata.hamt.HamtNode.Companion.idx

internal fun HamtNode.put(
    addedLeaf: AddedLeaf,
    hash: Int,
    shift: Int,
    key: Any,
    value: Any?
): HamtNode = when (this) {
    is PartialNode -> put(addedLeaf, hash, shift, key, value)
    is ArrayNode -> put(addedLeaf, hash, shift, key, value)
    is HashCollisionNode -> put(addedLeaf, hash, shift, key, value)
}

internal fun HashCollisionNode.put(
    addedLeaf: AddedLeaf,
    hash: Int,
    shift: Int,
    key: Any,
    value: Any?
): HamtNode = if (this.hash == hash) {
    // Linear scan over the key slots of the first count pairs. -1 means the key is not present
    // yet.
    when (val idx = (0 until (2 * count) step 2).firstOrNull { key == storage[it] } ?: -1) {
        -1 -> {
            // slot not found in collision node, allocate more storage and create a new pair
            val os = storage.copyOf(storage.size + 2)
            os[2 * count] = key
            os[(2 * count) + 1] = value
            // added is set only when a new key enters the trie, never when a value is replaced, so
            // callers can tell the size grew.
            addedLeaf.added = true
            copy(count = count + 1, storage = os)
        }
        else -> {
            if (storage[idx + 1] == value) {
                // same value
                this
            } else {
                // update value
                val os = storage.clone()
                os[idx + 1] = value
                copy(storage = os)
            }
        }
    }
} else {
    // create PartialNode with two entries, one for the current collision node, one for new kv
    val idxNew = idx(hash, shift)
    val idxNode = idx(this.hash, shift)
    if (idxNew == idxNode) {
        // both hashes share the slot at this level, so nest the collision node and go one level deeper
        PartialNode(bitpos(this.hash, shift), arrayOf(null, this))
            .put(addedLeaf, hash, shift, key, value)
    } else {
        // Pairs are kept in ascending bit position, so the pair with the lower 5-bit index comes
        // first.
        val os = if (idxNew > idxNode) {
            // current goes first, then new kv
            arrayOf(null, this, key, value)
        } else {
            // new kv goes first, then current node
            arrayOf(key, value, null, this)
        }
        addedLeaf.added = true
        PartialNode(
            bitmap = bitpos(hash, shift) or bitpos(this.hash, shift),
            storage = os
        )
    }
}

internal fun ArrayNode.put(
    addedLeaf: AddedLeaf,
    hash: Int,
    shift: Int,
    key: Any,
    value: Any?
): HamtNode {
    val idx = idx(hash, shift)
    val current = nodes[idx]
    // An empty slot yields null here, so the run block below fills it with a fresh single-entry
    // node.
    val node = (if (current == null) {
        null
    } else {
        val updatedNode = current.put(addedLeaf, hash, shift + 5, key, value)
        // An equal child means nothing changed. Returning this avoids cloning the array and lets
        // parents stop copying too.
        if (updatedNode == current) {
            // same node
            this
        } else {
            // update node
            val nodes = this.nodes.clone()
            nodes[idx] = updatedNode
            copy(nodes = nodes)
        }
    }) ?: run {
        val count = this.count + 1
        val nodes = this.nodes.clone()
        addedLeaf.added = true
        nodes[idx] = HamtNode.single(hash, shift + 5, key, value)
        ArrayNode(count, nodes)
    }
    return node
}

internal fun PartialNode.put(
    addedLeaf: AddedLeaf,
    hash: Int,
    shift: Int,
    key: Any,
    value: Any?
): HamtNode {
    val bitmap = bitpos(hash, shift)
    // Position is the number of set bits below this one. Example: bitmap 0b1011 and bit 0b1000
    // give 0b0111 and 0b1011 = 0b0011, so idx is 2 and the pair sits at storage[4] and storage[5].
    val idx = (bitmap - 1).let { bitpos ->
        Integer.bitCount(this.bitmap and bitpos)
    }
    return if ((this.bitmap and bitmap) == 0) {
        val count = Integer.bitCount(this.bitmap)
        addedLeaf.added = true
        if (count >= 16) {
            // there are too many children in the PartialNode, swap to an ArrayNode
            val nodes = arrayOfNulls<HamtNode>(32)
            nodes[idx(hash, shift)] =
                HamtNode.single(hash, shift + 5, key, value)
            var jdx = 0
            // move every existing entry into its slot of the array node
            var bitm = this.bitmap
            // Bits are read lowest first, matching storage order, so jdx moves one pair per set
            // bit.
            for (i in 0 until 32) {
                if ((bitm and 1) != 0) {
                    val node = if (storage[jdx] == null) {
                        storage[jdx + 1] as HamtNode
                    } else {
                        storage[jdx]!!.let { key ->
                            HamtNode.single(
                                key.hashCode(),
                                shift + 5,
                                key,
                                storage[jdx + 1]
                            )
                        }
                    }
                    nodes[i] = node
                    jdx += 2
                }
                bitm = bitm ushr 1
            }
            ArrayNode(count + 1, nodes)
        } else {
            // add to partial node
            val newStorage = arrayOfNulls<Any>(2 * (count + 1))
            // Copy the pairs below idx, write the new pair, then move the remaining count - idx
            // pairs up by one. With count 3 and idx 1, 2 slots are copied, the new pair fills 2..3
            // and 4 slots move to 4..7.
            System.arraycopy(storage, 0, newStorage, 0, 2 * idx)
            newStorage[2 * idx] = key
            newStorage[(2 * idx) + 1] = value
            System.arraycopy(storage, 2 * idx, newStorage, 2 * (idx + 1), 2 * (count - idx))
            PartialNode(bitmap = this.bitmap or bitmap, storage = newStorage)
        }
    } else {
        val k = storage[2 * idx]
        val v = storage[2 * idx + 1]
        when (k) {
            null -> {
                // node value found
                val node = (v as HamtNode).put(addedLeaf, hash, shift + 5, key, value)
                // An unchanged child means no copy is needed.
                if (node == v) {
                    // same value
                    this
                } else {
                    // update value with returned node
                    val os = storage.clone()
                    os[2 * idx + 1] = node
                    copy(storage = os)
                }
            }
            else -> {
                if (k == key) {
                    if (v == value) {
                        // same value
                        this
                    } else {
                        // update value
                        val os = storage.clone()
                        os[2 * idx + 1] = value
                        copy(storage = os)
                    }
                } else {
                    // slot occupied by a different key
                    val khash = k.hashCode()

                    // Equal full hashes cannot be split by deeper levels, so they share a
                    // collision node. Otherwise both keys are pushed one level down.
                    val node = when {
                        hash == khash -> {
                            // collision, create a collision node
                            val os: Array<Any?> = arrayOf(k, v, key, value)
                            HashCollisionNode(hash, count = 2, storage = os).also {
                                addedLeaf.added = true
                            }
                        }
                        else -> {
                            // spread out keys by creating intermediate null key node and
                            // adding new value
                            HamtNode.single(khash, shift + 5, k, v)
                                .put(addedLeaf, hash, shift + 5, key, value)
                        }
                    }

                    val os = this.storage.clone()
                    // Null key turns this slot into a child-node slot.
                    os[2 * idx] = null
                    os[2 * idx + 1] = node
                    copy(storage = os)
                }
            }
        }
    }
}
