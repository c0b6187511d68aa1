package app.enums

/**
 * Read-only list of an enum's constants, in ordinal order.
 */
interface EnumEntries<E : Enum<E>> : List<E>

/**
 * Reading size forces the provider to run once, so later reads use the cached array.
 */
fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E>
=
    EnumEntryList { entries }.also {
        // Resolve the entries once up front so they are cached
        it.size
    }
