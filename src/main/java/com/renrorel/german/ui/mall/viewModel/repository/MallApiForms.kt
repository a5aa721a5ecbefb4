/*
 * Maps the goods repository's call names onto MallApi endpoints. Every function passes its request
 * body or URL through untouched and returns the endpoint's result, so all request building happens
 * in the callers.
 */
package com.renrorel.german.ui.mall.viewModel.repository

import com.renrorel.german.network.api.MallApi
import okhttp3.RequestBody

/*
 * The goods repository's names for the MallApi endpoints.
 */

/** Parses a Taobao share command into goods. */
internal fun MallApi.parseGoods(body: RequestBody) = createTaoCommand(body)

/** Opens or closes the space's goods (haowu) section. */
internal fun MallApi.switchMall(body: RequestBody) = toggleHaoWu(body)

internal fun MallApi.goodGoodsList(body: RequestBody) = getHaoWuList(body)

internal fun MallApi.goodsDetail(body: RequestBody) = getDetail(body)

internal fun MallApi.goodsEchoDetail(body: RequestBody) = getEchoDetail(body)

/** Records a browse or a click on goods (buriedPointType 0 / 1). */
internal fun MallApi.mallAnalysis(body: RequestBody) = recordBrowseClicks(body)

/**
 * Takes a full URL instead of a request body, unlike the other endpoints here.
 */
internal fun MallApi.goodsDesc(url: String) = getGoodsDesc(url)

/** The text at [url] (GoodsRepository.fetchJson). */
internal fun GoodsRepository.requestUrl(url: String) = fetchJson(url)
