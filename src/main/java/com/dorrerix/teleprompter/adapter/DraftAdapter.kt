/*
 * Binds a list of drafts to rows showing the text, a formatted creation date and an optional
 * delete icon, and forwards taps to listeners the owner sets. The owner swaps draftList or toggles
 * showDeleteIcon and then must ask the adapter to rebind, because both are read only in
 * onBindViewHolder.
 */
package com.dorrerix.teleprompter.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.Draft
import com.dorrerix.teleprompter.utils.DateUtil

class DraftAdapter(var draftList: List<Draft>) : RecyclerView.Adapter<DraftAdapter.ViewHolder>() {

    /**
     * Read on each bind, so changing it shows or hides the icons only after the rows are rebound.
     */
    var showDeleteIcon = false

    interface OnItemLongClickListener {
        fun onItemLongClick(view: View?, position: Int)
    }

    interface OnItemOnclickListener {
        fun onItemOnclick(view: View?, position: Int)
    }

    /**
     * Both listeners are optional; while one is null, the taps it would handle do nothing.
     */
    private var longClickListener: OnItemLongClickListener? = null
    private var clickListener: OnItemOnclickListener? = null

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        longClickListener = listener
    }

    fun setOnItemOnclickListener(listener: OnItemOnclickListener?) {
        clickListener = listener
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val draftContent: TextView = view.findViewById(R.id.fileText)
        val timeText: TextView = view.findViewById(R.id.timeView)
        val deleteIcon: ImageView = view.findViewById(R.id.delete_text_img)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.draft_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Each bind replaces the row's listeners, which capture this bind's position, and that index
     * is what the listeners receive.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val draft = draftList[position]
        holder.draftContent.text = draft.text
        holder.timeText.text = DateUtil.showDate(draft.createDate)
        if (showDeleteIcon) {
            holder.deleteIcon.visibility = View.VISIBLE
        } else {
            holder.deleteIcon.visibility = View.GONE
        }
        holder.draftContent.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                longClickListener?.onItemLongClick(view, position)
                // Returning true consumes the press, so a long press does not also fire the click
                // listener.
                return true
            }
        })
        holder.draftContent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onItemOnclick(view, position)
            }
        })
        // The icon reports to the same click listener as the text, so the listener tells them
        // apart by the view it is given.
        holder.deleteIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                clickListener?.onItemOnclick(view, position)
            }
        })
    }

    override fun getItemCount(): Int {
        return draftList.size
    }

}
