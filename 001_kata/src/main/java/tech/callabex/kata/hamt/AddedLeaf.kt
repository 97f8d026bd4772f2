package tech.callabex.kata.hamt

// Mutable flag that is set when an insertion adds a new leaf.
internal data class AddedLeaf(var added: Boolean = false)
