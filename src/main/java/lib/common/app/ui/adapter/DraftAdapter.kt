/*
 * A RecyclerView adapter over an in-memory list of drafts, with add, remove and replace calls that
 * keep the list and the change notifications in step. attachTo should run first, because it stores
 * the list used for scrolling and layout checks and the binding factory for new rows. Each bind
 * fills an ItemDraftBinding, sets the delete icon's visibility from edit mode, and installs the
 * click and long-click handlers. Entering or leaving edit mode rebinds every row.
 */
package lib.common.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.databinding.ItemDraftBinding
import com.dorrerix.teleprompter.utils.DateUtil

/**
 * 首页文稿列表。A tap on the card (R.id.fl) or on its delete icon (R.id.delete, shown in edit
 * mode) goes to the click listener with the row's draft; a long press goes to the long-click
 * listener.
 */
class DraftAdapter : RecyclerView.Adapter<DraftAdapter.ViewHolder>() {

    class ViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    private val data = mutableListOf<Draft>()
    /**
     * Null before attachTo; runLayout then runs blocks at once and addItem skips scrolling.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * The factory for row bindings; without one, ItemDraftBinding.inflate is used.
     */
    private var bindingFactory: ((LayoutInflater, ViewGroup, Boolean) -> ViewBinding)? = null
    private var longClickListener: ((View?, Int) -> Unit)? = null
    private var clickListener: ((View?, Draft) -> Unit)? = null
    private var editMode = false
    /**
     * The binding of the most recently bound row, which follows the order of binding rather than
     * position.
     */
    private var lastBinding: ViewBinding? = null

    fun attachTo(recyclerView: RecyclerView, factory: (LayoutInflater, ViewGroup, Boolean) -> ViewBinding) {
        this.recyclerView = recyclerView
        bindingFactory = factory
        if (recyclerView.adapter !== this) {
            recyclerView.adapter = this
        }
    }

    fun setOnItemLongClickListener(listener: (View?, Int) -> Unit) {
        longClickListener = listener
    }

    fun setOnItemOnclickListener(listener: (View?, Draft) -> Unit) {
        clickListener = listener
    }

    /** Runs [block] once the list is not in the middle of a layout pass. */
    fun runLayout(block: () -> Unit) {
        val rv = recyclerView
        // Changing the data during a layout pass is not allowed, so the block is posted to run
        // after the pass.
        if (rv != null && rv.isComputingLayout) {
            rv.post { block() }
        } else {
            block()
        }
    }

    fun removeItem(index: Int) {
        // Indices out of range are ignored.
        if (index !in data.indices) return
        data.removeAt(index)
        notifyItemRemoved(index)
    }

    fun addItem(draft: Draft, index: Int) {
        // Indices are clamped: 10 in a 3-item list inserts at 3. Inserting at 0 scrolls to the top
        // so the new item is in view.
        val at = index.coerceIn(0, data.size)
        data.add(at, draft)
        notifyItemInserted(at)
        if (at == 0) recyclerView?.scrollToPosition(0)
    }

    fun dataList(): List<Draft> = data

    fun dataSize(): Int = data.size

    fun setNewData(list: List<Draft>) {
        data.clear()
        data.addAll(list)
        // A full refresh, so no item animations run.
        notifyDataSetChanged()
    }

    fun addData(list: List<Draft>) {
        val start = data.size
        data.addAll(list)
        // The range notify keeps the existing rows and animates only the appended ones.
        notifyItemRangeInserted(start, list.size)
    }

    fun enterEditMode() {
        editMode = true
        notifyDataSetChanged()
    }

    fun exitEditMode() {
        editMode = false
        notifyDataSetChanged()
    }

    /** The binding of the row bound last. */
    fun currentBinding(): ViewBinding? = lastBinding

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val factory = bindingFactory ?: ItemDraftBinding::inflate
        return ViewHolder(factory(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val draft = data[position]
        val binding = holder.binding as ItemDraftBinding
        lastBinding = binding
        binding.tvContent.text = draft.content
        binding.tvStyle2.text = draft.content
        binding.tvTime.text = DateUtil.showDate(draft.updateTime * 1000)
        binding.delete.visibility = if (editMode) View.VISIBLE else View.GONE
        // The card and the delete icon share one listener; callers tell them apart by the view
        // passed in.
        binding.fl.setOnClickListener { clickListener?.invoke(it, draft) }
        binding.delete.setOnClickListener { clickListener?.invoke(it, draft) }
        binding.fl.setOnLongClickListener {
            // Passes the holder's current adapter position so it stays correct after inserts and
            // removals; it can be NO_POSITION (-1) while changes are pending.
            longClickListener?.invoke(it, holder.bindingAdapterPosition)
            // Returning true consumes the long press so no click follows.
            true
        }
    }

    override fun getItemCount(): Int = data.size
}
