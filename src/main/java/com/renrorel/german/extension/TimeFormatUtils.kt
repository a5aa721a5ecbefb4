/*
 * Turns timestamps and durations into display strings for the app's UI, and parses a few fixed
 * date patterns back into Date values. The relative formatters read the current time from Calendar
 * when called and measure the gap in whole minutes. They pick a branch by comparing that gap with
 * the hour, day and year minute constants, taking patterns and labels from string resources
 * through MyApp.instance. Inputs differ in unit: some take milliseconds, some seconds as Long or
 * Double, and some guess the unit from the digit count of the current millisecond clock. Each call
 * builds its own SimpleDateFormat, and composite helpers such as formatDayAndTime just concatenate
 * a day label with a time-of-day string.
 */
package com.renrorel.german.extension

import android.annotation.SuppressLint
import com.renrorel.german.MyApp
import com.renrorel.german.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.string
import com.renrorel.german.extension.stringArray as getStringArray2

// 时间格式化工具，调用形式 TimeFormatUtils.x(...)
object TimeFormatUtils {

/*
 * 时间处理
 * 量级: 毫秒 (ms)< 秒 (s) < 分钟 (min) < 小时(h) <天 (d)
 */
private val minutesPerHour = 60
/**
 * 1440 minutes; used as the one-day threshold, and in the day-label functions as the exact gap
 * between two midnights that means yesterday.
 */
private var minutesPerDay = 60 * 24 // 24小时
/**
 * 525600 minutes, a 365-day year with leap days ignored; gaps at or above it always get the full
 * year-month-day pattern.
 */
private var minutesPerYear = minutesPerDay * 365 // 一年
/**
 * Evaluated once, when the object is first initialized, so it keeps the end of that day;
 * getEndOfTodaySeconds recomputes it on every call.
 */
val endOfTodaySeconds = getEndOfTodayMillis()/1000

//当天的最后(秒)
@JvmName("endOfTodaySecondsNow")
fun getEndOfTodaySeconds() = getEndOfTodayMillis() / 1000

//当天的最后(毫秒)
fun getEndOfTodayMillis(): Long {
    // Calendar.getInstance uses the default zone, so the result is 23:59:59.999 local time today,
    // one millisecond before the next local midnight.
    val calendar = Calendar.getInstance()
    calendar[Calendar.HOUR_OF_DAY] = 23
    calendar[Calendar.MINUTE] = 59
    calendar[Calendar.SECOND] = 59
    calendar[Calendar.MILLISECOND] = 999
    return calendar.timeInMillis
}

//(刚刚、x分钟前、x小时前、昨天+时间、日期+时间、(时间单位1为秒)
@SuppressLint("SimpleDateFormat")
fun formatTimeAgoFromDouble(time: Double): String {
    // toLong drops the fractional seconds before the value is treated as seconds and multiplied up
    // to milliseconds.
    return formatTimeAgoFromSeconds(time.toLong())//为s转成ms
}

//(刚刚、x分钟前、x小时前、昨天+时间、日期+时间、(时间单位1为毫秒)
@SuppressLint("SimpleDateFormat")
fun formatTimeAgo(time: Long): String {
    val now = Calendar.getInstance(TimeZone.getDefault())
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = time


    // Integer division truncates, so a gap of 59 999 ms gives 0 and a time in the future gives a
    // negative value; both land in the first branch.
    val diff = (now.time.time - calendar.time.time) / (60 * 1000)//相差的分钟数
    val hourstr = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat))
    val monthformatObj = SimpleDateFormat(MyApp.instance.string(R.string.monthFormat))
    val yearformatObj = SimpleDateFormat(MyApp.instance.string(R.string.yearFormat))

    // Worked case: a gap of 90 minutes falls in the third branch and hour_x gets 90 / 60 = 1; a
    // gap of 1500 minutes (25 hours) falls in the fourth branch.
    return if (diff < 1) {
        MyApp.instance.string(R.string.min_1)
        //小于一小时
    } else if (1 <= diff && minutesPerHour > diff) {
        String.format(MyApp.instance.string(R.string.min_x), diff)
        //小于1天
    } else if (minutesPerHour <= diff && minutesPerDay > diff) {
        String.format(MyApp.instance.string(R.string.hour_x), diff / 60)
        //小于2天
    } else if (minutesPerDay <= diff && 2 * minutesPerDay > diff) {
        // Only day-of-month numbers are compared, so a time 24 to 48 hours ago that lies two
        // calendar days back gets the month-pattern date instead of the hour_2x text.
        if (calendar[Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH] - 1) {
            String.format(
                MyApp.instance.string(R.string.hour_2x),
                hourstr.format(Date(time))
            )
        } else {
            monthformatObj.format(Date(time))
        }
        //小于1年
    } else if (2 * minutesPerDay <= diff && minutesPerYear > diff) {
        //如果不是同一年
        if (now[Calendar.YEAR] != calendar[Calendar.YEAR]) {
            // Between two days and a year back, the year is shown only when the calendar year
            // differs from the current one.
            yearformatObj.format(Date(time))
        } else {
            monthformatObj.format(Date(time))
        }
    } else {
        yearformatObj.format(Date(time))
    }
}

