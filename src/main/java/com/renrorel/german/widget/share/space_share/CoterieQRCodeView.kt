/*
 * Fills a square share card for a Coterie with its background, avatars, counts, icons tinted in
 * the theme color and a QR code of its share URL, and lets the finished card be captured as a
 * Bitmap. The init block inflates the layout and sizes the QR area, so the views exist before
 * initCoterie is called. Most text and tint updates happen at once on the calling thread. The
 * shadow bitmap, the Glide images and the QR code arrive later, each switching to the main thread
 * or using Glide's own delivery to set its view. captureBitmap therefore shows whatever has loaded
 * by the time it is called.
 */
package com.renrorel.german.widget.share.space_share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.github.sumimakito.awesomeqr.AwesomeQrRenderer
import com.github.sumimakito.awesomeqr.option.RenderOption
import com.github.sumimakito.awesomeqr.option.color.Color
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils.daysBetween
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.glideThumb as loadThumb
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Coterie
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.widget.glide.GlideLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.werb.glideman.CircleBorderTransformation
import com.werb.glideman.CircleTransformation
import com.werb.glideman.RoundDetailTransformation

class CoterieQRCodeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), BitmapCapturable {

    init {
        LayoutInflater.from(context).inflate(R.layout.widget_view_share_coterie_qr, this, true)

        // The QR code area is square: screen width minus a 70dp margin on each side
        findViewById<AppCompatImageView>(R.id.qrCodeImage).layoutParams.width =
            screenWidth(context) - dp2px(context, 70f) * 2
        // The background image takes the same width as the QR image so it sits exactly behind it;
        // for example, on a 1080px screen where 70dp is 210px, both sides become 1080 - 420 =
        // 660px.
        findViewById<AppCompatImageView>(R.id.qrCodeImageBg).layoutParams.width =
            screenWidth(context) - dp2px(context, 70f) * 2

        findViewById<AppCompatImageView>(R.id.qrCodeImage).layoutParams.height =
            screenWidth(context) - dp2px(context, 70f) * 2
        findViewById<AppCompatImageView>(R.id.qrCodeImageBg).layoutParams.height =
            screenWidth(context) - dp2px(context, 70f) * 2
    }

    /**
     * Binds one Coterie to the already inflated views, so it can be called again to rebind, and
     * each async load simply overwrites its target view when it finishes.
     */
    fun initCoterie(coterie: Coterie) {
        GlideLoader.with(context).load(coterie.theme_color?.bg_img)
            .transform(
                CenterCrop(), RoundDetailTransformation(8f, 8f, 0f, 0f)
            )
            .into(findViewById(R.id.bg_img))

        // The shadow bitmap is built on the IO dispatcher, and setImageBitmap must run on Main
        // because views may only be touched from the UI thread.
        GlobalScope.launch(Dispatchers.IO) {
            val creatorAvatarShadow: Bitmap = context.createShadowBitmap()
            withContext(Dispatchers.Main) {
                findViewById<AppCompatImageView>(
                    R.id.creatorAvatarShadow
                ).setImageBitmap(creatorAvatarShadow)
            }
        }

        GlideLoader.with(context).load(coterie.icon?.url).thumbnail(context.loadThumb())
            .transform(
                CircleBorderTransformation(
                    3f, color(context, R.color.color_FFFFFF)
                )
            )
            .into(findViewById(R.id.spaceAvatar))

        findViewById<EmojiAppCompatTextView>(R.id.coterieName).apply {
            text = coterie.name
        }

        // Creator name and avatar are loaded only while the feature is off, and the creatorInfo
        // block below is shown in exactly that case and hidden otherwise.
        if (!isFeatureEnabled()) {
            findViewById<AppCompatTextView>(R.id.creatorName).apply {
                text = coterie.admin?.nickname
            }

            GlideLoader.with(context).load(coterie.admin?.avatar?.url)
                .transform(CircleTransformation())
                .into(findViewById(R.id.creatorAvatar))
        }

        findViewById<LinearLayout>(R.id.creatorInfo).setVisible(!isFeatureEnabled())

        findViewById<AppCompatTextView>(R.id.memberCount).apply {
            text = coterie.users_count.toString()
        }

        findViewById<AppCompatTextView>(R.id.topicCount).apply {
            text = coterie.topics_count.toString()
        }

        findViewById<AppCompatTextView>(R.id.dayCount).apply {
            text = daysBetween(coterie.created_ts).toString()
        }

        // Falls back to colorAccent when theme_color is null or its color() yields null, so every
        // tint below always has a value.
        val themeColor = coterie.theme_color?.color() ?: context.color(R.color.colorAccent
        )

        findViewById<AppCompatTextView>(R.id.memberCount).setTextColor(themeColor)

        findViewById<AppCompatTextView>(R.id.memberCountDesc).setTextColor(themeColor)

        findViewById<AppCompatTextView>(R.id.topicCount).setTextColor(themeColor)

        findViewById<AppCompatTextView>(R.id.topicCountDesc).setTextColor(themeColor)

        findViewById<AppCompatTextView>(R.id.dayCount).setTextColor(themeColor)

        findViewById<AppCompatTextView>(R.id.dayCountDesc).setTextColor(themeColor)

        findViewById<AppCompatTextView>(R.id.dayCountTitle).setTextColor(themeColor)

        // SRC_IN keeps only the SVG's shape and paints it fully in the theme color, so each icon
        // matches its count text.
        val members = findViewById<AppCompatImageView>(R.id.member)
        val svgMember = getSvgDrawable(context, R.drawable.svg_share_space_member)
        svgMember.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        members.background = svgMember

        val topic = findViewById<AppCompatImageView>(R.id.topic)
        val svgTopic = getSvgDrawable(context, R.drawable.svg_share_space_topic)
        svgTopic.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        topic.background = svgTopic

        val days = findViewById<AppCompatImageView>(R.id.day)
        val svgDay = getSvgDrawable(context, R.drawable.svg_share_space_day)
        svgDay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
        days.background = svgDay

        // Renders an 800px QR code with error correction level M, using the two white values and
        // the black resource color as its colors; the layout then scales it to the square size set
        // in init.
        AwesomeQrRenderer.renderAsync(RenderOption().apply {
            content = coterie.shareUrl
            size = 800
            ecl = ErrorCorrectionLevel.M
            patternScale = 1.0f
            roundedPatterns = true

            color = Color(
                false, 0xffffffff.toInt(), 0xffffffff.toInt(), color(context, R.color.color_000000)
            )
        }, {
            // The success callback may arrive off the main thread, so the bitmap is posted to
            // Main, and a null bitmap leaves the image unchanged.
            GlobalScope.launch(Dispatchers.Main) {
                it.bitmap?.let {
                    findViewById<AppCompatImageView>(R.id.qrCodeImage).setImageBitmap(it)
                }
            }
        }, { it.printStackTrace() })
    }

    /**
     * The copy must be taken before the drawing cache is turned off, because disabling the cache
     * frees the bitmap that drawingCache returned.
     */
    override fun captureBitmap(): Bitmap {
        isDrawingCacheEnabled = true

        val bitmap: Bitmap = Bitmap.createBitmap(drawingCache)

        isDrawingCacheEnabled = false

        return bitmap
    }
}
