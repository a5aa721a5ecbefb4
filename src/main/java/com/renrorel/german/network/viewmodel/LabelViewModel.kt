/*
 * Runs label operations through a repository and reports each success through a caller callback.
 * Each operation uses its own small Consumer, paired with an error consumer that drops failures.
 * Callbacks fire only on success, so callers get no signal when a request fails. Every
 * subscription is handed, with this view model, to the imported autoDispose helper.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.api.response.RoleMemberResponse
import com.renrorel.german.model.Label
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.repository.LabelRepository
import com.renrorel.german.ui.login.UserInfo

class LabelViewModel : RxViewModel() {
    private val repository = LabelRepository()

    /**
     * extra defaults to null and is forwarded unchanged; response receives the created Label.
     */
    fun createLabel(identifier: String, name: String, extra: String? = null, response: (Label) -> Unit) {
        repository.createLabel(identifier, name, extra)
                .subscribe(
                        LabelCreatedConsumer(response),
                        LabelCreatedErrorIgnorer
                ).bindToViewModel(this)
    }

    /**
     * labelIds go to addLabelsToTopic together with the target id. The callback receives nothing
     * from the response.
     */
    fun updateLabels(identifier: String, id: String, labelIds: ArrayList<String>, response: () -> Unit) {
        repository.addLabelsToTopic(identifier, id, labelIds)
                .subscribe(
                        LabelUpdateConsumer(response),
                        LabelUpdateErrorIgnorer
                ).bindToViewModel(this)
    }

    /**
     * type and keyword default to null and are forwarded as given to getLabels.
     */
    fun getTopLabels(
            identifier: String,
            type: Int? = null,
            keyword: String? = null,
            succeed: (LabelResponse) -> Unit
    ) {
        repository.getLabels(identifier, type, keyword)
                .subscribe(
                        TopLabelConsumer(succeed),
                        TopLabelErrorIgnorer
                ).bindToViewModel(this)
    }

    /**
     * succeed receives the whole RoleMemberResponse for labelId.
     */
    fun getTopLabelMembers(identifier: String, labelId: String, succeed: (RoleMemberResponse) -> Unit) {
        repository.getRoleMembers(identifier, labelId)
                .subscribe(TopLabelMemberConsumer(succeed), TopLabelMemberErrorIgnorer)
                .bindToViewModel(this)
    }

    /**
     * users may be null and is forwarded as is along with the new name. succeed takes no
     * arguments.
     */
    fun updateTopLabelRole(
            identifier: String,
            labelId: String,
            name: String,
            users: List<UserInfo>?,
            succeed: () -> Unit
    ) {
        repository.updateLabelMembers(identifier, labelId, name, users)
                .subscribe(
                        TopLabelRoleConsumer(succeed),
                        TopLabelRoleErrorIgnorer
                ).bindToViewModel(this)
    }
}
