/*
 * Shows the categories fetched through the coterie view model as a three-column grid. Tapping one
 * opens CreateSpaceNameActivity with that category's id, the create-space request code and any
 * invite code this screen was started with. fetchCategories feeds the MoreAdapter, which binds
 * each row with DescriptionAvatarHolder and reports taps back by position. When the name screen
 * returns RESULT_OK for that request code, this screen passes RESULT_OK on to its own caller and
 * closes, so the screens can unwind together. Closing through the toolbar arrow also runs the
 * overridden finish with its slide-out animation.
 */
package com.renrorel.german.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Category
import com.renrorel.german.network.viewmodel.CoterieViewModel as CoterieOperationViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.card.DescriptionAvatarHolder
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import com.werb.library.action.MoreClickListener

class CreateChooseTypeActivity : AppBaseActivity() {

    /**
     * Created on first use in onPageStarted and scoped to this activity by ViewModelProvider, so
     * it outlives configuration changes.
     */
    private val coteOperationViewModel by lazy{
        ViewModelProvider(this).get(CoterieOperationViewModel::class.java)
    }

    private val adapter = MoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_space_choose_type)

        findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = this@CreateChooseTypeActivity.getSvgDrawable(R.drawable.svg_back)
        }
        findViewById<Toolbar>(R.id.toolbar).let {
            it.setNavigationOnClickListener {
                finish()
            }
        }
        // Three spans per row, and each item takes one span, so seven categories lay out as rows
        // of 3, 3 and 1.
        GridLayoutManager(this, 3).apply {
            spanSizeLookup = SingleSpanLookup()
            findViewById<RecyclerView>(R.id.recyclerView).let {
                it.layoutManager = this
            }
        }
        adapter.register(RegisterItem(R.layout.layout_view_coterie_choose_type,
            DescriptionAvatarHolder::class.java,
            object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    (adapter.getData(position) as Category).let{
                       // The invite code extra is null when the launcher was given a null invite
                       // code, and it is passed on as is.
                       CreateSpaceNameActivity.start(this@CreateChooseTypeActivity, it.id,
                           RequestCodes.Codes.createSpaceRequestCode(),intent.getStringExtra(INVITE_CODE) )
                    }
                }
            }))
        findViewById<RecyclerView>(R.id.recyclerView).let {
            adapter.attachTo(it)
        }
        onPageStarted()
    }

    private fun onPageStarted() {
        coteOperationViewModel.fetchCategories({
            adapter.loadData(it.categories)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the name screen's request code is forwarded; a cancelled result
        // leaves this screen open for another choice.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode== RequestCodes.Codes.createSpaceRequestCode()){
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object Launcher{
        private const val INVITE_CODE = "inviteCode"

        fun start(activity: Activity?, requestCode:Int , inviteCode: String?) {
            val intent = Intent(activity, CreateChooseTypeActivity::class.java)
            intent.putExtra(INVITE_CODE, inviteCode)
            // A request code of -1 starts the screen without waiting for a result
            if(requestCode== -1) {
                activity?.startActivity(intent)
            }else {
                activity?.startActivityForResult(intent,requestCode)
            }
            // Called right after starting the activity, because the platform applies the
            // transition only to the launch that was just started.
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