//(刚刚、x分钟前、x小时前、昨天+时间、日期+时间、(时间单位1为秒)
@SuppressLint("SimpleDateFormat")
fun formatTimeAgoFromSeconds(time: Long): String {
    return formatTimeAgo(time.secondsToMillisLong())//为s转成ms
}

//(几点(24小时)
@SuppressLint("SimpleDateFormat")
fun formatHourOfTimestamp(timestamp: Long): String {
    val hourstr = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat))
    // Unit guess: a value with as many decimal digits as System.currentTimeMillis() is read as
    // milliseconds; any other length is read as seconds and multiplied by 1000.
    return if (timestamp.toString().length == System.currentTimeMillis().toString().length) {
        hourstr.format(Date(timestamp)) //到毫秒
    } else {
        hourstr.format(Date(timestamp * 1000)) //到秒
    }
}

//(时长格式化)
@SuppressLint("SimpleDateFormat")
fun formatDurationMillis(milis: Long): String {
    // The range stops one millisecond short of 24 hours; zero, negative and longer values all
    // return "00:00". Example: 3 725 000 ms gives totalSecond 3725, hour 1, minute 2, second 5, so
    // "1:02:05"; 59 000 ms gives "00:59".
    return if (milis in 1..86399999) {
        // 总毫秒，转总秒。
        val totalSecond = milis / 1000
        val second = totalSecond % 60
        val minute = totalSecond / 60 % 60
        val hour = totalSecond / 3600
        val stringBuilder = StringBuilder()
        // format returns the Formatter itself, and its toString yields the builder's text; the
        // default locale decides how digits are rendered.
        val timeFormatter = Formatter(stringBuilder, Locale.getDefault())
        if (hour > 0) {
            // 时长带有小时信息。
            timeFormatter.format("%d:%02d:%02d", hour, minute, second).toString()
        } else {
            timeFormatter.format("%02d:%02d", minute, second).toString()
        }
    } else {
        "00:00"
    }
}


//(日期标签：日期+(昨天、星期)
@SuppressLint("SimpleDateFormat")
fun formatDayLabel(timeMillis: Long): String {
    // Both calendars are cut back to local midnight, so the minute gap counts whole calendar days
    // rather than elapsed time.
    val now = Calendar.getInstance(TimeZone.getDefault())
    now[Calendar.HOUR_OF_DAY] = 0
    now[Calendar.SECOND] = 0
    now[Calendar.MINUTE] = 0
    now[Calendar.MILLISECOND] = 0

    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = timeMillis
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.MILLISECOND] = 0
    val diff = ((now.time.time - calendar.time.time) / (60 * 1000)).toInt()//相差的分钟数
    //当天       1天        2天～6天              其它
    //空         昨天       周几                  日期

    val yearformatObj = SimpleDateFormat(MyApp.instance.string(R.string.yearFormat))
    // Today gives an empty string and a gap of exactly 1440 gives yesterday. Three days back gives
    // diff 4320 and days 3, so the weekday name is shown; future days give negative values and
    // fall through to the year pattern.
    return if (diff == 0) {
        ""
    } else if (diff == minutesPerDay) {
        MyApp.instance.string(R.string.yesterday)
    } else {
        val days = diff / minutesPerDay
        if (days in 2..6) {
            val dayOfWeeks =
                MyApp.instance.getStringArray2(R.array.day_of_week)
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so the resource array is indexed 0 to 6 and
            // needs seven entries starting with Sunday.
            dayOfWeeks[calendar[Calendar.DAY_OF_WEEK] - 1]
        } else {
            yearformatObj.format(Date(timeMillis))
        }
    }
}

