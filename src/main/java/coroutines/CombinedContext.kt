/*
 * Stores a coroutine context as a left-nested chain, where each node pairs one element with the
 * rest of the context and the innermost left is a lone Element. Lookup and removal walk from the
 * outermost (newest) element inward, and fold visits elements from innermost to outermost.
 * Equality ignores nesting order: two chains are equal when they have the same length and each
 * element of one is found by key in the other.
 */
package coroutines

import coroutines.CoroutineContext.Element
import coroutines.CoroutineContext.Key
import java.io.Serializable

public class CombinedContext(
    private val left: CoroutineContext,
    private val element: Element
) : CoroutineContext, Serializable {

    /**
     * An element counts as contained when looking up its key here returns an equal element.
     */
    private fun containsElement(element: Element): Boolean = get(element.key) == element

    // True when every element of the given context is also held by this one.
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!containsElement(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The end of the chain is always a bare Element, never a CombinedContext, so the
                // cast holds for chains built by this class.
                return containsElement(next as Element)
            }
        }
    }

    private fun size(): Int {
        // Starts at 2, one for this node's element and one for the innermost element, then adds
        // one per nested node. Example: for CombinedContext(CombinedContext(A, B), C) the loop
        // counts one nested node, giving 3.
        var size = 2
        var cur = left
        while (true) {
            if (cur is CombinedContext) {
                size++
                cur = cur.left
            } else return size
        }
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)
    }

    /**
     * Nested sums add up every element's hash, so the result does not depend on element order,
     * which matches equals.
     */
    public override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * Folds the left side first, so CombinedContext(CombinedContext(A, B), C) applies operation to
     * A, then B, then C.
     */
    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    public override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            // The outer element is checked before the left side, so if two elements share a key,
            // the newer one is returned.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun plus(context: CoroutineContext): CoroutineContext = super.plus(context)

    override fun minusKey(key: Key<*>): CoroutineContext {
        // Only the outermost element with the key is dropped, and left is returned as it is.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Identity checks avoid allocating a new node. If nothing was removed, this node is
            // returned; if the left side became empty, the bare element is returned.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    /**
     * Builds text such as "[A, B, C]" in fold order.
     */
    public override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
