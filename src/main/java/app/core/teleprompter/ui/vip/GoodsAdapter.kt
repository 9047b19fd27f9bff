/*
 * Shows VIP goods in a ListAdapter; DIFF matches items by goodsId and compares their contents by
 * equality. One selectedId marks the selected row, and the first item counts as selected while
 * nothing has been tapped. A tap stores the id, rebinds every row and passes the goods to the
 * listener. Prices arrive in cents and are shown as yuan.
 */
package app.core.teleprompter.ui.vip

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorrerix.base.utils.clickWithTrigger
import com.dorrerix.teleprompter.data.entities.GoodsEntity
import com.dorrerix.teleprompter.databinding.ItemGoodsBinding
import java.math.BigDecimal

/**
 * 会员商品（横向列表）。选中的商品加框；没选过时第一个算选中，与会员页的默认选择一致。
 */
class GoodsAdapter(private val context: Context) : ListAdapter<GoodsEntity, GoodsAdapter.ViewHolder>(DIFF) {

    interface GoodsSelectListener {
        fun onGoodsSelected(data: GoodsEntity)
    }

    class ViewHolder(val binding: ItemGoodsBinding) : RecyclerView.ViewHolder(binding.root)

    private var listener: GoodsSelectListener? = null
    /**
     * Null until the first tap. It is not reset when the list changes, so an id missing from a new
     * list leaves no row selected.
     */
    private var selectedId: String? = null

    /** Taps within 600 ms of the last one are ignored. */
    fun setSafeOnClickListener(listener: GoodsSelectListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemGoodsBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val goods = getItem(position)
        holder.binding.apply {
            tvName.text = goods.name
            tvPrice.text = "¥" + yuan(goods.price)
            // The original price is shown only when it is higher than the sale price; the
            // strike-through flag is set on every bind.
            tvOriginalPrice.text = if (goods.originalPrice > goods.price) "¥" + yuan(goods.originalPrice) else ""
            tvOriginalPrice.paintFlags = tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            tvAvgPrice.text = goods.avgPriceTitle
            tvTopLeft.text = goods.top_left
            tvTopLeft.visibility = if (goods.top_left.isBlank()) ViewGroup.GONE else ViewGroup.VISIBLE
            // Example: with goods A and B and no tap yet, A is framed; after tapping B, only B is.
            root.isSelected = goods.goodsId == (selectedId ?: currentList.firstOrNull()?.goodsId)
            root.clickWithTrigger {
                selectedId = goods.goodsId
                // Every row is rebound so the previously framed row loses its frame.
                notifyDataSetChanged()
                listener?.onGoodsSelected(goods)
            }
        }
    }

    /** Cents as yuan without trailing zeros: 1800 → "18", 1990 → "19.9". */
    private fun yuan(cents: Int): String = BigDecimal(cents).movePointLeft(2).stripTrailingZeros().toPlainString()

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<GoodsEntity>() {
            // Rows are matched by goodsId, so a changed price or title is redrawn as the same item
            // rather than replaced.
            override fun areItemsTheSame(oldItem: GoodsEntity, newItem: GoodsEntity) = oldItem.goodsId == newItem.goodsId
            override fun areContentsTheSame(oldItem: GoodsEntity, newItem: GoodsEntity) = oldItem == newItem
        }
    }
}
