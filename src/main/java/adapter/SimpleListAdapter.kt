package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.soldenix.common.model.MoreItemRow
import com.soldenix.common.model.SimpleListItemHeader
import com.soldenix.common.model.SimpleListItemInterface
import com.soldenix.common.ui.views.HeaderView
import com.soldenix.common.ui.views.RowView

/** A list of headers and rows; a tap on a row hands its position in items to onClick. */
class SimpleListAdapter(
    private val items: List<SimpleListItemInterface>,
    private val onClick: (position: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class Holder(view: android.view.View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = if (items[position] is SimpleListItemHeader) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        Holder(if (viewType == 0) HeaderView(parent.context, null) else RowView(parent.context, null)).apply {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.setPadding(48, 32, 48, 32)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (val view = holder.itemView) {
            is HeaderView -> view.binding.title.text = item.title.orEmpty()
            is RowView -> {
                view.binding.title.text = item.title
                view.binding.title.compoundDrawablePadding = 32
                (item as? MoreItemRow)?.let { view.binding.title.setCompoundDrawablesWithIntrinsicBounds(it.item.icon, 0, 0, 0) }
                view.setOnClickListener { onClick(holder.bindingAdapterPosition) }
            }
        }
    }
}
