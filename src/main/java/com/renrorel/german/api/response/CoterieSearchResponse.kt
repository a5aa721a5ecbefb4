/*
 * Holds search results as label and topic lists, plus a meta object with one boolean flag for each
 * list.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Label
import com.renrorel.german.model.SearchTopic
import java.io.Serializable

class CoterieSearchResponse : Serializable {
    val labels = ArrayList<Label>()
    val topics = ArrayList<SearchTopic>()
    val meta = SearchMeta()

    class SearchMeta {
        var topics_more = false
        var labels_more = false
    }
}
