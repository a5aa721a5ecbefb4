/*
 * Builds OSS image-resize query suffixes, date strings, styled spannable texts and a QR code
 * bitmap. The styled texts cover likes, labels, areas, comment replies, image placeholders and
 * recall notices. Each text builder appends plain text and first records the builder's length as
 * that segment's start, so every span range comes from that running offset. Colors are read either
 * when the text is built or, in several nested span classes, again each time the span draws, from
 * app resources or from the space theme in SingleCoterieCache. The nested ClickableSpan classes
 * route taps to callbacks, lambdas or an EventBus post.
 */
package com.renrorel.german.utils

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.graphics.Typeface
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.extension.truncate as limitLength
import com.renrorel.german.extension.truncate
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.tintDrawable
import com.renrorel.german.im.presentation.model.TeamMemberInfo
import com.renrorel.german.im.presentation.model.ViewCustomMessage
import com.renrorel.german.im.presentation.dispatch.TextParams
import com.renrorel.german.im.presentation.policy.canRecall
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.repliedMember
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Partition
import com.renrorel.german.ui.common.MentionSpan2
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.home.coterie.label.LabelCallback
import com.renrorel.german.ui.home.coterie.label.PartitionCallback
import com.renrorel.german.ui.im.ImChatActivity
import com.renrorel.german.ui.im.holder.MentionSpan
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.ContentSerializable
import com.renrorel.german.widget.VerticalOffsetImageSpan
import com.renrorel.german.SingleCoterieCache
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.EnumMap
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Holds no fields of its own; every function builds its own builders, formatters and spans on each
 * call.
 */
object ImageUrlUtils {

