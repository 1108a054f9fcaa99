package app.context

import helpers.AdsHelper
import java.io.Serializable

/**
 * An indexed set of elements, one per key; CombinedContext chains them.
 */
interface ContextBase {
    operator fun get(key: ContextKey): ContextElement?
    fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R
    operator fun plus(context: ContextBase): ContextBase = AdsHelper.combineContexts(this, context)
    fun minusKey(key: ContextKey): ContextBase
}

interface ContextKey

/**
 * A context holding just itself under its key.
 */
interface ContextElement : ContextBase {
    val key: ContextKey
    override fun get(key: ContextKey): ContextElement? = if (this.key == key) this else null
    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = operation(initial, this)
    override fun minusKey(key: ContextKey): ContextBase = if (this.key == key) EmptyContext else this
}

object EmptyContext : ContextBase, Serializable {
    override fun get(key: ContextKey): ContextElement? = null
    override fun <R> fold(initial: R, operation: (R, ContextElement) -> R): R = initial
    override fun plus(context: ContextBase): ContextBase = context
    override fun minusKey(key: ContextKey): ContextBase = this
    override fun toString(): String = "EmptyContext"
    private fun readResolve(): Any = EmptyContext
}

/**
 * The serialized form of a CombinedContext: its elements, joined again on reading.
 */
class SerializedContext(val elements: Array<ContextBase>) : Serializable {
    private fun readResolve(): Any = elements.fold(EmptyContext as ContextBase) { acc, element -> acc + element }
}

/**
 * The element that intercepts continuations (a coroutines.Dispatcher), stored under InterceptorKey.
 */
interface InterceptorElement : ContextElement

object InterceptorKey : ContextKey
