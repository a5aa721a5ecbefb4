/*
 * Turns search inputs into calls on the search API, sharing one Retrofit client built on the app
 * base URL. Most functions pass their arguments through; searchCoteriesByLabel alone assembles a
 * query map. It adds optional keys only when their inputs are present, so the server never gets
 * empty placeholders.
 */
package com.renrorel.german.network.req

import com.renrorel.german.api.response.AllUserResponse
import com.renrorel.german.api.response.CoterieSearchResponse
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.api.response.SpaceListResponse
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.SearchApi
import com.renrorel.german.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import retrofit2.Response

object SearchRequest {

    private val api: SearchApi = RetrofitFactory.createClient(AppUrlConfig.baseUrl).create(SearchApi::class.java)

    fun fetchSpaceList(key: String, page: String): Observable<Response<SpaceListResponse>> {
        return api.searchSpaces(key, page)
    }

    /**
     * The page size is fixed at "25" here, while the label-based search below uses 10.
     */
    fun searchCoteries(identifier: String, value: String, extra: String?): Observable<Response<CoterieSearchResponse>> =
            api.searchCoterie(identifier, value, "25", extra)

    fun searchCoteriesByLabel(
            identifier: String,
            keyWord: String,
            nowPage: Int,
            type: String,
            labelId: String?,
            partitionID: String?
    ): Observable<Response<CoterieSearchResponse>> {
        // Every request gets value, page and a fixed per_page of 10. For example, keyWord "a",
        // nowPage 2, the subscribed type and a null labelId give value=a, page=2, per_page=10,
        // only_pinned_labels=true.
        val map = hashMapOf<String, String>()
        map["value"] = keyWord
        map["page"] = nowPage.toString()
        map["per_page"] = "10"

        // Any type other than TYPE_SUBSCRIBED leaves the only_pinned_labels key out entirely
        // instead of sending false.
        if (type == CoterieSearchActivity.TYPE_SUBSCRIBED) {
            map["only_pinned_labels"] = true.toString()
        }
        // A null labelId or partitionID adds no key at all, so the search is not narrowed by that
        // filter.
        labelId?.let {
            map["label_id"] = labelId
        }

        partitionID?.let {
            map["partition_id"] = partitionID
        }

        return api.searchTopics(identifier, map)

    }

    fun searchUsers(
            identifier: String,
            page: String,
            per_page: String,
            value: String,
            extraValue: String?
    ): Observable<Response<AllUserResponse>> =
            api.searchMembers(identifier, page, per_page, value, extraValue)

    /**
     * Only value is passed by name; the remaining arguments go to searchLabel by position.
     */
    fun fetchLabels(identifier: String, page: String, per_page: String, value: String, s: String? = null)
            : Observable<Response<LabelResponse>> =
            api.searchLabel(identifier, page, per_page, value = value)

    /** The name callers use (MemberSearchRequest). */
    fun search(identifier: String, page: String, perPage: String, keyword: String?, tid: String?) =
            searchUsers(identifier, page, perPage, keyword.orEmpty(), tid)
}
