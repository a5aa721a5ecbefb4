/*
 * Keeps area details in memory by partition id and, on each put, also writes the area into the
 * cached coterie for the given identifier; a shared change stream wraps the map's change callback.
 */
package com.renrorel.german

import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.db.cache.feed.FeedCoterieCacheWriter
import com.renrorel.german.model.UserRole
import com.renrorel.german.utils.observable.ObservableMap
import io.reactivex.Observable

object AreaDetailStore {
    private val map = ObservableMap<String, AreaDetail>()

    /**
     * share() keeps one map listener for all subscribers, set on the first subscription and
     * cleared when the last one cancels.
     */
    private val changes = Observable.create<String> { emitter ->
        emitter.setCancellable {
            map.clearOnChange()
        }

        map.setOnChange {
            emitter.onNext(it)
        }
    }.share()

    @Synchronized
    fun put(identifier: String, areaDetail: AreaDetail) {
        // The coterie is updated before the map, and the map key is the partition id, not the
        // identifier.
        syncArea(identifier, areaDetail)
        map[areaDetail.partition.id] = areaDetail;
    }

    fun getAreaDetail(partitionId: String): AreaDetail? = get(partitionId)

    operator fun get(partition_id: String): AreaDetail? {
        map[partition_id]?.let {

            return it;
        }
        return null;
    }

    // Copies the user's role into the area and replaces the area in the cached coterie
    fun syncArea(s: String, detail: AreaDetail) {
        var coterieDetail = SingleCoterieCache.instance.getCoterie(s)
        coterieDetail?.let {
            detail.me = it.me?.clone()
            if (it.me?.role != UserRole.admin && it.me?.role != UserRole.co_admin && detail.partition_admin_ids.contains(it.me?.id)) {
                if (detail.me!=null){
                    detail.me!!.role = UserRole.partition_admin
                }

            }
            if (it.areaList == null) {
                it.areaList = java.util.ArrayList()
            }
            // Only the first area with the same partition id is removed; for example, [p1, p2]
            // with a new p1 becomes [p2, p1], so the replaced area moves to the end.
            var f = it.areaList?.find {
                it.partition.id == detail.partition.id
            }
            if (f != null) {
                it.areaList = it.areaList?.minus(f)
            }

            it.areaList = it.areaList?.plus(detail)
            FeedCoterieCacheWriter.saveCoterieDetail(s, it)
        }

    }
}
