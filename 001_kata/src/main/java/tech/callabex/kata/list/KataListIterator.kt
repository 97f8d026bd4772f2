/*
 * Walks a KataList front to back, moving source to each tail; next throws NoSuchElementException
 * once source reaches Nil.
 */
package tech.callabex.kata.list

/**
 * Read only iterator.
 */
class KataListIterator<out T>(private var source: KataList<T>) : Iterator<T> {

    override fun hasNext(): Boolean = source.isCons()

    override fun next(): T  {
        if (!hasNext()) throw NoSuchElementException("No more elements from KataList")
        with(source.asCons) {
            source = tail
            return head
        }
    }

}
