/*
 * Function forms of CoterieFeedViewHolder's coterieDetail and topic for its extracted click
 * listeners. The detail can be null; the topic cannot.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.model.Topic

/*
 * The feed holder's bound state as its extracted Topic*ClickListeners read it.
 */

internal fun CoterieFeedViewHolder.getCoterieDetail(): CoterieDetailResponse? = coterieDetail

internal fun CoterieFeedViewHolder.getTopic(): Topic = topic
