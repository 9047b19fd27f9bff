/*
 * Adds a scroll listener that calls block on every downward scroll event while the last item is
 * visible, so block can run many times during one scroll.
 */
package lib.common.app.util.ext

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [block] when a downward scroll brings the last item into view.
 */
fun RecyclerView.onLoadMore(block: () -> Unit) {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy <= 0) return
            // Other layout managers never trigger block.
            val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            if (manager.findLastVisibleItemPosition() >= manager.itemCount - 1) {
                block()
            }
        }
    })
}
