/*
 * Shows a fixed list of account and password pairs in a vertical RecyclerView and switches the
 * session to the one the user picks. onViewCreated pairs AccountViewHolder with
 * AccountClickListener, attaches the adapter and loads accountList. A confirmed tap comes back
 * through doSwitch, which logs out through the view model, stores the chosen credentials in
 * SessionStore and then runs the doComplete callback given to newInstance.
 */
package com.renrorel.german.awesome

import com.renrorel.german.R.id as ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.network.viewmodel.AccountViewModel as LoginViewModel
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.utils.logErrorDefaultTag
import com.werb.library.MoreAdapter
import com.werb.library.MoreViewHolder
import java.io.Serializable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.werb.library.link.LayoutID

class SwitchAccountFragment : AppBaseFragment() {

    companion object {
        /**
         * The callback is assigned directly to the new instance; doSwitch invokes it after the
         * switch.
         */
        fun newInstance(doComplete: () -> Unit): SwitchAccountFragment {
            return SwitchAccountFragment().also {
                it.doComplete = doComplete
            }
        }

        /**
         * Serializable, so instances can be placed in a Bundle.
         */
        data class SwitchAccount(
            val account: String,
            val password: String
        ) : Serializable

        /**
         * LayoutID tells MoreAdapter which layout to inflate for this holder; that layout must
         * contain the account and pwd views read in bindData.
         */
        @LayoutID(R.layout.layout_switch_account)
        class AccountViewHolder(override val containerView: View) :
            MoreViewHolder<SwitchAccount>(containerView) {

            /**
             * Fills the account and password text views, then calls addOnClickListener on the item view; payloads
             * are not used for partial updates.
             */
            override fun bindData(data: SwitchAccount, payloads: List<Any>) {
                containerView.findViewById<AppCompatTextView>(ViewIds.account).text = data.account
                containerView.findViewById<AppCompatTextView>(ViewIds.pwd).text = data.password
                addOnClickListener(containerView)
            }
        }
    }

    /**
     * Built lazily on first use, which happens inside doSwitch, and scoped to this fragment.
     */
    private val loginViewModel: LoginViewModel by lazy {
        ViewModelProvider(this).get(LoginViewModel::class.java)
    }

    // Test accounts offered for quick switching.
    internal val accountList: List<SwitchAccount> by lazy {
        // Rows and doSwitch both index this list by position, so its order defines the row order.
        listOf(
            SwitchAccount("10000000001", "<password>"),
            SwitchAccount("10000000002", "<password>"),
            SwitchAccount("10000000003", "<password>"),
            SwitchAccount("10000000004", "<password>"),
            SwitchAccount("10000000005", "<password>"),
            SwitchAccount("10000000006", "<password>"),
            SwitchAccount("10000000007", "<password>"),
            SwitchAccount("10000000008", "<password>"),
            SwitchAccount("10000000009", "<password>"),
            SwitchAccount("10000000010", "<password>"),
            SwitchAccount("10000000011", "<password>"),
            SwitchAccount("10000000012", "<password>"),
            SwitchAccount("10000000013", "<password>"),
            SwitchAccount("10000000014", "<password>"),
            SwitchAccount("10000000015", "<password>"),
            SwitchAccount("10000000016", "<password>"),
            SwitchAccount("10000000017", "<password>"),
            SwitchAccount("10000000018", "<password>"),
            SwitchAccount("10000000019", "<password>"),
            SwitchAccount("10000000020", "<password>"),
            SwitchAccount("10000000021", "<password>"),
            SwitchAccount("10000000022", "<password>"),
            SwitchAccount("10000000023", "<password>"),
            SwitchAccount("10000000024", "<password>"),
        )
    }

    private val adapter = MoreAdapter()

    /**
     * Defaults to a no-op, so doSwitch can invoke it even on an instance not built through
     * newInstance.
     */
    var doComplete: () -> Unit = {}


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_switch_account, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Maps SwitchAccount items to AccountViewHolder and routes taps on each row to
        // AccountClickListener.
        adapter.register(
            AccountViewHolder::class.java,
            AccountClickListener(this)
        )

        adapter.attachTo(requireView().findViewById<RecyclerView>(R.id.recyclerView))

        // First access to accountList, so the lazy list is built here.
        adapter.loadData(accountList)
    }

    // Logs out, then stores the chosen account's credentials for the next login.
    internal fun doSwitch(position: Int): Job {
        // Launched in GlobalScope, so the work is not tied to the fragment's lifecycle; the
        // returned Job is the only handle to it.
        return GlobalScope.launch {
            // The steps below run in the callback passed to logout, after the view model's logout
            // work.
            loginViewModel.logout {
                SessionStore.logout(true)
                "退出登录完成。".logErrorDefaultTag()
                // Example: position 2 stores account 10000000003 together with its password.
                SessionStore.setQuickAccount(accountList[position].account)
                SessionStore.setQuickPassword(accountList[position].password)
                // Runs last, after both quick credentials have been stored.
                doComplete.invoke()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