//(日期标签：日期+(昨天、星期)
@SuppressLint("SimpleDateFormat")
fun formatMonthDayLabel(timeMillis: Long): String {
    // Same branching as formatDayLabel; only the fallback pattern, monthFormatImList, differs.
    val now = Calendar.getInstance(TimeZone.getDefault())
    now[Calendar.HOUR_OF_DAY] = 0
    now[Calendar.SECOND] = 0
    now[Calendar.MINUTE] = 0
    now[Calendar.MILLISECOND] = 0

    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = timeMillis
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.MILLISECOND] = 0
    val diff = ((now.time.time - calendar.time.time) / (60 * 1000)).toInt()//相差的分钟数
    //当天       1天        2天～6天              其它
    //空         昨天       周几                  日期

    val yearformatObj = SimpleDateFormat(MyApp.instance.string(R.string.monthFormatImList))
    return if (diff == 0) {
        ""
    } else if (diff == minutesPerDay) {
        MyApp.instance.string(R.string.yesterday)
    } else {
        val days = diff / minutesPerDay
        if (days in 2..6) {
            val dayOfWeeks =
                MyApp.instance.getStringArray2(R.array.day_of_week)
            dayOfWeeks[calendar[Calendar.DAY_OF_WEEK] - 1]
        } else {
            yearformatObj.format(Date(timeMillis))
        }
    }
}
//(上午 /下午
@SuppressLint("SimpleDateFormat")
fun formatAmPm(timeMillis: Long): String {
    // The prefix is format_am for hours 0 to 11 and format_pm otherwise, followed by the
    // hourFormat12 pattern; for example, 13:05 gets format_pm.
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = timeMillis
    val hourmainstr = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat12))
    return if (calendar[Calendar.HOUR_OF_DAY] < 12) {
        if (calendar[Calendar.HOUR_OF_DAY] < 1) {
            // 此分支的结果未被使用
            val hourstr = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat))
            MyApp.instance.string(R.string.format_am) + hourstr.format(Date(timeMillis))
        }
        MyApp.instance.string(R.string.format_am) + hourmainstr.format(
            Date(
                timeMillis
            )
        )
    } else MyApp.instance.string(R.string.format_pm) + hourmainstr.format(Date(timeMillis))
}

//(仅今天的上午下午)
@SuppressLint("SimpleDateFormat")
fun formatTodayAmPm(timeMillis: Long): String {
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = timeMillis

    val now = Calendar.getInstance(TimeZone.getDefault())
    val diff = ((now.time.time - calendar.time.time) / (60 * 1000)).toInt()//相差的分钟数

    // Returns an empty string unless the time is at most one day old and its day of month is not
    // earlier than today's; otherwise the output matches formatAmPm.
    return if (diff <= minutesPerDay && now[Calendar.DAY_OF_MONTH] - calendar[Calendar.DAY_OF_MONTH] < 1) {
        val hourmainstr = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat12))
        if (calendar[Calendar.HOUR_OF_DAY] < 12) {
            if (calendar[Calendar.HOUR_OF_DAY] < 1) {
                // 此分支的结果未被使用
                val hourstr = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat))
                MyApp.instance.string(R.string.format_am) + hourstr.format(Date(timeMillis))
            }
            MyApp.instance.string(R.string.format_am) + hourmainstr.format(
                Date(
                    timeMillis
                )
            )
        } else MyApp.instance.string(R.string.format_pm) + hourmainstr.format(
            Date(
                timeMillis
            )
        )
    } else ""
}


