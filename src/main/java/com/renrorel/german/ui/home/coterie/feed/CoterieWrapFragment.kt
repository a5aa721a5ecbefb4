/*
 * Shows the coterie feed by stacking a new CoterieFragment in the coterieContain container each
 * time the activity-scoped view model posts a non-null Coterie. Each child gets that coterie plus
 * the notify, fromBack and showSucceed flags from this fragment's own navigation arguments. At
 * most three children are kept by removing the oldest before adding a new one. The newest child is
 * remembered as currentFragment, and activity results reach only that child.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.navArgs
import com.renrorel.german.CoterieViewModel as NewHomeViewModel
import com.renrorel.german.R
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.logDebug

internal class CoterieWrapFragment : AppBaseFragment() {
    /**
     * Supplies the notify, fromBack and showSucceed flags that are copied into the arguments of
     * every child fragment.
     */
    private val args by navArgs<CoterieWrapFragmentArgs>()

    /**
     * Scoped to the activity, so every fragment in the same activity shares this instance; first
     * accessed in onViewCreated, when the activity is attached.
     */
    private val newHomeViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(NewHomeViewModel::class.java)
    }
    private val maxFragmentCount = 3
    private val coterieFragments = mutableListOf<CoterieFragment>()
    /**
     * Most recently added child; it is the only child that onActivityResult forwards to.
     */
    private var currentFragment: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_coterie_wrap, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner so updates stop once the view is destroyed; a null Coterie
        // adds nothing.
        newHomeViewModel.coteries.observe(viewLifecycleOwner, Observer<Coterie?> {
            it?.let {
                logDebug("backStackEntryCount", "fragments.size=" + childFragmentManager.fragments.size)
                // Snapshot of children already added; the removal queued below is not applied yet,
                // so fragments.size still counts the removed child.
                val fragments = childFragmentManager.fragments
                val transaction = childFragmentManager.beginTransaction()
                // Drop the oldest child once the limit is reached
                if (fragments.size >= maxFragmentCount) {
                    transaction.remove(fragments.first())
                }
                val fragment = CoterieFragment.newInstance().apply {
                    // The bundle passes through CoterieFragmentArgs, so the keys must match what
                    // CoterieFragmentArgs.fromBundle reads.
                    arguments = CoterieFragmentArgs.fromBundle(Bundle().apply {
                        putSerializable(KeyConstants.coterieKey, it)
                        putBoolean("notify", args.notify)
                        putBoolean("fromBack", args.fromBack)
                        putBoolean("showSucceed", args.showSucceed)
                    }).toBundle()
                }
                // Tag suffix comes from the pre-removal count: with 3 children, the first is
                // removed and the new child is tagged "CoterieFragment0" (3 % 3).
                transaction.add(R.id.coterieContain, fragment, "CoterieFragment" + fragments.size % maxFragmentCount)
                // Commits even after the state has been saved, so a late update does not throw but
                // may be lost on restore.
                transaction.commitAllowingStateLoss()
                // Set before the asynchronous commit has run, so a result can be forwarded to a
                // child that is not yet attached.
                currentFragment = fragment
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
