/*
 * Shows the admins of one partition in a recycler list, headed by a title row. start builds the
 * launching intent with the identifier and partition id extras, which the lazy fields read back.
 * onCreate sets up the toolbar and adapter first, then creates the view model, requests the
 * current page and observes admins. Each posted page updates pageIndex, autoLoadMore and
 * isLoadingPage and passes its users to the adapter.
 */
package com.renrorel.german.ui.home.coterie.area.setting

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.extension.withIdentifier as formatWith
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.MemberSortTitle
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.ProfileActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.PagedList
import com.renrorel.german.widget.card.LoadingCard
import com.renrorel.german.widget.card.UserCardViewHolder
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import kotlinx.android.synthetic.main.activity_area_manager_list.*
import com.werb.library.action.MoreClickListener
import com.renrorel.german.ui.home.getLoadMoreListener

class AreaManagerListActivity : AppBaseActivity() {

  companion object {
    fun start(activity: BaseActivity, identifier: String, partition: String) {
      activity.run {
        Intent(this, AreaManagerListActivity::class.java).apply {
          putExtra(KeyConstants.ExtraKeys.identifierKey(), identifier)
          // The literal key partition_id must match the string partId reads back.
          putExtra("partition_id", partition)
        }.also { startActivity(it) }
        // This enter animation is paired with the reverse pair played in finish.
        overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
      }
    }
  }

  private val adapter = MoreAdapter()
  /**
   * Read lazily because the intent is only readable once the activity exists. The value is passed
   * unchanged to the title, the click handler and every load.
   */
  private val identifier by lazy { intent.getStringExtra(KeyConstants.ExtraKeys.identifierKey()) }

  private val coterie by lazy { SingleCoterieCache.instance.getCoterie(identifier) }
  private val partId by lazy { intent.getStringExtra("partition_id") }

  private lateinit var viewModel: AreaManagerViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_area_manager_list)
    // The adapter must be attached and the header loaded before onPageFinished starts observing,
    // so that the header stays above the first page of users.
    clearFloatAudio()
    onPageFinished()
  }

  private fun onPageFinished() {
    viewModel = ViewModelProviders.of(this, AreaManagerViewModel.AreaManagerViewModelFactory())[AreaManagerViewModel::class.java]
    // The load is requested before observe. The repository posts with postValue, so the value
    // reaches the observer on the main thread after registration.
    viewModel.loadAdmins(identifier, partId, pageIndex)
    viewModel.admins.observe(this, Observer<PagedList<UserInfo>> {
      // Stores the returned page and more flag so that later loads continue from them. The admins
      // repository always reports more as false.
      pageIndex = it.page
      autoLoadMore = it.more
      adapter.loadData(it.items)
      isLoadingPage = false
    })
  }

  private fun clearFloatAudio() {
    toolbar.navigationIcon = getSvgDrawable(R.drawable.svg_back_dark)
    midTitle.text = string(R.string.area_manager).formatWith(identifier)
    toolbar.setNavigationOnClickListener {
      finish()
    }
    adapter.register(LoadingCard::class.java)
    // The click handler relies on each user row's tag holding its UserInfo, which it passes with
    // this identifier to open that user's profile.
    adapter.register(RegisterItem(R.layout.layout_user, UserCardViewHolder::class.java, object : MoreClickListener() {
      override fun onItemClick(view: View, position: Int) {
        (view.tag as UserInfo).apply {
          ProfileActivity.launch(this@AreaManagerListActivity, this@AreaManagerListActivity.identifier, this)
        }
      }
    }, mapOf("identifier" to identifier)))
    adapter.attachTo(recyclerView)
    recyclerView.addOnScrollListener(getLoadMoreListener())
    adapter.loadData(MemberSortTitle(string(R.string.area_manager).formatWith(identifier)))
  }

  override fun onRetryClick() {
    isLoadingPage = true
    // The page is pre-incremented, so a retry requests the page after the last stored one rather
    // than the same page again.
    viewModel.loadAdmins(identifier, partId, ++pageIndex)
  }

  override fun finish() {
    super.finish()
    overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
  }
}
