/*
 * Holds one shared function that ignores its item and always returns null.
 */
package kr.prinevia.keenhear.ui

internal object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
