/*
 * Shows the menu entries after the first four as a tappable list and opens the chosen entry in its
 * own activity. onActivityCreated fills the shared items list, either from the saved bundle or
 * from ConnectivityMonitor.menuItems. It then hands that list to a SimpleListAdapter, whose click
 * callback calls openMenuItem. openMenuItem starts the activity with request code 1.
 * onActivityResult reacts to that code by switching the MainActivity bottom navigation tab or by
 * finishing any other host.
 */
package menu

import adapter.SimpleListAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bravora.mfa.R
import com.soldenix.basic.BasicModeActivity
import com.soldenix.common.ConnectivityMonitor
import com.soldenix.common.model.MoreItemRow
import com.soldenix.common.model.SimpleListItemHeader
import com.soldenix.common.model.SimpleListItemInterface
import com.soldenix.common.ui.BaseFragment
import com.soldenix.common.ui.EmptyActivity
import com.soldenix.common.ui.MainActivity
import com.soldenix.common.ui.fido.FidoActivity
import com.soldenix.common.ui.viewbinding.viewBinding
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import databinding.FragmentMoreBinding
import integrity.FragmentType

class MoreFragment : BaseFragment(R.layout.fragment_more) {
    private val binding: FragmentMoreBinding by viewBinding(FragmentMoreBinding::bind)

    companion object {
        fun create(): MoreFragment {
            return MoreFragment()
        }

        // position must index a MoreItemRow, because the cast fails for the SimpleListItemHeader
        // placed at index 0 of a freshly built list.
        private fun MoreFragment.openMenuItem(position: Int) {
            val moreItem = items[position] as MoreItemRow
            val fragType = moreItem.item.fragment
            // FIDO and basic mode get their own activities; every other fragment type is shown
            // inside EmptyActivity, which receives the type plus flags for a back button and a
            // toolbar.
            val intent = when(fragType) {
                FragmentType.FRAG_FIDO -> {
                    Intent(activity, FidoActivity::class.java)
                }
                FragmentType.FRAG_BASIC_MODE -> {
                    Intent(activity, BasicModeActivity::class.java)
                }
                else -> {
                    Intent(activity, EmptyActivity::class.java).apply {
                        putExtra("param_fragment", moreItem.item.fragment)
                        putExtra("show_back_button", true)
                        putExtra("param_toolbar", true)
                    }
                }
            }
            // Request code 1 is the only code that onActivityResult handles.
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Shared by the adapter, openMenuItem and onSaveInstanceState, so all three see the same rows
     * in the same order.
     */
    private val items = mutableListOf<SimpleListItemInterface>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            binding.list.layoutManager?.onRestoreInstanceState(savedInstanceState.getParcelable(
                "STATE_RECYCLER_VIEW"
            ))
            items.addAll(savedInstanceState.getParcelableArrayList<SimpleListItemInterface>("STATE_RECYCLER_DATA_SET") ?: emptyList())
        } else {
            // The header comes first, then menu entries from index 4 on. With 7 menu items, the
            // list holds the header plus rows for indices 4, 5 and 6; with 4 or fewer, it holds
            // only the header.
            items.add(SimpleListItemHeader(null))
            // The first four menu entries are shown elsewhere, the rest go to this screen
            for(i in 4 until ConnectivityMonitor.menuItems.size) {
                items.add(MoreItemRow(ConnectivityMonitor.menuItems[i]))
            }

        }

        binding.list.adapter = SimpleListAdapter(items) { position ->
            openMenuItem(position)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are ignored and never reach super; non-OK results for
        // code 1 are passed to super.
        when (requestCode) {
            1 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        activity?.let { activity ->
                            when(activity) {
                                is MainActivity -> {
                                    // takeIf passes only a true flag on. Because also returns that
                                    // flag even when no qrcode tab view exists, the dashboard
                                    // branch runs only when the flag is false or missing, or when
                                    // data is null.
                                    data?.extras?.getBoolean("RESULT_SHOW_QRCODE_SCREEN")?.takeIf { it }?.also {
                                        activity.binding.bottomNavLayout.bottomNavigationView.findViewById<BottomNavigationItemView>(R.id.action_qrcode)?.let {
                                            activity.binding.bottomNavLayout.bottomNavigationView.selectedItemId = R.id.action_qrcode
                                        }
                                    } ?: run {
                                        activity.binding.bottomNavLayout.bottomNavigationView.findViewById<BottomNavigationItemView>(R.id.action_dashboard)?.let {
                                            activity.binding.bottomNavLayout.bottomNavigationView.selectedItemId = R.id.action_dashboard
                                        }
                                    }
                                }
                                else ->
                                    activity.finish()
                            }
                        }
                    }
                    else ->
                        super.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }
    /**
     * Saves a copy of items together with the layout manager state, under the same keys that
     * onActivityCreated reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            putParcelable("STATE_RECYCLER_VIEW", binding.list.layoutManager?.onSaveInstanceState())
            putParcelableArrayList(
                "STATE_RECYCLER_DATA_SET",
                java.util.ArrayList(items)
            )
        }
        super.onSaveInstanceState(outState)
    }
}
