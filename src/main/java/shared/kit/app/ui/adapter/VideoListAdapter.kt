/*
 * Binds a list of video entities to item bindings made by the supplied inflate function, or by the
 * generated one when none was given. submitList replaces the whole list and redraws every row.
 * Each bound row sends both its root click and its delete click to one child-click callback, with
 * the current position and item.
 */
package shared.kit.app.ui.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorrerix.teleprompter.databinding.ItemVideoListBinding
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import common.modules.app.util.TimeFormatter

/**
 * 成片列表：封面、时长和删除按钮。点击条目或删除按钮都交给 setOnItemChildClickListener 的回调，
 * 由 view 区分。
 */
class VideoListAdapter : RecyclerView.Adapter<VideoListAdapter.Holder>() {

    class Holder(val binding: ItemVideoListBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<VideoEntity> = emptyList()
    private var inflate: ((LayoutInflater, ViewGroup, Boolean) -> ItemVideoListBinding)? = null
    private var childClick: ((view: View, position: Int, item: VideoEntity) -> Unit)? = null

    fun bindRecyclerView(
        recyclerView: RecyclerView,
        inflate: (LayoutInflater, ViewGroup, Boolean) -> ItemVideoListBinding
    ) {
        this.inflate = inflate
        if (recyclerView.adapter !== this) recyclerView.adapter = this
    }

    fun setOnItemChildClickListener(listener: (view: View, position: Int, item: VideoEntity) -> Unit) {
        childClick = listener
    }

    fun submitList(list: List<VideoEntity>) {
        // toList takes a snapshot, so later edits to the caller's list show only after another
        // submitList.
        items = list.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(inflate?.invoke(inflater, parent, false) ?: ItemVideoListBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // An empty path shows no image; otherwise the file is decoded on every bind.
        holder.binding.ivCover.setImageBitmap(
            if (item.coverPath.isEmpty()) null else BitmapFactory.decodeFile(item.coverPath)
        )
        holder.binding.tvDuration.text = TimeFormatter.format(item.duration)
        val click = View.OnClickListener { view ->
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) childClick?.invoke(view, pos, items[pos])
        }
        holder.binding.root.setOnClickListener(click)
        holder.binding.ivDelete.setOnClickListener(click)
    }
}
