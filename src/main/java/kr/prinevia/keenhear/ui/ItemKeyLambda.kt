/*
 * Turns an index into its item's key by looking the item up first.
 */
package kr.prinevia.keenhear.ui

internal class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
