/*
 * Holds one mall goods entry: prices, coupon and commission text, images, links and status codes.
 * Its fields are mutable, and most are nullable so that missing values stay null. It extends
 * KBaseData, and equals, hashCode and toString are each written out by hand over every stored
 * field. Any field added here must therefore go into all three, or equal objects could hash
 * differently and the logs would leave the field out. The derived hasPriceDifference is not
 * stored. It is true whenever the zkFinalPrice text differs from the reservePrice text, including
 * when only one of them is null.
 */
package com.renrorel.german.ui.mall.model

import com.renrorel.german.model.KBaseData
import com.renrorel.german.ui.editor.NewEditorActivity

class GoodsInfo : KBaseData {

  /**
   * Defaults to 0 rather than null, so it always takes part in equals and hashCode as a plain Int.
   */
  var buyCount: Int = 0
  var buyCountText: String? = null
  var commission: String? = null
  var commissionRatio: String? = null
  var coupon: String? = null
  var couponText: String? = null
  /**
   * A Long id that starts at 0L, kept apart from the nullable string goodsInfoId.
   */
  var goodsId = 0L
  var goodsInfoId: String? = null
  /**
   * Non-null and starts empty, so callers can read the title without a null check.
   */
  var goodsTitle: String = ""
  var goodsType: Int? = null
  var goodsUrl: String? = null
  var allianceType: Int? = null
  var pictUrl: String? = null
  var reservePrice: String? = null
  var smallImages: List<String>? = null
  var zkFinalPrice: String? = null
  var tbTkl: String? = null
  var identifier: String? = null
  var partitionId: String? = null
  var existStatus: Int? = null
  var subtitle: String? = null
  var descRequestUrl: String? = null
  var vagueSellCount: String? = null
  /**
   * Defaults to false until set.
   */
  var showCommission: Boolean = false
  var editType: Int? = null
  var sellStatus: Int? = null
  var itemImages: List<String>? = null
  /**
   * Reuses the JsonItem type nested in NewEditorActivity, so list equality here depends on that
   * type's own equals.
   */
  var recommend: List<NewEditorActivity.Companion.JsonItem>? = null

  // 是否价格有浮动
  val hasPriceDifference: Boolean
    get() = this.zkFinalPrice != this.reservePrice

  /**
   * Compares all stored fields, lists element by element. The derived hasPriceDifference is left
   * out because it follows from zkFinalPrice and reservePrice. Two separate instances with the
   * same values count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is GoodsInfo) return false
    if (buyCount != other.buyCount) return false
    if (buyCountText != other.buyCountText) return false
    if (commission != other.commission) return false
    if (commissionRatio != other.commissionRatio) return false
    if (coupon != other.coupon) return false
    if (couponText != other.couponText) return false
    if (goodsId != other.goodsId) return false
    if (goodsInfoId != other.goodsInfoId) return false
    if (goodsTitle != other.goodsTitle) return false
    if (goodsType != other.goodsType) return false
    if (goodsUrl != other.goodsUrl) return false
    if (allianceType != other.allianceType) return false
    if (pictUrl != other.pictUrl) return false
    if (reservePrice != other.reservePrice) return false
    if (smallImages != other.smallImages) return false
    if (zkFinalPrice != other.zkFinalPrice) return false
    if (tbTkl != other.tbTkl) return false
    if (identifier != other.identifier) return false
    if (partitionId != other.partitionId) return false
    if (existStatus != other.existStatus) return false
    if (subtitle != other.subtitle) return false
    if (descRequestUrl != other.descRequestUrl) return false
    if (vagueSellCount != other.vagueSellCount) return false
    if (showCommission != other.showCommission) return false
    if (editType != other.editType) return false
    if (sellStatus != other.sellStatus) return false
    if (itemImages != other.itemImages) return false
    if (recommend != other.recommend) return false

    return true
  }

  override fun hashCode(): Int {
    // Folds the fields in the same order as equals, each step multiplying by 31. A null field adds
    // 0 and showCommission adds 1 or 0, so equal objects always produce the same hash.
    var result = buyCount.hashCode()
    result = 31 * result + (buyCountText?.hashCode() ?: 0)
    result = 31 * result + (commission?.hashCode() ?: 0)
    result = 31 * result + (commissionRatio?.hashCode() ?: 0)
    result = 31 * result + (coupon?.hashCode() ?: 0)
    result = 31 * result + (couponText?.hashCode() ?: 0)
    result = 31 * result + goodsId.hashCode()
    result = 31 * result + (goodsInfoId?.hashCode() ?: 0)
    result = 31 * result + (goodsTitle?.hashCode() ?: 0)
    result = 31 * result + (goodsType?.hashCode() ?: 0)
    result = 31 * result + (goodsUrl?.hashCode() ?: 0)
    result = 31 * result + (allianceType?.hashCode() ?: 0)
    result = 31 * result + (pictUrl?.hashCode() ?: 0)
    result = 31 * result + (reservePrice?.hashCode() ?: 0)
    result = 31 * result + (smallImages?.hashCode() ?: 0)
    result = 31 * result + (zkFinalPrice?.hashCode() ?: 0)
    result = 31 * result + (tbTkl?.hashCode() ?: 0)
    result = 31 * result + (identifier?.hashCode() ?: 0)
    result = 31 * result + (partitionId?.hashCode() ?: 0)
    result = 31 * result + (existStatus?.hashCode() ?: 0)
    result = 31 * result + (subtitle?.hashCode() ?: 0)
    result = 31 * result + (descRequestUrl?.hashCode() ?: 0)
    result = 31 * result + (vagueSellCount?.hashCode() ?: 0)
    result = 31 * result + (if (showCommission) 1 else 0)
    result = 31 * result + (editType?.hashCode() ?: 0)
    result = 31 * result + (sellStatus?.hashCode() ?: 0)
    result = 31 * result + (itemImages?.hashCode() ?: 0)
    result = 31 * result + (recommend?.hashCode() ?: 0)
    return result
  }

  /**
   * Lists every stored field, with lists printed through their own toString.
   */
  override fun toString(): String {
    return "GoodsInfo(buyCount=$buyCount, buyCountText=$buyCountText, commission=$commission, commissionRatio=$commissionRatio, coupon=$coupon, couponText=$couponText, goodsId=$goodsId, goodsInfoId=$goodsInfoId, goodsTitle=$goodsTitle, goodsType=$goodsType, goodsUrl=$goodsUrl, allianceType=$allianceType, pictUrl=$pictUrl, reservePrice=$reservePrice, smallImages=$smallImages, zkFinalPrice=$zkFinalPrice, tbTkl=$tbTkl, identifier=$identifier, partitionId=$partitionId, existStatus=$existStatus, subtitle=$subtitle, descRequestUrl=$descRequestUrl, vagueSellCount=$vagueSellCount, showCommission=$showCommission, editType=$editType, sellStatus=$sellStatus, itemImages=$itemImages, recommend=$recommend)"
  }

}
