/*
 * Presents an enum's constants as a read-only list whose backing array is fetched from the
 * provider on first use and then kept for later calls. Membership and index queries don't scan the
 * array: they read only the slot at the element's ordinal and compare it by identity, so each
 * query costs one array access.
 */
package app.enums

import java.io.Serializable

internal class EnumEntryList<T : Enum<T>>
constructor(
    private val entriesProvider: () -> Array<T>
) : AbstractList<T>(),
    EnumEntries<T>,
    Serializable {

    @Volatile
    private var cachedEntries: Array<T>? = null

    /**
     * Returns the kept array, or calls the provider and stores its result. Reading the volatile
     * field once into a local keeps the null check and the returned value on the same read.
     */
    private fun resolveEntries(): Array<T> {
        val c = cachedEntries
        return if (c != null) {
            c
        } else {
            entriesProvider()
                .also { cachedEntries = it }

        }
    }

    override val size: Int get() = resolveEntries().size

    override fun contains(element: T): Boolean {
        return element is Enum<*> && containsEnum( element)
    }

    fun containsEnum(element: T): Boolean {
        val ordinal = element.ordinal
        val entriesArray = resolveEntries()
        // getOrNull turns an ordinal past the end into null, so an ordinal beyond the array gives
        // false instead of throwing.
        return entriesArray.getOrNull(ordinal) === element
    }

    override fun indexOf(element: T): Int {
        return if (element is Enum<*>) indexOfEnum(element) else -1
    }

    override fun get(index: Int): T {
        val array = resolveEntries()
        if (index < 0 || index >= array.size) {
            throw IndexOutOfBoundsException("Index $index out of bounds for size ${array.size}")
        }
        return array[index]
    }

    fun indexOfEnum(element: T): Int {
        val ordinal = element.ordinal
        val entriesArray = resolveEntries()
        return if (entriesArray.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun lastIndexOf(element: T): Int {
        return if (element is Enum<*>) lastIndexOfEnum( element) else -1
    }

    fun lastIndexOfEnum(element: T): Int {
        // Enum constants appear once each in the array, so the first index found is also the last.
        return indexOf( element)
    }

}
