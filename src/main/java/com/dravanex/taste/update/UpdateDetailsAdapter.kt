/*
 * Shows a list of strings in a RecyclerView, one inflated item_update_detail row per string, with
 * each row's TextView looked up once and kept in its holder.
 */
package com.dravanex.taste.update

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravanex.taste.R

class UpdateDetailsAdapter(private val list: List<String>?) :
    RecyclerView.Adapter<UpdateDetailsAdapter.ViewHolder>() {
    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_update_detail, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so no rows are shown.
        return list?.size ?: 0
    }

    /**
     * 绑定ViewHolder的数据
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions come from getItemCount, so get stays inside the list's bounds.
        holder.detailTv?.text = list?.get(position) ?: ""
    }

    /**
     * ViewHolder类，用于缓存子控件的id，提高性能
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is null if the row layout has no view with id detailTv, and binding then sets
         * nothing.
         */
        var detailTv: TextView? = itemView.findViewById(R.id.detailTv)
    }
}
