/*
 * Shows a coterie's partitions in a paged list and decides what a tap on one does. If the activity
 * was launched with a topic that already has a partition, a tap asks to move the topic there and
 * returns the updated topic as the activity result. Otherwise a view_partition check runs first,
 * and then the tap either posts a PartitionEvent (when a callback permission is given) or opens
 * the partition's feed. The identifier extra fills coterieDetail through IdentifierDelegate, and
 * coterieDetail's space identifier drives AreaListViewModel's page loads.
 */
package com.renrorel.german.ui.home.coterie.area.list

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.string as getStringById
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.ui.home.coterie.area.PartitionEvent
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.feed.topic.TopicRepository as TopicsRepository
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog
import io.reactivex.functions.Action
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import kotlinx.android.synthetic.main.activity_area_list.*
import org.greenrobot.eventbus.EventBus
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class AreaListActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigning identifier fires IdentifierDelegate, which sets coterieDetail, so this must
        // run before clearFloatAudio, whose first load reads coterieDetail.
        identifier = intent.getStringExtra(KeyConstants.ExtraKeys.identifierKey()) ?: ""
        setContentView(R.layout.activity_area_list)
        titleText.setText(R.string.select_area)
        toolbar.setNavigationOnClickListener { finish() }
        areaList.addOnScrollListener(loadMoreListener)
        adapter.register(AreaViewHolder::class.java, clickListener)
        adapter.attachTo(areaList)
        clearFloatAudio()
    }

    /**
     * Creates both view models, binds their LiveData to the subtitle and the adapter, then
     * requests the page at pageIndex; no load is made if coterieDetail or its space identifier is
     * null.
     */
    private fun clearFloatAudio() {
        permissionViewModel = ViewModelProviders.of(this, PermissionsViewModel.PermissionsViewModelFactory()).get(PermissionsViewModel::class.java)
        areaListViewModel = ViewModelProviders.of(this, AreaListViewModel.AreaListViewModelFactory()).get(AreaListViewModel::class.java)
        areaListViewModel.totalCount.observe(this, Observer {
            subTitleText.text = String.format(getStringById(R.string.select_area_subtitle), it)
        })
        // Each page result stores its page number and more flag and clears isLoadingPage, so a
        // later load can start from the right page.
        areaListViewModel.partitions.observe(this, Observer {
            pageIndex = it.page
            autoLoadMore = it.more
            adapter.loadData(it.items)
            isLoadingPage = false
        })
        coterieDetail?.space?.identifier?.let { areaListViewModel.loadAreas(it, pageIndex) }
    }

    /**
     * Marks a load as running and repeats the same request as the first load, for the page at
     * pageIndex.
     */
    override fun onRetryClick() {
        isLoadingPage = true
        coterieDetail?.space?.identifier?.let { areaListViewModel.loadAreas(it, pageIndex) }
    }

    /**
     * Plays the reverse of the slide that launch() starts with.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
    /**
     * Name of a second permission to check after view_partition; when present, a tap posts a
     * PartitionEvent instead of opening the feed.
     */
    private val callback: String? by lazy {
        intent?.getStringExtra("callback")
    }
    /**
     * Topic being moved; a non-empty partition_id on it switches taps into move mode.
     */
    private val mTopic: Topic? by lazy {
        intent?.getSerializableExtra(KeyConstants.ExtraKeys.topicKey()) as? Topic
    }
    private val identifierDelegate = IdentifierDelegate(this)
    private var identifier by identifierDelegate
    private var coterieDetail: CoterieDetailResponse? = null
    private lateinit var areaListViewModel: AreaListViewModel
    private lateinit var permissionViewModel: PermissionsViewModel

    private val adapter = MoreAdapter()
    private val clickListener = PartitionAdapterListener()

    private inner class PartitionAdapterListener : MoreClickListener() {

        // Branches on mTopic: with a partition_id it confirms and moves the topic, and without one
        // it checks permissions and then selects or opens the partition.
        override fun onItemClick(view: View, position: Int) {
            if(!mTopic?.partition_id.isNullOrEmpty()) {
                val partition = adapter.getData(position) as Partition
                // Choosing the topic's current partition only shows a toast, and no request is
                // sent.
                if (partition.id == mTopic?.partition_id) {
                    ToastUtils.show(getStringById(R.string.already_current_partition_tips))
                    return
                }
                val dialog = AskDialog.create()
                dialog.title = getStringById(R.string.edit_partition)
                val message = String.format(getStringById(R.string.edit_topic_partition_ask_title),partition.name)
                dialog.message = message
                dialog.sureClick {
                    // If mTopic has no id, confirming does nothing. Otherwise next values are
                    // ignored, errors go to ErrorConsumer, and the completion Action applies the
                    // change.
                    TopicsRepository().topicUpdatePartition(identifier,
                            mTopic?.id ?: return@sureClick,
                            partition.id).compose(defaultTransformer())
                            .compose(handleResponse(identifier, true))
                            .subscribe(VoidConsumer, ErrorConsumer, Action {
                                // The topic is changed in place (labels cleared, new partition
                                // set) before it is broadcast and put in the result intent, so
                                // both carry the new partition.
                                mTopic?.let {
                                    it.labels = ArrayList()
                                    it.partition = partition
                                    it.partition_id = partition.id
                                    it.partition_notice = false
                                    EventBus.getDefault().post(TopicAction(it, TopicOperation.UPDATE_PARTITION))
                                }
                                val intent = Intent()
                                intent.putExtra(KeyConstants.ExtraKeys.topicKey(), mTopic)
                                setResult(Activity.RESULT_OK, intent)
                                this@AreaListActivity.finish()
                            }).bindToActivityLifecycle(this@AreaListActivity)
                }
                dialog.show(this@AreaListActivity.supportFragmentManager, AskDialog::class.java.simpleName)
               // Stops here so move mode never falls through to the permission branch.
               return
            }
            val partition = adapter.getData(position) as Partition
            // The block given here either hands the partition to the caller or opens its feed.
            permissionViewModel.checkPermission(identifier, partition.id, Permissions.view_partition.name) {
                callback?.apply {
                    // With a callback, a second check uses the callback string as the permission
                    // name; its block posts the partition with the member role and closes the
                    // list.
                    permissionViewModel.checkPermission(identifier, partition.id, this) {
                        EventBus.getDefault().post(PartitionEvent((adapter.getData(position) as Partition), it.current_member_role))
                        finish()
                    }
                    // Skips opening AreaFeedActivity when a callback is set.
                    return@checkPermission
                }
                AreaFeedActivity.start(this@AreaListActivity, identifier,
                        (adapter.getData(position) as Partition))
            }
        }
    }

    companion object {
        /**
         * A null callback and a null topic leave the list in browse mode; the result comes back
         * under the areaList request code and is set to RESULT_OK only after a topic move.
         */
        fun launch(activity: Activity, identifier: String, callback: String? = null, topic: Topic? = null) {
            val intent = Intent(activity, AreaListActivity::class.java)
            intent.putExtra(KeyConstants.ExtraKeys.identifierKey(), identifier)
            intent.putExtra("callback", callback)
            intent.putExtra(KeyConstants.ExtraKeys.topicKey(), topic)
            activity.startActivityForResult(intent, RequestCodes.Codes.areaList())
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    // Looks up the cached coterie each time the identifier changes.
    private class IdentifierDelegate(val activity: AreaListActivity): ObservableProperty<String>("") {

        /**
         * Runs on every assignment, replacing coterieDetail with the cache's entry for the new
         * identifier.
         */
        override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
            activity.coterieDetail = SingleCoterieCache.getCoterie(newValue)
        }
    }
}
