package adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bravora.android.sdk.api.account.ItsMeAccount
import com.soldenix.common.ui.views.RowView
import data.AccountRepository

/** The accounts stored on the device, one row each (the user id, then the server); a tap hands the account to [onClick]. */
class SettingsAdapter(private val onClick: (ItsMeAccount?) -> Unit) : RecyclerView.Adapter<SettingsAdapter.Holder>() {
    class Holder(val row: RowView) : RecyclerView.ViewHolder(row)

    private var accounts = emptyList<ItsMeAccount>()

    /** Read again each time a settings screen shows the list. */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        accounts = AccountRepository.accounts()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(RowView(parent.context, null).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val account = accounts[position]
        show(holder.row, account)
        holder.row.setOnClickListener { onClick(account) }
    }

    override fun getItemCount() = accounts.size

    companion object {
        /** Shows [account] in [row] as this list does; the account settings screen shows its account so too. */
        fun show(row: RowView, account: ItsMeAccount) {
            row.binding.title.text = account.uid
            row.binding.value.text = account.endpoint.substringAfter("://")
        }
    }
}
