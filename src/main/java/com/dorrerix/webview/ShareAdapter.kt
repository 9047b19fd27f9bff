/*
 * Shows a list of Platfrom entries in a RecyclerView, one row per entry with its name in a text
 * view. Each bound row gets a PlatformClickListener built from its holder and entry. The item
 * click interface is kept in listener.
 */
package com.dorrerix.webview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class ShareAdapter(private val mContext: Context) : RecyclerView.Adapter<ShareAdapter.ViewHolder>() {

	private val mDataList: MutableList<Platfrom> = ArrayList()
	internal var listener: IListItemClickListener? = null


	fun setOnItemClickListener(listener: IListItemClickListener?){
		this.listener = listener;
	}

	fun setData(dataList: List<Platfrom>) {
		// Appends rather than replaces, so calling it twice shows both lists.
		this.mDataList.addAll(dataList)
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		return ViewHolder(View.inflate(mContext, R.layout.share_item, null))
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.setData(mDataList[position])
	}

	override fun getItemCount(): Int {
		return mDataList.size
	}

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		fun setData(platfrom: Platfrom) {
			val tv = itemView.findViewById<TextView>(R.id.tv_platform)
			tv.text = platfrom.name
			// A new listener is set on every bind, so a recycled row clicks through to the entry
			// it now shows.
			this.itemView.setOnClickListener(PlatformClickListener(this, platfrom))
		}
	}

	interface IListItemClickListener{
		fun itemClick(platfrom: Platfrom)
	}
}