//(日期+时间
@SuppressLint("SimpleDateFormat")
fun formatDayAndTime(timeMillis: Long): String {
    // formatDayLabel returns an empty string for today, so a time from today yields only the am/pm
    // part.
    return formatDayLabel(timeMillis) + formatAmPm(timeMillis)
}


//(日期+时间(几日日期+时间：10号)
@SuppressLint("SimpleDateFormat")
fun formatMonthDayAndTime(timeMillis: Long): String {
    // The time part comes from formatTodayAmPm, so only times from today carry one; other days
    // show just the label.
    return formatMonthDayLabel(timeMillis) + formatTodayAmPm(timeMillis)
}

//（1、刚刚（小于1分）
//（2、x分钟前（1-60分钟）
//（3、x小时（1-24小时）
//（4、昨天/2天前 + 时间
//（5、一年内 = 月日
//（6、一年前 = 年月日
@SuppressLint("SimpleDateFormat")
fun formatChatTime(timesstamp: Double): String {
    val now = Calendar.getInstance(TimeZone.getDefault())
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    // The Double is seconds; toLong drops the fraction before the value is scaled to milliseconds.
    val time = timesstamp.toLong() * 1000
    calendar.timeInMillis = time


    val diff = ((now.time.time - calendar.time.time) / (60 * 1000)).toInt()//相差的分钟数
    val hourinfoObj = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat))
    val monthformat = SimpleDateFormat(MyApp.instance.string(R.string.monthFormat))
    val yearformat = SimpleDateFormat(MyApp.instance.string(R.string.yearFormat))
    // Worked case: now is the 10th at 09:00 and the message is from the 8th at 20:00. The gap is
    // 37 hours, or 2220 minutes, which lands in the fourth branch; interval is 2 in the same month
    // and the day is not yesterday, so hour_3x is used.
    return if (diff < 1) {
        MyApp.instance.string(R.string.min_1)
        //小于一小时
    } else if (1 <= diff && minutesPerHour > diff) {
        String.format(MyApp.instance.string(R.string.min_x), diff)
        //小于1天
    } else if (minutesPerHour <= diff && minutesPerDay > diff) {
        //今日时间
        if (calendar[Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH]
        ) {
            // Under a day old and on the same day of month, only the time is shown; otherwise the
            // yesterday-style hour_2x text wraps it.
            hourinfoObj.format(Date(time))

        } else {
            String.format(
                MyApp.instance.string(R.string.hour_2x),
                hourinfoObj.format(Date(time))
            )
        }
        //小于1年
    } else if (minutesPerDay <= diff && minutesPerYear > diff) {
        // This is a day-of-month difference, which only counts days when both times are in the
        // same month; the following check requires the same year and month for that reason.
        val interval =
            now[Calendar.DAY_OF_MONTH] - calendar[Calendar.DAY_OF_MONTH]///相差的天数
        //同年同月，且是1、2天前
        if (now[Calendar.YEAR] == calendar[Calendar.YEAR] && now[Calendar.MONTH] == calendar[Calendar.MONTH] && interval in 1..2) {
            if (calendar[Calendar.DAY_OF_MONTH] == now[Calendar.DAY_OF_MONTH] - 1) {
                String.format(
                    MyApp.instance.string(R.string.hour_2x),
                    hourinfoObj.format(Date(time))
                )
            } else {
                String.format(
                    MyApp.instance.string(R.string.hour_3x),
                    hourinfoObj.format(Date(time))
                )
            }
        }
        //如果不是同一年
        else if (now[Calendar.YEAR] != calendar[Calendar.YEAR]) {
            yearformat.format(Date(time))
        } else {
            monthformat.format(Date(time))
        }

    } else {
        yearformat.format(Date(time))

    }
}