    // 超长图按 16000 的高度上限等比缩小宽度
    fun ossResizeSuffixCapped(
        widthFromUi: Int,
        needResizeWidth: Int,
        needResizeHeight: Int
    ): String {
        // Only images whose width is strictly greater than their height take the UI width
        // directly. Square and portrait images go to the height check below, which is the only
        // place the 16000 limit applies.
        if (needResizeWidth > needResizeHeight) {
            return "?x-oss-process=image/resize,w_${widthFromUi}/format,jpg/interlace,1"
        } else {
            // scale is how many times the height exceeds 16000. For example, a 1000 x 32000 image
            // gives 2.0, and 1000 / 2.0 = 500, so with widthFromUi 720 the suffix asks for w_500
            // and the resized height stays near 16000.
            val scale = needResizeHeight.toFloat() / 16000
            // An image at or under 16000 pixels tall needs no cap, so the UI width is used as it
            // is.
            if (scale <= 1) return "?x-oss-process=image/resize,w_${widthFromUi}/format,jpg/interlace,1"
            // The smaller of the UI width and the capped width wins, so the cap can only shrink
            // the request. The Int conversion drops the fraction.
            return "?x-oss-process=image/resize,w_${Math.min(
                widthFromUi,
                (needResizeWidth / scale).toInt()
            )}/format,jpg/interlace,1"
        }

    }

    /**
     * Same suffix as the capped variant, but with a fixed width and no height check. It starts
     * with "?", so it must follow a URL that has no query yet.
     */
    fun ossResizeSuffix(width: Int): String {
        return "?x-oss-process=image/resize,w_${width}/format,jpg/interlace,1"
    }


    /**
     * Width and height are copied from the view's layout params without conversion, so those
     * params must already hold pixel sizes.
     */
    fun ossResizeSuffixForView(view: View): String {
        val params = view.layoutParams
        return "?x-oss-process=image/resize,w_${params.width},h_${params.height}/format,jpg/interlace,1"
    }

    /**
     * Same landscape and 16000-height decision as ossResizeSuffixCapped, but the suffix ends after
     * the resize step, with no jpg format or interlace steps.
     */
    fun ossResizeWidthCapped(widthFromUi: Int, realWidth: Int, realHeight: Int): String {
        if (realWidth > realHeight) {
            // 横图直接按宽度缩放
            return "?x-oss-process=image/resize,w_$widthFromUi"
        }
        // Example: a 600 x 48000 image gives scale 3.0 and 600 / 3.0 = 200, so the request becomes
        // the smaller of widthFromUi and 200.
        val scale = realHeight.toFloat() / 16000
        return if (scale <= 1) "?x-oss-process=image/resize,w_$widthFromUi" else "?x-oss-process=image/resize,w_${Math.min(
            widthFromUi,
            (realWidth / scale).toInt()
        )}"
    }

    /**
     * The screen width is read from the application instance on each call. "?" is added
     * unconditionally, so url must not already carry a query string.
     */
    fun appendScreenWidthResize(url: String): String {
        return "$url?x-oss-process=image/resize,w_${MyApp.instance.screenWidth()}"
    }

    /**
     * Same as appendScreenWidthResize, but with a width chosen by the caller.
     */
    fun appendOssResize(url: String, ossWidth: Int): String {
        return "$url?x-oss-process=image/resize,w_$ossWidth"
    }


    /**
     * timeS is in seconds: it is multiplied by 1000 before formatting. A null input yields an
     * empty string. The date is formatted in the device's default time zone.
     */
    fun formatDate(timeS: Long?): String {
        return timeS?.let {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = it
            // SimpleDateFormat is not thread-safe, so creating one per call keeps calls
            // independent of each other.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            dateFormat.format(Date(it * 1000))
        } ?: ""
    }

    /**
     * The pattern text comes from a string resource, so its layout follows the app's localized
     * resources. Month and day names follow the default locale.
     */
    fun currentTimeFormatted(): String {
        val sdf =
            SimpleDateFormat(
                MyApp.instance.string(R.string.format_MDHM_chinese_HM),
                Locale.getDefault()
            )
        return sdf.format(Date(System.currentTimeMillis()))
    }

    /**
     * Today's date in the device time zone, formatted with the same pattern as formatDate.
     */
    fun currentDate(): String {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return format.format(Date(System.currentTimeMillis()))
    }


    /**
     * The result reads: the like text, three spaces, then the nicknames. A tinted icon span is
     * then laid over the like text.
     */
    fun buildLikeMembersText(
        identifier: String,
        users: List<UserInfo>
    ): ContentSerializable {
        val serializable = ContentSerializable("")
        serializable.append(MyApp.instance.string(R.string.like))
        serializable.append("   ")
        if (users.isNotEmpty()) {
            for (index in 0 until users.size) {
                val item = users.get(index)
                // A user whose nickname is null adds nothing to the text.
                item?.nickname?.apply {
                    // limitLength is the imported truncate extension under another name, so each
                    // nickname is cut to 11 characters.
                    val nickName: String = limitLength(11)
                    // Names are joined with the full-width comma "，". Only the entry at the list's
                    // last index gets no comma after it.
                    if (index == users.size - 1) {
                        serializable.append(nickName)
                    } else {
                        serializable.append("$nickName，")
                    }
                }
            }
        }
        // The icon tint is the theme color cached for the space identifier. It falls back to
        // colorAccent when the space, its theme or its color is missing.
        val themeColor =
            SingleCoterieCache.getCoterie(identifier)?.space?.theme_color

        val color = themeColor?.color() ?: MyApp.instance
            .color(R.color.colorAccent)
        val drawable = MyApp.instance
            .getSvgDrawable(R.drawable.svg_like_member_icon)

        val tintDrawable = drawable.tintDrawable(ColorStateList.valueOf(
                color
            )
        )
        // A drawable used in a span needs bounds; this sets them to its intrinsic size.
        tintDrawable.setBounds(0, 0, tintDrawable.intrinsicWidth, tintDrawable.intrinsicHeight)

        val imageSpan = VerticalOffsetImageSpan(tintDrawable, 0, -3)
        // The like text is the first thing appended, so its index is 0. Its length therefore
        // serves as the end offset, and the span covers exactly that text.
        serializable.setSpan(
            imageSpan,
            serializable.indexOf(MyApp.instance.string(R.string.like)),
            MyApp.instance.string(R.string.like).length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return serializable
    }

    fun buildAreaLabelText(
        area: Partition,
        clickListener: PartitionCallback
    ): CharSequence {
        // label_area is a format resource with one placeholder, which receives the area name. Five
        // spaces are then appended after it, and both spans below also cover those spaces.
        val format = MyApp.instance.string(R.string.label_area)
        val areaText = String.format(format, area.name)
        val textSpannable = ContentSerializable("$areaText     ")
        val foregroundColorSpan =
            ForegroundColorSpan(color(R.color.color_B7B7B7))
        // The whole text, trailing spaces included, is drawn in color_87A0A9.
        textSpannable.setSpan(
            ForegroundColorSpan(color(R.color.color_87A0A9)),
            0, textSpannable.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        val drawable = MyApp.instance
            .getSvgDrawable(R.drawable.svg_area_label_icon)
        drawable?.setBounds(
            0,
            0,
            drawable.intrinsicWidth,
            drawable.intrinsicHeight
        )

        val centerImageSpan =
            VerticalOffsetImageSpan(drawable, 0, source = "#")

        // The icon span covers only the first character of the formatted text. That character of
        // the label_area string is what the icon is drawn over.
        textSpannable.setSpan(
            centerImageSpan,
            0,
            1,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the click range.
        textSpannable.setSpan(
            PartitionClickSpan(clickListener, area),
            0, textSpannable.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return textSpannable
    }


    fun buildLabelsText(
        labels: List<Label>?,
        clickListener: LabelCallback
    ): ContentSerializable {
        val serializable = ContentSerializable("")
        // A null or empty list gives an empty result with no spans.
        if (labels != null && labels.isNotEmpty()) {
            for (index in 0 until labels.size) {
                val label = labels.get(index)
                // prefixIndex is where this label's text starts. For labels "A" then "BC", the
                // first occupies 0 until 8 ("# A" plus five spaces), and the second starts at 8.
                val prefixIndex = serializable.length
                serializable.append("# ${label.name}     ")

                // The icon depends on type_name compared with LabelType constant names.
                // check_in_note uses a mipmap image, digest uses its own svg, and normal or any
                // other name uses the default label icon.
                val drawable = if (label.type_name == LabelType.normal.name) {
                    MyApp.instance
                        .getSvgDrawable(R.drawable.svg_label_icon)
                } else if (label.type_name == LabelType.check_in_note.name) {
                    MyApp.instance
                        .getMipmapDrawable(R.drawable.attr_label)
                } else if (label.type_name == LabelType.digest.name) {
                    MyApp.instance.getSvgDrawable(R.drawable.svg_label_digest)
                } else {
                    MyApp.instance
                        .getSvgDrawable(R.drawable.svg_label_icon)
                }
                drawable?.setBounds(
                    0,
                    0,
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight
                )

                // A null drawable fails here with a NullPointerException.
                val centerImageSpan =
                    VerticalOffsetImageSpan(drawable!!, 0, source = "#")
                // The icon is drawn over the "#" at prefixIndex.
                serializable.setSpan(
                    centerImageSpan,
                    prefixIndex,
                    prefixIndex + 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                // The click span runs from the "#" to the builder's current end, so the label's
                // five trailing spaces are also clickable.
                serializable.setSpan(
                    LabelClickSpan(label, labels, serializable, clickListener),
                    prefixIndex,
                    serializable.length,
                    0
                )
            }
        }
        return serializable
    }


    /**
     * The span starts at the fixed offset 5, so str must hold at least 5 + phoneNumberLength
     * characters. For example, with phoneNumberLength 11 the span covers characters 5 until 16.
     */
    fun buildColoredText(
        identifier: String, str: String,
        phoneNumberLength: Int
    ): ContentSerializable {
        val ssb = ContentSerializable(str)
        // CoterieLinkSpan sets its color, bold and an 18dp size each time it draws.
        ssb.setSpan(
            CoterieLinkSpan(
                identifier,
                MyApp.instance.color(R.color.color_6c6c6c)
            ),
            5, 5 + phoneNumberLength,
            0
        )
        return ssb
    }

    /**
     * A null user or a null nickname gives an empty result with no span.
     */
    fun buildUserNameSpan(
        identifier: String, user: UserInfo?,
        isSelected: Boolean
    ): ContentSerializable {
        val serializable = ContentSerializable("")
        // The builder starts empty, so startIndex is 0 and endIndex is just the truncated name's
        // length.
        val startIndex = serializable.length
        val userName = user?.nickname?.limitLength(11) ?: ""
        serializable.append(userName)
        val endIndex = startIndex + userName.length
        if (user?.nickname != null) {
            val primaryColor = color(R.color.colorContentText);
            val mentionSpan = MentionSpan2(
                identifier,
                user,
                primaryColor,
                true,
                isSelected
            )
            serializable.setSpan(
                mentionSpan,
                startIndex,
                endIndex,
                0
            )
        }
        return serializable
    }

    /**
     * Builds "author reply replied：". The author part and the reply part are each added only when
     * their nickname exists.
     */
    fun buildReplyPrefix(reply: CommentReply): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        var startIndex = builder.length
        val replyAuthor: UserInfo? = reply.author ?: null
        // A missing author leaves name empty, so the author span is skipped and the text starts
        // directly with the reply part.
        val name: String = replyAuthor?.nickname?.limitLength(11) ?: ""

        builder.append("$name")
        val primaryColor = color(R.color.colorContentText);

        replyAuthor?.let {
            if (it.nickname != null) {
                // NicknameSpan draws this range bold in primaryColor.
                builder.setSpan(
                    NicknameSpan(
                        MyApp.instance.color(R.color.colorContentText),
                        builder, primaryColor,
                        startIndex, name
                    ),
                    startIndex,
                    startIndex + name.length, 0
                )
            }
        }


        startIndex = builder.length
        // The reply part is added only when the replied member has a nickname. Otherwise the
        // prefix is just the author's name and the colon.
        reply.repliedMember?.nickname?.let {
            val repliedName = it.limitLength(11)
            val replyText = " ${MyApp.instance.string(R.string.reply)} "
            startIndex = builder.length
            builder.append(replyText)
            // The range covers the leading space and the first three characters of the reply
            // string. That string must therefore have at least two characters for startIndex + 4
            // to stay inside the text.
            builder.setSpan(
                AssistTextColorSpan(
                    MyApp.instance.color(R.color.colorAssistText)
                ),
                startIndex, startIndex + 4, 0
            )

            startIndex = builder.length
            builder.append(repliedName)
            builder.setSpan(
                ContentTextBoldSpan(
                    MyApp.instance.color(R.color.colorContentText)
                ),
                startIndex,
                startIndex + repliedName.length, 0
            )
        }
        // The full-width colon always ends the prefix, even when both names are missing; then the
        // result is just "：".
        startIndex = builder.length
        builder.append("：")

        builder.setSpan(
            AssistTextSpan(MyApp.instance.color(R.color.colorAssistText)),
            startIndex,
            startIndex + 1,
            0
        )

        return builder
    }


    /**
     * Same layout as buildReplyPrefix, for lesson comments. The author comes from memberInfo, the
     * replied user from replyInfo, and the Lesson span classes replace their comment counterparts.
     */
    fun buildLessonReplyPrefix(reply: LessonComment): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        var startIndex = builder.length
        val replyAuthor: UserInfo? = reply.memberInfo ?: null
        val name: String = replyAuthor?.nickname?.limitLength(11) ?: ""

        builder.append("$name")
        val primaryColor = color(R.color.colorContentText);

        replyAuthor?.let {
            if (it.nickname != null) {
                builder.setSpan(
                    LessonNicknameSpan(
                        MyApp.instance.color(R.color.colorContentText),
                        builder, primaryColor,
                        startIndex, name
                    ),
                    startIndex,
                    startIndex + name.length, 0
                )
            }
        }


        startIndex = builder.length
        reply.replyInfo?.nickname?.let {
            val repliedName = it.limitLength(11)
            val replyText = " ${MyApp.instance.string(R.string.reply)} "
            startIndex = builder.length
            builder.append(replyText)
            // Same four-character range as in buildReplyPrefix, so the reply string again needs at
            // least two characters.
            builder.setSpan(
                LessonAssistColorSpan(
                    MyApp.instance.color(R.color.colorAssistText)
                ),
                startIndex, startIndex + 4, 0
            )

            startIndex = builder.length
            builder.append(repliedName)
            builder.setSpan(
                LessonContentBoldSpan(
                    MyApp.instance.color(R.color.colorContentText)
                ),
                startIndex,
                startIndex + repliedName.length, 0
            )
        }
        startIndex = builder.length
        builder.append("：")

        builder.setSpan(
            LessonAssistSpan(MyApp.instance.color(R.color.colorAssistText)),
            startIndex,
            startIndex + 1,
            0
        )

        return builder
    }


    /**
     * Produces "reply name : " only when the replied member has a nickname. Otherwise it returns
     * an empty builder.
     */
    fun buildReplyQuote(
        reply: CommentReply
    ): SpannableStringBuilder {
        val named = SpannableStringBuilder()
        val repliedUser = reply.repliedMember
        repliedUser?.nickname?.apply {
            val name: String = limitLength(11)
            var startIndex = named.length
            named.append("${MyApp.instance.string(R.string.reply)} ")
            // startIndex + 3 covers the first three characters of the reply string plus its space,
            // so the reply string needs at least two characters.
            named.setSpan(
                PlainForegroundSpan(
                    MyApp.instance
                        .color(R.color.colorAssistText)
                ),
                startIndex,
                startIndex + 3, 0
            )
            startIndex = named.length
            named.append(name)
            named.setSpan(
                BoldForegroundSpan(
                    MyApp.instance
                        .color(R.color.colorTitleTextLevel1)
                ),
                startIndex, startIndex + name.length, 0
            )
            // Uses an ASCII colon with spaces, not the full-width colon of buildReplyPrefix, and
            // carries no span.
            named.append(" : ")
        }

        return named
    }

    /**
     * Lesson counterpart of buildReplyQuote. The replied user comes from replyInfo, and
     * AssistForegroundSpan and BoldTitleColorSpan style the two parts.
     */
    fun buildLessonReplyQuote(
        reply: LessonComment
    ): SpannableStringBuilder {
        val named = SpannableStringBuilder()
        val repliedUser = reply.replyInfo
        repliedUser?.nickname?.apply {
            val name: String = limitLength(11)
            var startIndex = named.length
            named.append("${MyApp.instance.string(R.string.reply)} ")
            named.setSpan(
                AssistForegroundSpan(
                    MyApp.instance
                        .color(R.color.colorAssistText)
                ),
                startIndex,
                startIndex + 3, 0
            )
            startIndex = named.length
            named.append(name)
            named.setSpan(
                BoldTitleColorSpan(
                    MyApp.instance
                        .color(R.color.colorTitleTextLevel1)
                ),
                startIndex, startIndex + name.length, 0
            )
            named.append(" : ")
        }

        return named
    }


    /**
     * The text starts with the placeholder "comment_image", which the image span below covers,
     * followed by a space and the watch_image text.
     */
    fun buildCommentImageText(
        color: Int,
        imageClick: (() -> Unit)?
    ): SpannableStringBuilder {
        val imageTextSpannable =
            SpannableStringBuilder("comment_image")
        imageTextSpannable.append(
            " "
        )
        imageTextSpannable.append(MyApp.instance.string(R.string.watch_image))

        // TextHighlighter spans the whole text, so tapping the icon or the words calls imageClick.
        // All of it is drawn bold in color.
        imageTextSpannable.setSpan(
            TextHighlighter(imageClick, color),

            0,
            imageTextSpannable.length,
            0
        )
        val imageDrawable =
            MyApp.instance.getSvgDrawable(R.drawable.svg_input_photo_text)

        // SRC_IN keeps the icon's shape but replaces its own colors with color.
        imageDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        imageDrawable.setBounds(
            0,
            0,
            imageDrawable.intrinsicWidth,
            imageDrawable.intrinsicHeight
        )


        val centerImageSpan =
            VerticalOffsetImageSpan(
                imageDrawable,
                DynamicDrawableSpan.ALIGN_BASELINE
            )

        val prefixIndex = 0
        // prefixIndex + 13 equals the length of "comment_image", so the icon covers exactly the
        // placeholder and not the space or label after it.
        imageTextSpannable.setSpan(
            centerImageSpan,
            prefixIndex,
            prefixIndex + 13,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return imageTextSpannable
    }

    /**
     * setBounds is called on the caller's drawable object itself.
     */
    fun buildImagePartText(
        drawable: Drawable,
        imageClick: (() -> Unit)?
    ): SpannableStringBuilder {
        val imageTextSpannable =
            SpannableStringBuilder("image_part")
        drawable.setBounds(
            0,
            0,
            drawable.intrinsicWidth,
            drawable.intrinsicHeight
        )

        val centerImageSpan =
            VerticalOffsetImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE)

        // 10 is the length of "image_part", so the icon covers the whole placeholder. The click
        // span below covers the same range.
        imageTextSpannable.setSpan(
            centerImageSpan,
            0,
            10,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        imageTextSpannable.setSpan(
            FunctionClickSpan(imageClick),
            0,
            imageTextSpannable.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE
        )
        return imageTextSpannable
    }

    /**
     * Only the first <em>…</em> pair is searched for; its inner text becomes "#" + inner, and
     * every other occurrence of that exact tagged text is replaced as well. For example,
     * "a<em>b</em>c" becomes "a#bc". With no closing tag the content is returned unchanged.
     */
    fun replaceEmHighlight(content: String): String {
        return if (!content.contains("<em>")){
            content
        }else{
            val start = content.indexOf("<em>")
            if (start==-1){
                return content
            }
            val end = content.indexOf("</em>",start)
            if (end==-1){
                return content
            }
            // start + 4 skips the four characters of "<em>".
            val substring = content.substring(start + 4, end)
            content.replace("<em>$substring</em>","#$substring")
        }
    }

    /**
     * Every case-insensitive literal match of key gets the space theme color. If the space or its
     * theme color is missing, the text is returned without spans. An empty key returns early.
     */
    fun highlightKeyword(
        identifier: String,
        key: String,
        text: String?
    ): SpannableStringBuilder {
        val newText = text ?: ""
        val spannableString = SpannableStringBuilder(newText)
        if (key.isEmpty()) {
            return spannableString
        }
        // 关键字按普通文本匹配，忽略大小写
        val pattern: Pattern = Pattern.compile("(?i)" + Pattern.quote(key))
        val matcher: Matcher = pattern.matcher(spannableString)

        while (matcher.find()) {
            val start: Int = matcher.start()
            val end: Int = matcher.end()

            // The space theme is looked up again for each match.
            val coterie =
                SingleCoterieCache.getCoterie(identifier)?.space
            coterie?.theme_color?.run {
                spannableString.setSpan(
                    ForegroundColorSpan(
                        color()
                    ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        return spannableString
    }

    /**
     * Delegates to HighlightParser and returns the builder it builds. showCommentImageBtn is
     * passed through unchanged.
     */
    fun buildRichText(
        content: String,
        color: Int,
        showCommentImageBtn: Boolean =
            false
    ):
            SpannableStringBuilder {
        return HighlightParser.highlightText(content, color, showCommentImageBtn).build()
    }

    /**
     * Builds a recall notice. For the user's own message: with bob present, recall_self,
     * recall_action, bob's name and recall_end; without bob, recall_self_message plus an optional
     * resend link. For other messages the text starts from alice; if alice is missing, the result
     * is empty.
     */
    fun buildRecallText(
        message: ViewCustomMessage, info: TeamMemberInfo?, act: ImChatActivity
    ): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        if (message.isSelf) {
            // apply returns its receiver, so the run branch below runs only when recallMessage or
            // its bob is null.
            message.recallMessage?.bob?.apply {
                builder
                    .append(MyApp.instance.string(R.string.recall_self))
                builder
                    .append(
                        MyApp.instance.string(R.string.recall_action)
                    )
                var startIndex = builder.length
                // Inside this apply, nickname and id belong to bob.
                builder
                    .append(" ${nickname.limitLength(11)} ")
                // INCLUSIVE_EXCLUSIVE: text later inserted at the span's start joins it, while
                // text inserted at its end does not.
                builder
                    .setSpan(
                        MentionSpan(
                            message.sessionId,
                            id, act
                        ),
                        startIndex, builder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                builder
                    .append(MyApp.instance.string(R.string.recall_end))
            } ?: run {
                builder.append(
                    MyApp.instance.string(R.string.recall_self_message)
                )
                // The resend link is added only when the recall message has text. Because isSelf
                // is already true here, the condition reduces to canRecall() or inChatView.
                message.recallMessage?.text?.apply {
                    if ((message.canRecall() && message.isSelf) || (message.isSelf
                                && message.inChatView)
                    ) {
                        var startIndex = builder.length
                        builder.append(
                            " ${MyApp.instance.string(R.string.recall_self_resend)}"
                        )
                        builder.setSpan(
                            ResendClickSpan(this),
                            startIndex,
                            builder.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }

                }

            }
        } else {
            message.recallMessage?.alice
                ?.apply {
                    // roleDesc and nickname here belong to alice, the outer apply's receiver. The
                    // role prefix appears only when a bob is present.
                    if (message.recallMessage?.bob != null) {
                        builder
                            .append("$roleDesc ")
                    }
                    var startIndex = builder.length
                    builder
                        .append("${nickname.limitLength(11)} ")
                    builder
                        .setSpan(
                            MentionSpan(
                                message.sessionId,
                                id, act
                            ),
                            startIndex, builder.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    // Inside this apply the innermost receiver is bob, so id and nickname now
                    // refer to bob, not alice.
                    message.recallMessage?.bob?.apply {
                        builder
                            .append(
                                MyApp.instance.string(R.string.recall_action)
                            )
                        // When bob's id matches info's userId, the recall_self text is shown
                        // instead of a mention of bob.
                        if (this.id == info?.userId) {
                            builder
                                .append(
                                    MyApp.instance.string(R.string.recall_self)
                                )
                        } else {
                            startIndex = builder.length
                            builder
                                .append(" ${nickname.limitLength(11)} ")
                            builder
                                .setSpan(
                                    MentionSpan(
                                        message.sessionId,
                                        id, act
                                    ),
                                    startIndex, builder.length,
                                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                                )
                        }
                        builder.append(MyApp.instance.string(R.string.recall_end))
                    } ?: run {
                        builder.append(
                            MyApp.instance.string(R.string.recall_not_self_message)
                        )
                    }
                }
        }
        return builder
    }

    /**
     * Calls an optional lambda on tap and draws bold in a fixed color. It does not call
     * super.updateDrawState, so ClickableSpan's link color and underline are not applied.
     */
    class TextHighlighter(
        val function: (() -> Unit)?,
        val color: Int
    ) : ClickableSpan() {
        override fun onClick(widget: View?) {
            function?.invoke()

        }

        override fun updateDrawState(ds: TextPaint?) {
            ds?.color = color
            ds?.isFakeBoldText = true
        }

        companion object {
            /**
             * The `<em>` parts of a search result in [color] (also bold when [bold]), the tags
             * removed.
             */
            fun highlight(text: String, color: Int, bold: Boolean): CharSequence {
                val spannable = HighlightParser.highlightText(text, color, false).spannable
                if (bold) {
                    // Each colored range the parser produced also gets a bold StyleSpan over the
                    // same start and end.
                    spannable.getSpans(0, spannable.length, ForegroundColorSpan::class.java).forEach {
                        spannable.setSpan(StyleSpan(Typeface.BOLD), spannable.getSpanStart(it),
                            spannable.getSpanEnd(it), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
                return spannable
            }
        }
    }

    /**
     * A tap posts a TextParams carrying the recalled text to the default EventBus; the subscribers
     * registered for TextParams receive it.
     */
    class ResendClickSpan(val text: String) : ClickableSpan() {
        override fun onClick(widget: View?) {
            EventBus.getDefault().post(TextParams(text))

        }

        override fun updateDrawState(ds: TextPaint?) {
            ds?.color = MyApp.instance.color(R.color.color_00C48E)
            ds?.isFakeBoldText = true
        }
    }

    /** [text] with its last [length] characters in the theme colour of the space [identifier]. */
    fun highlight(identifier: String, text: String, length: Int) = SpanUtils.highlight(identifier, text, length)

    /** [text] cut to [maxLen] characters, the cut marked with "...". */
    fun truncate(text: String, maxLen: Int): String = text.truncate(maxLen)

    /**
     * Strips leading "\n" characters, but keeps the last one when nothing else would remain. It
     * then drops the first character if it equals beTrim, ignoring case. For example, "\n\n#abc"
     * with "#" gives "abc", and "\n" stays "\n" unless beTrim is "\n". Only one character is
     * compared, so a beTrim longer than one character never matches.
     */
    fun trimLeadingNewlineAndChar(content: String?, beTrim: String): String {
        if (content == null) return ""
        var newContent: String = content
        while (newContent.startsWith("\n") && newContent.length > 1) {
            newContent = newContent.substring(1, newContent.length)
        }

        // Only an empty input reaches this return, because the loop never empties a non-empty
        // string.
        if (newContent.isEmpty()) return ""
        if (newContent.substring(0, 1).equals(beTrim, true)) {
            newContent = newContent.substring(1, newContent.length)
        }
        return newContent
    }

    /**
     * Returns null for null or empty content, or when encoding throws WriterException.
     */
    fun createQrCode(
        content: String?,
        widthPix: Int,
        heightPix: Int,
        filePath: String
    ): Bitmap? {
        try {
            if (content == null || "" == content || content.isEmpty()) {
                return null
            }
            // 配置参数
            val hints =
                EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            // 设置空白边距的宽度
            hints[EncodeHintType.MARGIN] = 0
            // 图像数据转换，使用了矩阵转换
            val bitMatrix =
                QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints)
            // pixels is row-major: the module at (x, y) goes to index y * widthPix + x.
            val pixels =
                IntArray(widthPix * heightPix)
            // 逐行逐列把矩阵转换成黑白像素
            for (y in 0 until heightPix) {
                for (x in 0 until widthPix) {
                    if (bitMatrix[x, y]) {
                        // -0x1000000 is opaque black in ARGB, and -0x1 below is opaque white.
                        pixels[y * widthPix + x] = -0x1000000
                    } else {
                        pixels[y * widthPix + x] = -0x1
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            val bitmap =
                Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
            // A stride of widthPix matches the row-major layout of pixels.
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)

            return bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Has no updateDrawState override, so ClickableSpan's default drawing applies: the link color
     * and an underline.
     */
    class FunctionClickSpan(
        val function: (() -> Unit)?
    ) : ClickableSpan() {
        override fun onClick(widget: View?) {
            function?.invoke()
        }

    }

    /**
     * A tap hands only label to the callback. The text is drawn bold without underline: digest
     * labels in color_DAB15B, all others in color_87A0A9.
     */
    class LabelClickSpan(
        val label: Label, val labels: List<Label>,
        val serializable: ContentSerializable, val callback: LabelCallback
    ) :
        ClickableSpan() {
        override fun onClick(widget: View?) {
            callback.onLabel(label)
        }

        override fun updateDrawState(paint: TextPaint?) {
            paint?.isUnderlineText = false
            paint?.isFakeBoldText = true
            paint?.color =
                if (label.type_name == LabelType.digest.name) {
                    MyApp.instance.color(R.color.color_DAB15B)
                } else {
                    MyApp.instance.color(R.color.color_87A0A9)
                }
        }
    }

    internal class PlainForegroundSpan(color: Int) : ForegroundColorSpan(color)
    internal class BoldForegroundSpan(color: Int) : ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.isFakeBoldText = true
        }
    }

    internal class AssistForegroundSpan(color: Int) : ForegroundColorSpan(color)
    internal class BoldTitleColorSpan(color: Int) : ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.isFakeBoldText = true
        }
    }

    /**
     * Draws its range bold in primaryColor.
     */
    internal class NicknameSpan(
        color: Int,
        val builder: SpannableStringBuilder,
        val primaryColor: Int,
        val startIndex: Int,
        val name: String
    ) :
        ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.isFakeBoldText = true
            ds?.color = primaryColor
        }
    }

    /**
     * The color is re-read from colorAssistText each time the span draws.
     */
    internal class AssistTextColorSpan(
        color: Int
    ) :
        ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.color = MyApp.instance.color(R.color.colorAssistText)
        }
    }

    /**
     * Bold text in colorContentText, re-read from resources each time the span draws.
     */
    internal class ContentTextBoldSpan(
        color: Int
    ) :
        ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.isFakeBoldText = true
            ds?.color = MyApp.instance.color(R.color.colorContentText)
        }
    }

    internal class AssistTextSpan(color: Int) : ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.color = MyApp.instance.color(R.color.colorAssistText)
        }
    }

    internal class LessonNicknameSpan(
        color: Int,
        val builder: SpannableStringBuilder,
        val primaryColor: Int,
        val startIndex: Int,
        val name: String
    ) :
        ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.isFakeBoldText = true
            ds?.color = primaryColor
        }
    }
    internal class LessonAssistColorSpan(
        color: Int
    ) :
        ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.color = MyApp.instance.color(R.color.colorAssistText)
        }
    }
    internal class LessonContentBoldSpan(
        color: Int
    ) :
        ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.isFakeBoldText = true
            ds?.color = MyApp.instance.color(R.color.colorContentText)
        }
    }
    internal class LessonAssistSpan(color: Int) : ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.color = MyApp.instance.color(R.color.colorAssistText)
        }
    }

    /**
     * Each draw looks up the space theme again, so a changed cached theme shows on the next
     * redraw. The span also sets bold and an 18dp text size converted to pixels.
     */
    class CoterieLinkSpan(val identifier: String, color: Int) :
        ForegroundColorSpan(color) {
        override fun updateDrawState(ds: TextPaint?) {
            ds?.isFakeBoldText = true
            if (ds != null) {
                val coterie =
                    SingleCoterieCache.getCoterie(identifier)
                val themeColor = coterie?.space?.theme_color
                val color = themeColor?.color()
                    ?: MyApp.instance.color(R.color.colorAccent)
                ds.color = color
            }
            ds?.setTextSize(MyApp.instance.dp2px(18f).toFloat())
        }
    }

    /**
     * A tap hands partition to the callback. The text is drawn bold without underline.
     */
    class PartitionClickSpan(val callback: PartitionCallback, val partition: Partition) :
        ClickableSpan() {
        override fun onClick(widget: View?) {
            callback.onPartition(partition)
        }

        override fun updateDrawState(ds: TextPaint?) {
            ds?.isUnderlineText = false
            ds?.isFakeBoldText = true
        }
    }
}
