/*
 * Serializable activity record made of @Expose fields: Int flags, counts and a daily
 * dayStart-dayEnd window. Each flag becomes a Boolean by a nonzero check made on every read.
 * isInDakaRange tests the clock against the window unless dakaTimeType is nonzero. getCheckType
 * combines that result with allowMulti and dakaStatus to pick a PunchCheckView.CheckType.
 */
package com.renrorel.german.model

import com.google.gson.annotations.Expose
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.widget.punch.PunchCheckView
import java.io.Serializable
import java.util.Date

class SpaceActivity : Serializable {
    @Expose
    private var allowMulti: Int = 0
    @Expose
    private var allowMultiFormat: Boolean = false

    @Expose
    var dakaStatus: Int = 0
    @Expose
    private var dakaStatusFormat: Boolean = false

    @Expose
    private var dakaTimeType: Int = 0
    @Expose
    private var dakaTimeTypeFormat: Boolean = false

    @Expose
    var dayCount: Int = 0
    /**
     * When dakaTimeType is zero, dayStart and dayEnd are parsed with TimeFormatUtils.parseHmDate,
     * and a null in either makes isInDakaRange false.
     */
    @Expose
    var dayEnd: String? = null
        private set
    @Expose
    var dayStart: String? = null
        private set

    @Expose
    var description: String? = null
        private set
    @Expose
    var expiryEnd: String? = null
        private set
    @Expose
    var expiryType: Int = 0
        private set

    @Expose
    var noteRuleAudio: Int = 0
        private set
    @Expose
    var noteRuleImage: Int = 0
        private set
    @Expose
    var noteRuleVideo: Int = 0
        private set
    @Expose
    var noteRuleWord: Int = 0
        private set

    @Expose
    var partition: Partition? = null
        private set
    @Expose
    var partitionId: String? = null
        private set

    @Expose
    var status: Int = 0
    @Expose
    private var statusFormat: Boolean = false

    @Expose
    var subject: Subject? = null

    @Expose
    var title: String? = null
        private set

    @Expose
    private var totalCount: Int = 0

    @Expose
    var userCount: Int = 0
        private set

    @Expose
    var id: String = ""
        private set

    val isDakaStatus: Boolean get() = dakaStatus != 0
    val isDakaTimeType: Boolean get() = dakaTimeType != 0
    val isAllowMulti: Boolean get() = allowMulti != 0
    val isStatus: Boolean get() = status != 0
    val isFromPunchNote: Boolean get() = fromPunchNote
    private var fromPunchNote: Boolean = false
    /**
     * Kotlin would name this setter setPreview, which has the same JVM signature as the explicit
     * setPreview below, so JvmName renames it to setIsPreview.
     */
    @set:JvmName("setIsPreview") var isPreview: Boolean = false

    fun setFromPunchNote(fromPunchNote: Boolean) {
        this.fromPunchNote = fromPunchNote
    }

    fun setPreview(isPreview: Boolean) {
        this.isPreview = isPreview
    }

    // Always in range when dakaTimeType is set; otherwise the current time of day must lie between dayStart and dayEnd.
    fun isInDakaRange(): Boolean {
        return if (isDakaTimeType) {
            true
        } else {
            // Both ends form an inclusive start..end range, so a time equal to dayEnd still
            // counts; if start is later than end, the range is empty and the result is false.
            val startTime = dayStart?.let { TimeFormatUtils.parseHmDate(it) }
            val endTime = dayEnd?.let { TimeFormatUtils.parseHmDate(it) }
            // Formatting the clock with formatHm and parsing it back makes now come from the same
            // parser as both ends, so the time values compare directly.
            val now = TimeFormatUtils.parseHmDate(TimeFormatUtils.formatHm(System.currentTimeMillis()))
            (endTime?.let { end ->
                startTime?.let { start ->
                    (start.time..end.time)
                }
            })?.contains(now.time) ?: false
        }
    }

    /**
     * A null end prints as the text null, for example "null-18:00".
     */
    fun getDayRange(): String = "$dayStart-$dayEnd"

    /**
     * Outside the window the result is NOT_IN_CHECK_TIME. Inside it, a zero dakaStatus gives
     * SINGLE_NOT_CHECK either way. A nonzero dakaStatus gives MULTIPLE_CHECK when allowMulti is
     * nonzero, else SINGLE_CHECKED; for example, dakaTimeType 1, allowMulti 0 and dakaStatus 1
     * give SINGLE_CHECKED.
     */
    fun getCheckType(): PunchCheckView.CheckType {
        return if (isInDakaRange()) {
            if (isAllowMulti) {
                if (isDakaStatus) PunchCheckView.CheckType.MULTIPLE_CHECK else PunchCheckView.CheckType.SINGLE_NOT_CHECK
            } else {
                if (isDakaStatus) PunchCheckView.CheckType.SINGLE_CHECKED else PunchCheckView.CheckType.SINGLE_NOT_CHECK
            }
        } else {
            PunchCheckView.CheckType.NOT_IN_CHECK_TIME
        }
    }
}