//（直播计划时间：
//（1、今天（时间）
//（2、明天（时间）
//（3、几月几日（时间）
//（4、年月日（时间）
@SuppressLint("SimpleDateFormat")
fun formatLiveTime(timesstamp: Long): String {
    val now = Calendar.getInstance(TimeZone.getDefault())
    now[Calendar.HOUR_OF_DAY] = 0
    now[Calendar.SECOND] = 0
    now[Calendar.MINUTE] = 0
    now[Calendar.MILLISECOND] = 0

    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = timesstamp
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.MILLISECOND] = 0
    // The subtraction is reversed here, so future days are positive: 0 means today and 1440 means
    // tomorrow.
    val diff = ((calendar.time.time - now.time.time) / (60 * 1000)).toInt()//相差的分钟数
    val yearformatObj = SimpleDateFormat(MyApp.instance.string(R.string.format_YMDHM))
    val monthformatObj = SimpleDateFormat(MyApp.instance.string(R.string.format_MDHM))
    val liveTimeformatObj = SimpleDateFormat(MyApp.instance.string(R.string.hourFormat))

    return when {
        // DateFormat.format(Object) accepts a Long and reads it as milliseconds, so passing the
        // timestamp directly works.
        diff == 0 -> {
            //今日hh:mm
            String.format(
                getResString(R.string.today_live_time),
                liveTimeformatObj.format(timesstamp)
            )
        }
        // The return leaves the function directly, which gives the same result as yielding the
        // when value.
        diff == minutesPerDay -> {
            //明天+hh:mm
            return String.format(
                getResString(R.string.tomorrow_live_time),
                liveTimeformatObj.format(timesstamp)
            )
        }

        else -> {
            //其它，当年：mm月dd日，跨年 yyyy年mm月dd日
            if (now[Calendar.YEAR] != calendar[Calendar.YEAR]) {
                yearformatObj.format(Date(timesstamp))
            } else {
                monthformatObj.format(Date(timesstamp))
            }
        }
    }
}

//回放剩余时间格式
fun formatLiveBackDuration(remain: Int): String {
    // remain is in seconds. Example: 90 061 s gives min 1501, hours 25, day 1 and remainMin 1, so
    // the output holds 1 day, 1 hour and 1 minute.
    val min = remain / 60
    val hours = min / 60
    val day = hours / 24

    val remainMin = min % 60
    val builder = StringBuilder()
    if (day > 0) {
        builder.append(
            String.format(
                getResString(R.string.live_back_long_day),
                day
            )
        )
    }
    if (day > 0 || hours > 0) {
        // hours % 24 keeps only the hours left after whole days.
        builder.append(
            String.format(
                getResString(
                    R.string.live_back_long_hour
                ), hours % 24
            )
        )
    }
    // The minute part is added when minutes remain, or when no days exist and the minute count is
    // zero. With hours also zero, anything under 60 s becomes 1 minute; exactly 3600 s gives 1
    // hour plus 0 minutes.
    if (remainMin > 0 || (day == 0 && remainMin == 0)) {
        if (day == 0 && hours == 0 && remainMin == 0) {
            builder.append(
                String.format(
                    getResString(R.string.live_back_long_minute),
                    1
                )
            )
        } else {
            builder.append(
                String.format(
                    getResString(R.string.live_back_long_minute), remainMin
                )
            )

        }
    }
    return builder.toString()
}



//当前时间与传入时间的天数
fun daysBetween(time: Double): Int {
    val now = Calendar.getInstance(TimeZone.getDefault())
    now.set(Calendar.HOUR_OF_DAY, 0)
    now.set(Calendar.SECOND, 0)
    now.set(Calendar.MINUTE, 0)
    now.set(Calendar.MILLISECOND, 0)
    val date = Calendar.getInstance(TimeZone.getDefault())
    // The input is seconds; the fraction is dropped before scaling.
    date.timeInMillis = time.toLong() * 1000

    date.set(Calendar.HOUR_OF_DAY, 0)
    date.set(Calendar.SECOND, 0)
    date.set(Calendar.MINUTE, 0)
    date.set(Calendar.MILLISECOND, 0)

    // Both sides sit at local midnight, so this counts whole days: positive for the past, negative
    // for the future, and truncated toward zero.
    val between_days = (now.time.time - date.time.time) / (1000 * 3600 * 24)
    return between_days.toInt()
}

