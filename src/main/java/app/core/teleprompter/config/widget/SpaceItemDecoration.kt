package app.core.teleprompter.config.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps of a list or grid: [space] between neighbouring items, [bottomSpace] below each item,
 * [section] above the first row and [edgeSpace] at the start and end edges. In a grid every
 * column gets the same share of the gaps, so the columns keep one width.
 */
class SpaceItemDecoration(
    private val space: Int,
    private val bottomSpace: Int = 0,
    private val section: Int = 0,
    private val edgeSpace: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val layoutManager = parent.layoutManager
        val spanCount = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val horizontal = (layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        if (horizontal && spanCount == 1) {
            outRect.left = if (position == 0) edgeSpace else space
            outRect.right = if (position == state.itemCount - 1) edgeSpace else 0
            outRect.top = section
            outRect.bottom = bottomSpace
            return
        }
        val column = position % spanCount
        val share = (2 * edgeSpace + (spanCount - 1) * space) / spanCount
        outRect.left = edgeSpace + column * (space - share)
        outRect.right = share - outRect.left
        outRect.top = if (position < spanCount) section else 0
        outRect.bottom = bottomSpace
    }
}
