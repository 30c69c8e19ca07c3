/*
 * Shows PlaylistData download entries in a RecyclerView, each row with a progress bar, a localized
 * status and the entry's originalIndex as its title. The adapter keeps the caller's mutable list,
 * and updateDownloadItem edits entries in it in place, matched by slideContentUrl, then refreshes
 * just that row. When the size passed in exceeds 10, updates for entries still mid-download ask
 * the optional callback to scroll to that row. updateContext swaps the Context used for inflation
 * and rebinds every row.
 */
package com.allalin.signage.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.allalin.signage.R
import com.allalin.signage.model.PlaylistData

class DownloadsAdapter(private val downloadItems: MutableList<PlaylistData>,private val size:Int, private var newContext: Context,
    private val onScrollToIndex: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder>() {

    // Method to update the context used for inflating item views
    fun updateContext(newContext: Context) {
        this.newContext = newContext
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
        // Rows are inflated with the stored Context, so bind resolves status strings against it
        // through itemView.context.
        val view = LayoutInflater.from(newContext).inflate(R.layout.item_download, parent, false)
        return DownloadViewHolder(view)
    }

    class DownloadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        private val tvDownloadStatus: TextView = itemView.findViewById(R.id.tvDownloadStatus)
        private val titleTxtV: TextView = itemView.findViewById(R.id.titleTxtV)

        fun bind(downloadItem: PlaylistData) {
            progressBar.progress = downloadItem.progress

            // Only these three raw status strings map to string resources; any other value leaves
            // the text blank.
            tvDownloadStatus.text = when (downloadItem.status) {
                "Download Started" -> itemView.context.getString(R.string.download_started)
                "Pending" -> itemView.context.getString(R.string.pending)
                "Download Completed" -> itemView.context.getString(R.string.download_completed)
                else -> ""
            }


            titleTxtV.text = downloadItem.originalIndex.toString()
        }
    }

    fun updateDownloadItem(url: String, progress: Int? = null, status: String? = null) {
        // Only the first entry with a matching URL is updated, and an unknown URL changes nothing.
        val index = downloadItems.indexOfFirst { it.slideContentUrl == url }
        if (index != -1) {
            val item = downloadItems[index]
            if (progress != null) item.progress = progress
            if (status != null) item.status = status
            notifyItemChanged(index)

            // Trigger auto-scroll if list is large and item is not completed
            if (size > 10 && item.progress in 1..99) {
                onScrollToIndex?.invoke(index)
            }
        }
    }

    override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
        holder.bind(downloadItems[position])
    }

    override fun getItemCount(): Int = downloadItems.size
}
