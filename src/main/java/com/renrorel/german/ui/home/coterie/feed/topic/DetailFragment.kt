/*
 * Shows the fragment_detail layout as its view and adds no behaviour of its own. onDestroyView
 * only calls the superclass, and the companion object is empty.
 */
package com.renrorel.german.ui.home.coterie.feed.topic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseFragment

class DetailFragment : AppBaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_detail, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object

}
