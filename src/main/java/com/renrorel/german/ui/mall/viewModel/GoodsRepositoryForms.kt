/*
 * Gives the goods view models their own names for three GoodsRepository requests. Each one
 * forwards its arguments and returns the repository's result unchanged.
 */
package com.renrorel.german.ui.mall.viewModel

import com.renrorel.german.ui.mall.viewModel.repository.GoodsRepository

/*
 * The goods view models' names for GoodsRepository's requests.
 */

internal fun GoodsRepository.goodGoodsList(identifier: String) = goodsList(identifier)

/** Takes the goods off the space's shelf (the list's delete action). */
internal fun GoodsRepository.deleteGoods(identifier: String, goodsInfoIds: List<String>) =
    upDownShelfGoods(identifier, goodsInfoIds)

internal fun GoodsRepository.goodsShareInfo(identifier: String, id: String) = getShareInfo(identifier, id)
