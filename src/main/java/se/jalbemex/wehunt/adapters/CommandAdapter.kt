package se.jalbemex.wehunt.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView

import se.jalbemex.wehunt.R
import se.jalbemex.wehunt.utils.FormattingHelper

/**
 * Shows device commands as tappable cards and hands the picked command's value to the listener.
 * The selected card is the one whose value, formatted as a time, equals the selected string.
 */
class CommandAdapter(
    private val items: Array<Command>,
    private val clickListener: (Int) -> Unit,
    private val context: Context?
) : RecyclerView.Adapter<CommandAdapter.ViewHolder>() {

    private var selectedString: String? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.helperCard)
        val textView: TextView = view.findViewById(R.id.helperText)
    }

    /**
     * Does not notify, so the caller sets it before handing the adapter to the list.
     */
    fun setSelectedString(selectedString: String) {
        this.selectedString = selectedString
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adaptor_labeled_helper_buttons, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.label
        val ctx = context ?: holder.itemView.context
        val selected = selectedString != null && selectedString == FormattingHelper.getTimeFromSecondsTrail(item.value)
        holder.card.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(ctx, if (selected) R.color.baseColor60 else R.color.inbetweenColor))
        holder.card.setOnClickListener { clickListener(item.value) }
    }
}
