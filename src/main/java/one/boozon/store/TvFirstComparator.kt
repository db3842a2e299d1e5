package one.boozon.store

// Orders releases so that Android TV variants come first.
class TvFirstComparator<T> : Comparator<T> {
    /**
     * Comparing right before left sorts true first; a non-Release element throws
     * ClassCastException.
     */
    override fun compare(left: T, right: T): Int = compareValues((right as Release).variant == "android_tv", (left as Release).variant == "android_tv")
}
