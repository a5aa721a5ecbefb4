/*
 * Shows two choices for creating a group chat, public and private, each flagged with whether the
 * user holds the matching permission. onViewCreated resets the activity-scoped chat setting view
 * model and clears its members, so each creation flow starts empty. It then wires the list adapter
 * and asks the server for the "create_group_chat" permission set. Only a successful response fills
 * the list, with public first and private second. Tapping a row first runs the phone-binding
 * check, then navigates to the public or private creation destination by row position.
 */
package com.renrorel.german.ui.im

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renrorel.german.R
import com.renrorel.german.extension.buildNavOptions
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Permissions
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.widget.card.ChoiceCreateChatType
import com.renrorel.german.widget.card.ChoiceCreateChatTypeHolder
import kotlinx.android.synthetic.main.fragment_im_setting.*
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

class ChoiceCreateChatTypeFragment : AppBaseFragment() {
    private val adapter = MoreAdapter()
    /**
     * Scoped to the activity rather than this fragment, so the creation screens reached from here
     * share the same instance and the reset below.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity(), IMSettingViewModel.ViewModelFactory())
            .get(IMSettingViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_im_setting, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitleBar()
        viewModel.enabled = true
        viewModel.reset()
        viewModel.members.clear()
        // The adapter is a fragment field and outlives the view, so this registration and attachTo
        // repeat each time the view is recreated.
        adapter.register(
            ChoiceCreateChatTypeHolder::class.java,
            object : MoreClickListener() {
                override fun onItemClick(view: View, position: Int) {
                    // When the user is sent to bind a phone, the click is dropped; the cast
                    // requires the hosting context to be an AppCompatActivity.
                    if (redirectToBindPhoneIfNeeded(context as AppCompatActivity)) {
                        return
                    }

                    // Position follows the loadData order below: the public item is added first
                    // (index 0) and the private item second (index 1).
                    if (position == 0) {
                        //创建公开频道
                        findNavController().navigate(
                            R.id.toCreate,
                            null,
                            buildNavOptions()
                        )
                    } else {
                        //创建私有频道
                        findNavController().navigate(
                            R.id.toPrivate,
                            null,
                            buildNavOptions()
                        )
                    }
                }
            })
        adapter.attachTo(recyclerView)
        recyclerView.setBackgroundColor(Color.TRANSPARENT)
        // Clears rows kept in the surviving adapter from an earlier view, so returning to this
        // screen does not duplicate the two choices.
        adapter.removeAllData()
        // A null currentId is sent as an empty string rather than skipping the request.
        CoterieReq.checkPermission(
            viewModel.currentId ?: "",
            permissions = Permissions.of("create_group_chat")
        )
            .applyNetSchedulers()
            .compose(
                handleResponse()
            )
            .subscribe({
                // Each item's flag is true only when the returned permission names include that
                // type's permission name, e.g. a list holding only the public name enables PUBLIC
                // and disables PRIVATE.
                adapter.loadData(
                    ChoiceCreateChatType(
                        ChoiceCreateChatType.Companion.ChoiceType.PUBLIC,
                        it.permissions.contains(Permissions.create_public_group_chat.name)
                    )
                )
                adapter.loadData(
                    ChoiceCreateChatType(
                        ChoiceCreateChatType.Companion.ChoiceType.PRIVATE,
                        it.permissions.contains(Permissions.create_private_group_chat.name)
                    )
                )
            }, {})
            .bindToFragmentLifecycle(this)
    }

    private fun initTitleBar() {
        midTitle.text = string(R.string.create_group_chat)
        toolbar.navigationIcon = getSvgDrawable(requireActivity(), R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            // Back closes the whole activity instead of popping the navigation stack.
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
