/*
 * Fills a fixed share-card layout with one Coterie's data and can snapshot it as a Bitmap for
 * sharing. Every constructor inflates the same layout into this FrameLayout, so bindCoterie can
 * find its child views by id. bindCoterie sets texts, starts Glide loads for the background, QR
 * code, icon and creator avatar, and builds a shadow bitmap off the main thread, so some images
 * may still be loading when it returns. captureBitmap copies whatever is drawn at the moment it is
 * called.
 */
package com.renrorel.german.widget.share.space_share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.KindMode
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderTransformation
import com.werb.glideman.CirclePaddingTransform
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundDetailTransformation

class CoterieMiniCodeView : FrameLayout, BitmapCapturable {
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(
            R.layout.widget_view_share_coterie_mini,
            this
        )
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(
            R.layout.widget_view_share_coterie_mini,
            this
        )
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(
            R.layout.widget_view_share_coterie_mini,
            this
        )
    }

    /**
     * Call once the view is inflated; image loads and the shadow bitmap finish asynchronously
     * after this returns.
     */
    fun bindCoterie(coterie: Coterie) {
        // The kind string is compared to the enum constant's name, so only an exact match of
        // KindMode.free picks the first hint text.
        if (coterie.kind == KindMode.free.name) {
            findViewById<AppCompatTextView>(R.id.desc).text =
                context.string(R.string.long_press_enter_mini_program)
        } else {
            findViewById<AppCompatTextView>(R.id.desc).text =
                context.string(R.string.long_press_enter_mini_program_ios)
        }

        // The background image is center-cropped first and then passed through
        // RoundDetailTransformation; the order of the two transforms matters.
        GlideLoader.with(context)
            .load(coterie.theme_color?.bg_img)
            .transform(
                *arrayOf(
                    CenterCrop(),
                    RoundDetailTransformation(8f, 8f, 0.0f, 0f)
                )
            )
            .into(findViewById<AppCompatImageView>(R.id.bg_img))

        // The shadow bitmap is built on a plain background thread, but setImageBitmap must run on
        // the UI thread, so the result is posted to the main looper.
        Thread {
            val blurBitmap = context.createShadowBitmap()
            Handler(Looper.getMainLooper()).post {
                findViewById<AppCompatImageView>(R.id.miniCodeImageShadow).setImageBitmap(blurBitmap)
            }
        }.start()

        // Raw QR bytes are used when present; otherwise the URL gets an OSS resize suffix derived
        // from the miniCodeImage view, and the placeholder shows until loading ends.
        GlideLoader.with(context)
            .load(
                coterie.qrcodeByte ?: (coterie.qrcode_url + ImageUrlUtils.ossResizeSuffixForView(
                    findViewById(
                        R.id.miniCodeImage
                    )
                ))
            )
            .placeholder(R.drawable.mini_code_place_holder)
            .transform(CirclePaddingTransform(3f))
            .into(findViewById<AppCompatImageView>(R.id.miniCodeImage))

        GlideLoader.with(context)
            .load(coterie.icon?.url + ImageUrlUtils.ossResizeSuffixForView(findViewById(R.id.coterieIcon)))
            .transform(CircleBorderTransformation(3f.dp2pxFloat(), color(R.color.color_FFFFFF)))
            .into(findViewById<AppCompatImageView>(R.id.coterieIcon))

        findViewById<EmojiAppCompatTextView>(R.id.coterieName).text = coterie.name

        findViewById<AppCompatTextView>(R.id.creatorName).text = coterie.admin?.nickname
        GlideLoader.with(context)
            .load(coterie.admin?.avatar?.url)
            .transform(CircleTransformation())
            .into(findViewById<AppCompatImageView>(R.id.creatorAvatar))

        // Creator info is shown only when isFeatureEnabled() returns false.
        findViewById<LinearLayout>(R.id.creatorInfo).setVisible(!isFeatureEnabled())

        findViewById<AppCompatTextView>(R.id.memberCount).text = coterie.users_count.toString()

        findViewById<AppCompatTextView>(R.id.topicCount).text = coterie.topics_count.toString()

        // Day count comes from TimeFormatUtils.daysBetween applied to the creation timestamp.
        findViewById<AppCompatTextView>(R.id.dayCount).text =
            TimeFormatUtils.daysBetween(coterie.created_ts).toString()
        // One accent color drives all stat texts and icons: the theme color when the coterie has
        // one, otherwise colorAccent.
        val textColor = coterie.theme_color?.color() ?: context.color(R.color.colorAccent)
        findViewById<AppCompatTextView>(R.id.memberCount).setTextColor(textColor)
        findViewById<AppCompatTextView>(R.id.memberCountDesc).setTextColor(textColor)
        findViewById<AppCompatTextView>(R.id.topicCount).setTextColor(textColor)
        findViewById<AppCompatTextView>(R.id.topicCountDesc).setTextColor(textColor)
        findViewById<AppCompatTextView>(R.id.dayCount).setTextColor(textColor)
        findViewById<AppCompatTextView>(R.id.dayCountDesc).setTextColor(textColor)
        findViewById<AppCompatTextView>(R.id.dayCountTitle).setTextColor(textColor)
        val memberIcon = findViewById<AppCompatImageView>(R.id.member)
        // SRC_IN keeps the SVG's shape (its alpha) and replaces every drawn pixel's color with
        // textColor; the result is set as the background, not the image source.
        context.getSvgDrawable(R.drawable.svg_share_space_member).apply {
            setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
            memberIcon.background = this
        }
        val topicIcon = findViewById<AppCompatImageView>(R.id.topic)
        context.getSvgDrawable(R.drawable.svg_share_space_topic).apply {
            setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
            topicIcon.setBackgroundDrawable(this)
        }
        val dayIcon = findViewById<AppCompatImageView>(R.id.day)
        context.getSvgDrawable(R.drawable.svg_share_space_day).apply {
            setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
            dayIcon.setBackgroundDrawable(this)
        }
    }

    /**
     * The view should already be measured and laid out, since drawingCache can be null otherwise.
     * Bitmap.createBitmap copies the cache so the returned bitmap stays valid after the cache is
     * turned off and released.
     */
    override fun captureBitmap(): Bitmap {
        // 获取当前View的Bitmap
        val bitmap: Bitmap
        // 获取当前View的绘图缓存
        isDrawingCacheEnabled = true
        // 返回这个缓存视图
        bitmap = Bitmap.createBitmap(drawingCache)
        // 清除绘图缓存
        isDrawingCacheEnabled = false
        return bitmap
    }
}
