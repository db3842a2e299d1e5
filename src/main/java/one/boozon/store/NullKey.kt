/*
 * Maps every item to null, whatever the input is.
 */
package one.boozon.store

object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
