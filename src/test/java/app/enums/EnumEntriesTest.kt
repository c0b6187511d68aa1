/*
 * Checks that enumEntries lists exactly the constants it is given, and that EnumEntryList calls
 * its array supplier only once. The lookups are size, get, contains, indexOf and lastIndexOf, and
 * an index equal to the size, or a negative one, throws.
 */
package app.enums

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesTest {
    private enum class Signal { RING, ANSWER, HANG_UP }

    @Test
    fun listsFindsAndIndexesTheGivenConstants() {
        // Two of the three constants are given, so HANG_UP is absent: contains is false and both
        // index lookups give -1.
        val entries = enumEntries(arrayOf(Signal.RING, Signal.ANSWER))

        assertEquals(2, entries.size)
        assertEquals(Signal.ANSWER, entries[1])
        assertThrows(IndexOutOfBoundsException::class.java) { entries[2] }
        assertThrows(IndexOutOfBoundsException::class.java) { entries[-1] }
        assertTrue(Signal.ANSWER in entries)
        assertFalse(Signal.HANG_UP in entries)
        assertEquals(1, entries.indexOf(Signal.ANSWER))
        assertEquals(-1, entries.indexOf(Signal.HANG_UP))
        assertEquals(1, entries.lastIndexOf(Signal.ANSWER))
        assertEquals(-1, entries.lastIndexOf(Signal.HANG_UP))
    }

    @Test
    fun fetchesTheArrayOnce() {
        var fetches = 0
        // The supplier counts its own calls, so three different reads must leave fetches at 1.
        val entries = EnumEntryList { fetches++; Signal.values() }

        entries.size
        entries[0]
        entries.indexOf(Signal.RING)

        assertEquals(1, fetches)
    }
}
