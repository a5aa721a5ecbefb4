/*
 * Fetches one page of chat assistants from NotificationRepository and reports the outcome through
 * two MutableLiveData holders that callers observe. getResponse passes the request through
 * defaultTransformer and handleResponse, then posts each result to the assistants holder. The
 * returned Disposable belongs to the caller, who must dispose it.
 */
package com.renrorel.german

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.ui.home.coterie.notices.ChatAssistantList
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.NotificationRepository
import io.reactivex.disposables.Disposable
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein

class ChatAssistantRepository : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val assistantsLiveData = MutableLiveData<ChatAssistantList>()

    private var loadingLiveData = MutableLiveData<Boolean>()

    fun getAssistants() = assistantsLiveData

    fun getLoading() = loadingLiveData


    fun getResponse(identifier: String, page: String, per_page: String): Disposable{
        return NotificationRepository.getChatAssistants(identifier, page, per_page)
            .compose(defaultTransformer())
            .compose(handleResponse())
            .subscribe({
                getAssistants().postValue(it)
            },{
                // The loading holder is written only on this error path, and the value it receives
                // there is always true.
                getLoading().postValue(true)
            })
    }

}
