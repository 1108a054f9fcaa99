// Stand-in for kotlin.coroutines' CoroutineContext.plus, written over the app.context types: joins two contexts, the right one's elements winning, the interceptor kept last.
package helpers

import app.context.CombinedContext
import app.context.ContextBase
import app.context.EmptyContext
import app.context.InterceptorKey

object AdsHelper {
    @JvmStatic
    fun combineContexts(left: ContextBase, right: ContextBase): ContextBase =
        if (right === EmptyContext) left else right.fold(left) { acc, element ->
            val removed = acc.minusKey(element.key)
            if (removed === EmptyContext) element else {
                val interceptor = removed[InterceptorKey]
                if (interceptor == null) CombinedContext(element, removed) else {
                    val rest = removed.minusKey(InterceptorKey)
                    if (rest === EmptyContext) CombinedContext(interceptor, element)
                    else CombinedContext(interceptor, CombinedContext(element, rest))
                }
            }
        }
}