//付费课类：距离失效多长时间，超过7天返回"forever"
//比如：1天16小时35分钟
@SuppressLint("SimpleDateFormat")
fun formatRemainingDuration(time: Double): String {
    val now = Calendar.getInstance(TimeZone.getDefault())
    val date = Calendar.getInstance(TimeZone.getDefault())
    // The input is an expiry time in seconds; diff is the milliseconds left until then.
    date.timeInMillis = time.toLong() * 1000


    //毫秒ms
    val diff = date.time.time - now.time.time

    // The Int product 3 600 000 is multiplied by 24L, so the result is a Long without Int
    // overflow.
    val dayDivisor = 1000 * 60 * 60 * 24.toLong()
    val hourDivisor = 1000 * 60 * 60.toLong()
    val minutesDivisor = 1000 * 60.toLong()
    //计算差多少天
    val day = diff / dayDivisor
    //计算差多少小时
    val hours1 = diff / hourDivisor
    // Example: 145 700 000 ms gives day 1 and hours1 40, so hour is 16; minutes1 is 2428, so
    // minute is 2428 - 1440 - 960 = 28, and the output is 1 day 16 hours 28 minutes.
    val hour = (hours1 - day * 24)
    //计算差多少分钟
    val minutes1 = diff / minutesDivisor
    val minute = minutes1 - day * 24 * 60 - hour * 60
    val sb = StringBuffer()
    if (day > 0) {
        sb.append(day)
        sb.append(MyApp.instance.string(R.string.format_day))
    }
    if (hour > 0) {
        sb.append(hour)
        sb.append(MyApp.instance.string(R.string.format_hour))

    }
    if (minute > 0) {
        sb.append(minute)
        sb.append(MyApp.instance.string(R.string.format_minute))

    }
    // More than seven whole days returns the literal text "forever". Once the expiry has passed,
    // every part is zero or negative and nothing is appended, so the result is empty.
    return if (day > 7) {
        "forever"
    } else {
        sb.toString()
    }
}

//yearFormat格式
fun formatYmd(timestamp: Long): String {
    val format1 = SimpleDateFormat(MyApp.instance.string(R.string.yearFormat), Locale.getDefault())
    // Uses the same digit-count guess as formatHourOfTimestamp to tell milliseconds from seconds.
    return if (timestamp.toString().length == System.currentTimeMillis()
            .toString().length
    ) {
        format1.format(Date(timestamp))
    } else {
        format1.format(Date(timestamp * 1000))
    }
}
//yyyy-MM-dd

fun formatYmdDash(timestamp: Long): String {
    // The locale is fixed to Chinese instead of the device default; the pattern has only digits
    // and dashes.
    val datestr = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE)
    return if (timestamp.toString().length == System.currentTimeMillis()
            .toString().length
    ) {
        datestr.format(Date(timestamp))
    } else {
        datestr.format(Date(timestamp * 1000))
    }
}



//yyyy.MM.dd
fun formatYmdDot(timestamp: Long): String {
    val datestr = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
    // Uses the same digit-count unit guess as formatYmd.
    return if (timestamp.toString().length == System.currentTimeMillis()
            .toString().length
    ) {
        datestr.format(Date(timestamp))
    } else {
        datestr.format(Date(timestamp * 1000))
    }
}


//yyyy.M.dd
fun formatYmdDotShort(timestamp: Long): String {
    val datestr = SimpleDateFormat("yyyy.M.dd", Locale.getDefault())
    // Single-letter M leaves the month unpadded, while dd keeps the day at two digits.
    return if (timestamp.toString().length == System.currentTimeMillis()
            .toString().length
    ) {
        datestr.format(Date(timestamp))
    } else {
        datestr.format(Date(timestamp * 1000))
    }
}

//当前时间～一年到
fun formatDateRangeOneYear(): String {
    val datestr = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
    val now = Calendar.getInstance(TimeZone.getDefault())
    val yearter = Calendar.getInstance(TimeZone.getDefault())
    // The end is one year from now, less 24 hours; if today is the 10th, the range ends on the 9th
    // of the same month next year.
    yearter.add(Calendar.YEAR, 1)
    val s = now.timeInMillis
    return datestr.format(Date(s)) + "-" + datestr
        .format(Date(yearter.timeInMillis - 60 * 60 * 24 * 1000))
}

