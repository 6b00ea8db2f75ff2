/*
 * Adapts a span function that takes an element to the index-based span callback. It passes the
 * scope and items[p2] on unchanged.
 */
package ch.talviro.feldmodul

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class FeldFotosAnsichtSpanLookupAlt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        return span.invoke(p1, items[p2])
    }
}
