/*
 * Shows the permission groups of a coterie for one role and lets the user open any group to edit
 * it. The launch extras written by start are read lazily, the list is fetched once in onCreate and
 * stored in permissionResponse, and renderPermissions turns it into MoreAdapter rows. When a
 * SettingPermissionGroup event arrives on the main thread, the matching entry in that stored
 * response is replaced and the whole list is rebuilt.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.PermissionsResponse
import com.renrorel.german.api.response.SettingPermissionGroup
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.widget.card.CoterieSettingPermissionHolder
import com.renrorel.german.widget.card.SettingItemTitleViewHolder
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_member_role.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.werb.library.action.MoreClickListener
import com.werb.library.link.RegisterItem

class SettingPermissionActivity : AppBaseActivity() {

  /**
   * Assigned only in the success callback of the request; spacePermissionUpdateEvent reads and
   * changes its list in place.
   */
  private lateinit var permissionResponse: PermissionsResponse
  private val adapter = MoreAdapter()

  /**
   * These extras come from start; a missing identifier or role code becomes an empty string, while
   * partitionID stays null.
   */
  private val identifier: String by lazy { intent?.getStringExtra("identifier") ?: "" }
  val partitionID: String? by lazy { intent?.getStringExtra("partition_id") }
  private val coterie by lazy {
    SingleCoterieCache.getCoterie(identifier)?.space
  }

  /**
   * "member" picks the member title; any other value, including the empty default, picks the
   * co-admin title.
   */
  private val roleCode by lazy { intent?.getStringExtra("role_code") ?: "" }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_member_role)
    with(adapter) {
      userSoleRegister()
      // Title rows get the identifier as extra data for SettingItemTitleViewHolder.
      register(
        RegisterItem(
          R.layout.layout_coterie_setting_title,
          SettingItemTitleViewHolder::class.java,
          null,
          mapOf("identifier" to identifier)
        )
      )

      register(
        CoterieSettingPermissionHolder::class.java,
        object : MoreClickListener() {
          override fun onItemClick(view: View, position: Int) {
            // The cast requires the clicked row's view tag to hold its SettingPermissionGroup.
            val permissionGroup = view.tag as SettingPermissionGroup
            PermissionSetActivity.starter.start(this@SettingPermissionActivity, identifier, permissionGroup)
          }
        }
      )

      // Attached only after both row types are registered.
      attachTo(recyclerView)
    }
    clearFloatAudio()
    // partitionID is passed as it is, so it may be null. The subscription is bound to this
    // activity's lifecycle.
    CoterieReq.getPermissions(identifier, roleCode, partitionID).applyNetSchedulers()
      .compose(handleResponse(identifier))
      .subscribe({
        val response = it as PermissionsResponse
        permissionResponse = response
        renderPermissions(response)
      }, {})
      .bindToActivityLifecycle(this)
  }

  private fun clearFloatAudio() {
    toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
    midTitle.text = when (roleCode) {
      "member" -> {
        string(this, R.string.setting_member_permission)
      }
      else -> {
        string(this, R.string.setting_co_admin_permission)
      }
    }
    toolbar.setNavigationOnClickListener { finish() }
  }

  /**
   * Clears the adapter and rebuilds every row, so it works for both the first load and later
   * updates. For function types [A, A, B] the rows are: 30dp grey gap, line, 10dp gap, A, A, 10dp
   * gap, line, 10dp gap, B, then the closing gaps and the footer text.
   */
  private fun renderPermissions(response: PermissionsResponse) {
    adapter.removeAllData()
    adapter.loadData(Division(this.color(R.color.colorWindowGreyBg), this.dp2px(30f)))
    adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
    adapter.loadData(Division(this.color(R.color.colorWindowBg), this.dp2px(10f)))
    for (i in 0 until response.permissions.size) {
      val item = response.permissions[i]
      // A separator goes in only where two neighbouring groups differ in functionType. Groups of
      // the same type that are not next to each other in the response become separate sections.
      if (i > 0) {
        val prevItem = response.permissions[i - 1]
        if (item.functionType != prevItem.functionType) {
          adapter.loadData(Division(this.color(R.color.colorWindowBg), this.dp2px(10f)))
          adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
          adapter.loadData(Division(this.color(R.color.colorWindowBg), this.dp2px(10f)))
        }
      }
      adapter.loadData(item)
    }
    // Closing gaps that mirror the header block before the footer text.
    adapter.loadData(Division(this.color(R.color.colorWindowBg), this.dp2px(10f)))
    adapter.loadData(Line(this.dp2px(1f), 0, this.color(R.color.colorLineBg)))
    adapter.loadData(Division(this.color(R.color.colorWindowGreyBg), this.dp2px(10f)))

    // 底部提示文案
    adapter.loadData(SettingItemTitle(
      String.format(this.string(R.string.use_computer_to_edit), AppUrlConfig.uvwAppHost),
      color(this, R.color.colorContentText), 14f
    ))
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun spacePermissionUpdateEvent(event: SettingPermissionGroup) {
    // Finds the edited group by permissionId, stores the new object in its place, and redraws the
    // list from the stored response.
    val index = permissionResponse.permissions.map { it.permissionId }.indexOf(event.permissionId)
    permissionResponse.permissions[index] = event
    renderPermissions(permissionResponse)
  }

  /**
   * The exit animation reverses the one start uses.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(
      R.anim.activity_anim_left_half_to_current,
      R.anim.activity_anim_current_to_right
    )
  }

  companion object {
    /**
     * partitionId defaults to null, and the extra is still written with that null value.
     */
    fun start(activity: Activity, identifier: String, roleCode: String, partitionId: String? = null) {
      val intent = Intent(activity, SettingPermissionActivity::class.java)
      intent.putExtra("identifier", identifier)
      intent.putExtra("partition_id", partitionId)
      intent.putExtra("role_code", roleCode)
      activity.startActivity(intent)
      activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
    }
  }

}