//HH:mm:ss
fun formatHms(timestamp: Long): String {
    val format1 = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    return format1.format(Date(timestamp))
}
//HH:mm
fun formatHm(timestamp: Long): String {
    val format1 = SimpleDateFormat("HH:mm", Locale.getDefault())
    return format1.format(Date(timestamp))
}

//yyyy-MM-dd(秒）
fun formatYmdFromSeconds(timestamp: Double): String {
    val format1 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    return format1.format(Date(timestamp.toLong() * 1000))
}
//mm:ss
fun formatMsFromSeconds(timestamp: Double): String {
    val format1 = SimpleDateFormat("mm:ss", Locale.getDefault())
    // UTC keeps the zone offset out, so a seconds count reads as a duration; hours are not shown,
    // so 3725 s prints "02:05".
    format1.timeZone = TimeZone.getTimeZone("UTC")
    return format1.format(Date(timestamp.toLong() * 1000))
}

//yyyy.MM.dd HH:mm
fun formatYmdHm(timestamp: Long): String {
    val format1 = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
    return format1.format(Date(timestamp))
}

//  yyyy.MM.dd
fun formatDotDate(timestamp: Long): String {
    val format1 = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
    return format1.format(Date(timestamp))
}

//  yyyy.MM.dd HH:mm:ss
fun formatYmdHms(timestamp: Long): String {
    val format1 = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault())
    return format1.format(Date(timestamp))
}

//  mm:ss
fun formatMinutesSeconds(timestamp: Long): String {
    // Takes milliseconds; minutes are taken modulo 60, so 3 725 000 ms also prints "02:05".
    val seconds = timestamp / 1000
    val minutes = seconds / 60 % 60
    val sec = seconds % 60
    return String.format("%02d:%02d", minutes, sec)
}

fun parseYmdDate(date0: String): Date {
    val datestr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // SimpleDateFormat.parse throws ParseException on text it cannot read; Kotlin does not make
    // callers catch it.
    return datestr.parse(date0)
}

/**
 * Lets Java callers reach this as a static method on TimeFormatUtils.
 */
@JvmStatic
fun formatDateYmd(date: Date): String {
    val datestr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    return datestr.format(date)
}


fun formatDateHm(date: Date): String {
    val timestr = SimpleDateFormat("HH:mm", Locale.getDefault())
    return timestr.format(date)
}

/**
 * With only hours and minutes parsed, the resulting Date falls on 1 January 1970 in the default
 * time zone.
 */
fun parseHmDate(time: String): Date {
    val timestr = SimpleDateFormat("HH:mm", Locale.getDefault())
    return timestr.parse(time)
}

/**
 * Parses exactly like parseYmdDate.
 */
fun parseYmdDateStrict(time: String): Date {
    val timestr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    return timestr.parse(time)
}


/**
 * The parsed date is local midnight at the start of that day, so today returns false and only
 * later days return true.
 */
fun isAfterNow(time: String): Boolean {

    val endTime = parseYmdDateStrict(time)
    val endTimeCalendar = Calendar.getInstance()
    endTimeCalendar.time = endTime
    val nowCalendar = Calendar.getInstance()
    val nowTimeMs = nowCalendar.timeInMillis
    val endTimeMS = endTimeCalendar.timeInMillis
    return nowTimeMs < endTimeMS
}

/**
 * The parsed date is matched to today by calendar year and day of year in the default time zone.
 */
fun isSameDayAsNow(time: String): Boolean {

    val endTime = parseYmdDateStrict(time)
    val endTimeCalendar = Calendar.getInstance()
    endTimeCalendar.time = endTime

    val nowCalendar = Calendar.getInstance()
    // Compares both the year and the day of year.
    return nowCalendar[Calendar.YEAR] == endTimeCalendar[Calendar.YEAR] &&
        nowCalendar[Calendar.DAY_OF_YEAR] == endTimeCalendar[Calendar.DAY_OF_YEAR]
}


fun convertChineseToDash(time: String):String{
    // The year and month characters become dashes and the day character is dropped; the digits are
    // kept as they are, without added padding.
    val dateStr = time.replace("年", "-").replace("月", "-").replace("日", "")
    return dateStr
}

