/*
 * Holds an immutable context as a left-leaning chain: each node adds one element on top of left,
 * which is either another node or a single element. Lookups walk from the newest element to the
 * oldest, fold visits the oldest first, and minusKey rebuilds only the nodes that change. Equality
 * ignores order, comparing sizes and then looking up each element by its key. Serialization
 * flattens the chain into an array.
 */
package app.context

import helpers.AdsHelper
import java.io.Serializable

class CombinedContext(
    val element: ContextElement,
    val left: ContextBase
) : ContextBase, Serializable {
    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * Walks the chain in a loop instead of recursing, and the newest match wins.
     */
    override fun get(key: ContextKey): ContextElement? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun plus(context: ContextBase): ContextBase =
        AdsHelper.combineContexts(this, context)

    override fun minusKey(key: ContextKey): ContextBase {
        // If this node's element has the key, dropping it leaves left. Otherwise, identity checks
        // reuse this node when nothing was removed and return the bare element when left becomes
        // empty.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    fun size(): Int {
        var cur = this
        // Starts at 2 because a node holds its element plus at least one in left; for ((A, B), C)
        // the loop adds one and returns 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: ContextElement): Boolean =
        get(element.key) == element

    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() &&
                other.containsAll(this)

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The innermost left is cast to ContextElement and checked last.
                return contains(next as ContextElement)
            }
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"

    // Serialized as a flat array of its elements
    private fun writeReplace(): Any {
        val n = size()
        val elements = arrayOfNulls<ContextBase>(n)
        var index = 0
        // fold visits the oldest element first, so the array keeps the chain's order from
        // innermost to outermost.
        fold(Unit) { _, element ->
            elements[index++] = element
        }
        check(index == n)
        @Suppress("UNCHECKED_CAST")
        return SerializedContext(elements as Array<ContextBase>)
    }
}
