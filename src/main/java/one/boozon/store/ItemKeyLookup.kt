/*
 * Maps a grid index to the key the given function derives from that item.
 */
package one.boozon.store

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