fun convertDashToChinese(time: String): String{
    // Only the first two dashes are replaced, and substring(0, 10) needs at least ten characters.
    // A zero-padded yyyy-MM-dd input keeps exactly its date part, and shorter input throws
    // StringIndexOutOfBoundsException.
    val strArr = time.replaceFirst("-", "年").replaceFirst("-", "月")
    val dateStr = "${strArr.substring(0,10)}日"

    return dateStr
}

//format_MDHM格式(秒)
fun formatMonthDayHm(timestamp: Long): String {
    // The input is seconds, scaled to milliseconds here, unlike the millisecond-based formatHm and
    // formatYmdHm.
    val datestr = SimpleDateFormat(MyApp.instance.string(R.string.format_MDHM), Locale.getDefault())

    return datestr.format(Date(timestamp * 1000))
}



//mm:ss
fun formatMinutesSecondsInt(timestamp: Int): String {
    // Hours are dropped, so 3 725 000 ms prints "02:05".
    val datestr = SimpleDateFormat("mm:ss", Locale.getDefault())
    datestr.timeZone = TimeZone.getTimeZone("UTC")

    // The Int is formatted as milliseconds in UTC, so the local zone offset does not shift the
    // minutes.
    return datestr.format(timestamp)
}

//时长格式化(Int)
fun formatDurationInt(milis: Int): String {
    // Int form of formatDurationMillis; the upper bound 86 399 999 fits in an Int.
    return if (milis in 1..86399999) {
        // 总毫秒，转总秒。
        val totalSecond = milis / 1000
        val second = totalSecond % 60
        val minute = totalSecond / 60 % 60
        val hour = totalSecond / 3600
        val stringBuilder = StringBuilder()
        val timeFormatter = Formatter(stringBuilder, Locale.getDefault())
        if (hour > 0) {
            // 时长带有小时信息。
            timeFormatter.format("%d:%02d:%02d", hour, minute, second).toString()
        } else {
            timeFormatter.format("%02d:%02d", minute, second).toString()
        }
    } else {
        "00:00"
    }
}


fun formatDayHourMinuteSecond(timesStamp: Long): String {

    // Takes milliseconds. 86 400 000 fits in an Int, and the products with the Long day stay Long.
    // Example: 90 061 000 ms gives 1 day, 1 hour, 1 minute and 1 second.
    val day = timesStamp / (1000 * 60 * 60 * 24)
    val hour = (timesStamp - day * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60)
    val minute = (timesStamp - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60)) / (1000 * 60)
    val second = (timesStamp - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60) - minute * (1000 * 60)) / 1000
    return "${day}天${hour}时${minute}分${second}秒"
}

//sec to milis
 fun Int.secondsToMillis (): Long {
    return this*1000L
}

//隔5分钟换时间（毫秒）
fun isGapOverFiveMinutes(time1: Long, time2: Long): Boolean {
    // Both values are milliseconds and the order matters: true only when time1 is more than 300
    // 000 ms later than time2; equal or reversed values give false.
    val seconds = time1 - time2
    val interval = 300000// 5分钟
    return seconds > interval
}

//sec to milis
fun Long.secondsToMillisLong (): Long {
    return this*1000
}

// The receiver forms some callers write (same JVM signature as the plain forms, hence the JVM names).
@JvmName("dateFormatDateYmd")
fun Date.formatDateYmd(): String = formatDateYmd(this)

@JvmName("longFormatYmdDash")
fun Long.formatYmdDash(): String = formatYmdDash(this)

@JvmName("doubleFormatRemainingDuration")
fun Double.formatRemainingDuration(): String = formatRemainingDuration(this)

@JvmName("doubleFormatMsFromSeconds")
fun Double.formatMsFromSeconds(): String = formatMsFromSeconds(this)

@JvmName("longFormatMinutesSeconds")
fun Long.formatMinutesSeconds(): String = formatMinutesSeconds(this)

@JvmName("longFormatMonthDayHm")
fun Long.formatMonthDayHm(): String = formatMonthDayHm(this)

/** [formatHourOfTimestamp] of a server timestamp given as a Double. */
fun formatHourOfTimestamp(timestamp: Double): String = formatHourOfTimestamp(timestamp.toLong())
}
