/*
 * Defines the three node kinds that get and del switch over, plus the shared slot math: five hash
 * bits per level, chosen by shift, select one of 32 positions.
 */
package tech.callabex.kata.hamt

internal sealed class HamtNode : Iterable<InternalEntry> {

    override fun iterator(): Iterator<InternalEntry> {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    companion object {
        fun single(
            hash: Int,
            shift: Int,
            key: Any,
            value: Any?
        ): HamtNode {
            val bitpos = bitpos(hash, shift)
            return PartialNode(
                bitmap = bitpos,
                storage = arrayOfNulls<Any>(2).also { a ->
                    a[0] = key
                    a[1] = value
                }
            )
        }

        val empty: HamtNode = PartialNode(
            bitmap = 0,
            storage = arrayOfNulls<Any>(0)
        )

        /**
         * For example, hash 0b1100101 at shift 5 shifts down to 0b11, so idx is 3 and bitpos is 8.
         */
        fun idx(hash: Int, shift: Int): Int = (hash ushr shift) and 0b11111

        fun bitpos(hash: Int, shift: Int): Int = 1 shl idx(hash, shift)
    }
}
