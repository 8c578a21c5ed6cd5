/*
 * Turns timestamps and durations into display strings. Timestamps may arrive in seconds or
 * milliseconds, so most methods treat a 10-digit value, or one below 1.5 trillion, as seconds and
 * multiply it by 1000 before formatting. Date patterns live in the nested Pattern class as mutable
 * static strings. Their built-in defaults are replaced with localized resource strings by
 * Pattern.init, so results depend on whether init ran before the call. The duration helpers use
 * plain integer arithmetic formatted with Locale.ENGLISH, while date and weekday output follows
 * the default locale and the resources.
 */
package com.video.chat.util;

import android.content.res.Resources;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeFormat {

    /**
     * 毫秒转换成x.xs格式
     */
    public static String formatMillisecondToSingleDecimalSecond(int millisecond) {
        // Integer division drops everything below a tenth of a second: 1,234 ms gives duration 12
        // and then 1.2s, and 99 ms gives 0.0s.
        int duration = millisecond / 100;
        return String.format(Locale.ENGLISH, "%1$d.%2$ds"
                , duration / 10, duration % 10);
    }

    /**
     * 通用的时间格式化
     * 当天：小时：分钟
     * 昨天：yesterday
     * 其他：月-日-年
     *
     * @param scheduleTime 目标时间
     * @param currentTime  当前服务器时间
     */
    public static String getCommonFormatTime(long scheduleTime, long currentTime) {
        // A 10-digit value is taken as seconds, so 1700000000 becomes 1700000000000 ms, while
        // 13-digit values pass through as milliseconds.
        if (String.valueOf(scheduleTime).length() == 10) {
            scheduleTime *= 1000;
        }
        if (String.valueOf(currentTime).length() == 10) {
            currentTime *= 1000;
        }
        String result = "";
        // A zero, negative or future target yields an empty string rather than a formatted value.
        if (scheduleTime > 0 && scheduleTime <= currentTime) {
            Calendar calendarTarget = Calendar.getInstance();
            calendarTarget.setTimeInMillis(scheduleTime);

            Calendar calendarCurrent = Calendar.getInstance();
            calendarCurrent.setTimeInMillis(currentTime);
            if (calendarTarget.get(Calendar.YEAR) == calendarCurrent.get(Calendar.YEAR)
                    && calendarTarget.get(Calendar.DAY_OF_YEAR) == calendarCurrent.get(Calendar.DAY_OF_YEAR)) {
                // The same calendar year and day-of-year means today, shown as hours and minutes
                // through Pattern.HH_mm.
                result = TimeFormat.getTime(scheduleTime, Pattern.HH_mm);
            } else {
                //判断是否是昨天
                if (calendarTarget.get(Calendar.YEAR) == calendarCurrent.get(Calendar.YEAR)
                        && Math.abs(calendarTarget.get(Calendar.DAY_OF_YEAR)-calendarCurrent.get(Calendar.DAY_OF_YEAR)) == 1) {
                    // Yesterday needs the same year and a day-of-year one apart; since the target
                    // is not after the current time, this is the previous day.
                    result = Pattern.YESTERDAY;
                } else {
                    // Anything older is shown as a full date through Pattern.MM_DD_YYYY, which
                    // Pattern.init leaves at its default.
                    result = new SimpleDateFormat(Pattern.MM_DD_YYYY, Locale.getDefault()).format(new Date(scheduleTime));
                }
            }
        }
        return result;
    }

    /**
     * 通用的时间格式化2, 不显示年份
     * 当天：小时：分钟
     * 其他：月-日 小时:分钟
     *
     * @param scheduleTime 目标时间
     * @param currentTime  当前服务器时间
     */
    public static String getCommonFormatTime2ExceptYear(long scheduleTime, long currentTime) {
        if (String.valueOf(scheduleTime).length() == 10) {
            scheduleTime *= 1000;
        }
        if (String.valueOf(currentTime).length() == 10) {
            currentTime *= 1000;
        }
        String result = "";
        if (scheduleTime > 0 && scheduleTime <= currentTime) {
            Calendar calendarTarget = Calendar.getInstance();
            calendarTarget.setTimeInMillis(scheduleTime);

            Calendar calendarCurrent = Calendar.getInstance();
            calendarCurrent.setTimeInMillis(currentTime);

            if (calendarTarget.get(Calendar.YEAR) == calendarCurrent.get(Calendar.YEAR)
                    && calendarTarget.get(Calendar.DAY_OF_YEAR) == calendarCurrent.get(Calendar.DAY_OF_YEAR)) {
                result = TimeFormat.getTime(scheduleTime, Pattern.HH_mm);
            } else {
                // Any other day, including one in an earlier year, drops the year and shows month,
                // day and time through Pattern.MM_dd_HH_mm.
                result = new SimpleDateFormat(Pattern.MM_dd_HH_mm, Locale.getDefault()).format(new Date(scheduleTime));
            }
        }
        return result;
    }

    /**
     * The pattern strings are public static non-final fields, so every caller shares them and init
     * changes them in place.
     */
    public static class Pattern {

        public static String yyyy = "yyyy";
        public static String MM = "MM";
        public static String dd = "dd";
        public static String MM_DD_YYYY = "MM-dd-yyyy";
        public static String MM_DD_YYYY_HH_MM = "MM-dd-yyyy HH:mm";
        public static String yyyy_MM_dd = "yyyy-MM-dd";
        public static String yyyy_MM_dd_2 = "yyyy.MM.dd";
        public static String yyyy_MM_dd_3 = "yyyy-MM-dd";
        public static String yyyy_MM_dd_HH_mm_ss = "yyyy-MM-dd HH:mm:ss";
        public static String yyyy_MM_dd_HH_mm = "yyyy-MM-dd HH:mm";
        public static String tMM_dd_hh_mm = "MM月dd日 HH:mm";
        public static String MMddHHmm = "MMddHHmm";
        public static String Mdd = "M月dd日";
        public static String HH = "HH";
        public static String mm = "mm";
        public static String ss = "ss";
        public static String HH_mm_ss = "HH:mm:ss";
        public static String MM_dd_hh_mm_ss_fff = "MM-dd HH:mm:ss.SSS";
        public static String hh = "hh";
        public static String HH_mm = "HH:mm";
        public static String MM_dd_HH_mm = "MM-dd HH:mm";
        public static String MM_dd = "MM-dd";
        /**
         * 月/日 时:分
         */
        public static String slashes_MM_dd_HH_mm = "MM/dd HH:mm";
        /**
         * getCommonFormatTime returns this label as-is for the previous day; it is not used as a
         * pattern.
         */
        public static String YESTERDAY = "Yesterday";


        /**
         * Overwrites most patterns and the yesterday label with localized resources. A null
         * Resources keeps every default, and MM_DD_YYYY and slashes_MM_dd_HH_mm are never
         * replaced. Calls made before init see the defaults.
         */
        public static void init(Resources resources) {
            if(resources != null) {
                ss = resources.getString(R.string.time_format_second);
                mm = resources.getString(R.string.time_format_minute);
                HH = resources.getString(R.string.time_format_hour_24);
                hh = resources.getString(R.string.time_format_hour_12);
                dd = resources.getString(R.string.time_format_day);
                MM = resources.getString(R.string.time_format_month);
                yyyy = resources.getString(R.string.time_format_year);
                MM_dd = resources.getString(R.string.time_format_month_day);
                HH_mm = resources.getString(R.string.time_format_hour_24_minute);
                HH_mm_ss = resources.getString(R.string.time_format_hour_24_minute_second);

                yyyy_MM_dd = resources.getString(R.string.time_format_year_month_day);
                yyyy_MM_dd_2 = resources.getString(R.string.time_format_year_month_day_point);
                yyyy_MM_dd_3 = resources.getString(R.string.time_format_year_month_day_cn2);
                MM_dd_HH_mm = resources.getString(R.string.time_format_month_day_hour_minute);
                yyyy_MM_dd_HH_mm_ss = resources.getString(R.string.time_format_year_month_day_24_detail);
                yyyy_MM_dd_HH_mm = resources.getString(R.string.time_format_year_month_day_24_short);
                tMM_dd_hh_mm = resources.getString(R.string.time_format_year_month_day_24_short_cn);
                MM_dd_hh_mm_ss_fff = resources.getString(R.string.time_format_month_day_24_short_slashes);
                MMddHHmm = resources.getString(R.string.time_format_MMddHHmm);
                Mdd = resources.getString(R.string.time_format_Mdd);
                MM_DD_YYYY_HH_MM = resources.getString(R.string.time_format_month_day_year_24_short);
                YESTERDAY = resources.getString(R.string.time_yesterday);
            }
        }
    }

    public static String getTime(String timeStamp, String pattern) {
        if (TextUtils.isEmpty(timeStamp)) {
            return "";
        }
        // Length is checked on the text, so a 10-character stamp such as 1700000000 is scaled to
        // milliseconds, and longer ones are used directly.
        boolean bTenStamp = timeStamp.length() == 10;
        long timeLong = 0l;
        try {
            timeLong = Long.parseLong(timeStamp);
        } catch (NumberFormatException ignore) {
        }
        // Unparseable text leaves timeLong at 0, so it returns empty just like a zero or negative
        // stamp.
        if (timeLong <= 0) {
            return "";
        }
        String timeText = "";
        Date d = new Date(bTenStamp ? timeLong * 1000 : timeLong);
        // A pattern that SimpleDateFormat rejects is swallowed and yields an empty string.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            timeText = sdf.format(d);
        } catch (Exception ignore) {
        }
        return timeText;
    }

    public static String getNowTime(String pattern) {
        // currentTimeMillis has 13 digits, so getTime treats it as milliseconds.
        return getTime(System.currentTimeMillis(), pattern);
    }

    public static String getTime(long timeStamp, String pattern) {
        return getTime(String.valueOf(timeStamp), pattern);
    }

    /**
     * format 00:00
     *
     * @param duration 毫秒
     */
    public static String formatDurationMillis(int duration) {
        // Only whole seconds count and minutes are not capped at 60, so 3,725,000 ms gives 62:05.
        duration /= 1000;
        return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                (duration / 60),
                (duration % 60));
    }

    /**
     * format 0:00
     *
     * @param duration 毫秒
     */
    public static String formatDurationMillisForMood(int duration) {
        // Minutes are not zero-padded here: 65,000 ms gives 1:05.
        duration /= 1000;
        return String.format(Locale.ENGLISH, "%1$d:%2$02d",
                (duration / 60),
                (duration % 60));
    }

    /**
     * format 00:00
     *
     * @param duration 秒
     */
    public static String formatDuration(int duration) {
        // The input is already in seconds: 125 gives 02:05.
        return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                (duration / 60),
                (duration % 60));
    }

    /**
     * format 00:00, 毫秒数据
     *
     * @param duration 毫秒
     */
    public static String formatDuration(long duration) {
        // Minutes come from whole 60,000 ms blocks and seconds from the remainder: 125,400 ms
        // gives 2 and 5, so 02:05.
        return String.format(Locale.ENGLISH, "%1$02d:%2$02d",
                (duration / 60000),
                (duration % 60000) / 1000);
    }
    /**
     * format 00:00, 毫秒数据
     * 有低于1秒的部分，向上取整
     *
     * @param duration 毫秒
     */
    public static String formatDurationCeil(long duration) {
        // A partial second is rounded up: for 61,200 ms the remainder 1,200 gives 1 second, plus 1
        // for the leftover 200 ms, so 01:02.
        long durationSeconds = (duration % 60000) / 1000;
        durationSeconds = durationSeconds + ((duration % 1000) > 0 ? 1 : 0);
        return String.format(Locale.ENGLISH, "%1$02d:%2$02d", (duration / 60000), durationSeconds);
    }

    /**
     * 毫秒数 format 00:00:00
     * 1h+时，显示01:00:00
     * 否则
     * 00:59:59
     *
     * @param diffMillis 毫秒数格式
     */
    public static String formatDurationMillisWithHour(final long diffMillis) {
        int hour = 0,
                minute = 0,
                second = 0;
        // At 1000 ms or less every field stays 0 and the result is 00:00:00.
        if (diffMillis > 1000) {
            // Milliseconds are truncated to whole seconds and hours are not capped at 24:
            // 3,725,500 ms gives total 3725, so hour 1, minute 2, second 5, and 01:02:05.
            int total = (int) (diffMillis / 1000);
            if (total > 0) {
                second = total % 60;
            }
            minute = (total / 60) % 60;
            hour = total / 3600;
        }
        return String.format(Locale.ENGLISH, "%1$02d:%2$02d:%3$02d"
                , hour, minute, second);
    }

    /**
     * 剩余时间（分钟）
     * 服务器时间戳（秒）
     *
     * @param scheduleStartTime 服务器时间戳
     * @param serverTime        毫秒时间戳
     */
    public static int getTimeLeftInMinutes(long scheduleStartTime, long serverTime) {
        // Start times above 1.5 trillion are taken as milliseconds and reduced to seconds.
        // serverTime is not scaled, so the difference below is counted in seconds.
        if (scheduleStartTime > 1500000000000L) {
            scheduleStartTime /= 1000;
        }
        int timeLeftInMinute = 0;
        if (serverTime <= scheduleStartTime) {
            // Partial minutes round up, and a start already past gives 0. Example: a start of
            // 1,700,000,000,000 ms becomes 1,700,000,000 s; with serverTime 1,699,999,910 the 90 s
            // left give ceil(1.5) = 2.
            timeLeftInMinute = (int) Math.ceil((scheduleStartTime - serverTime) / 60d);
        }
        return timeLeftInMinute;
    }

    public static boolean isTodayByServerTime(long milliseconds, long currentServerTimeMilliseconds) {
        // Values below 1.5 trillion are treated as seconds and scaled to milliseconds; the server
        // time must already be in milliseconds.
        if (milliseconds < 1500000000000L) {
            milliseconds *= 1000;
        }

        long diff = Math.abs(currentServerTimeMilliseconds - milliseconds);
        // 当前在一天24小时范围内
        boolean isRangeOk = diff <= 24 * 60 * 60 * 1000;
        if (!isRangeOk) {
            return false;
        }

        boolean isToday = false;
        try {
            // %td prints only the two-digit day of month in the default time zone, so today means
            // within 24 hours of each other and on the same day of month.
            String target = String.format(Locale.getDefault(), "%1$td", milliseconds);
            String current = String.format(Locale.getDefault(), "%1$td", currentServerTimeMilliseconds);
            isToday = TextUtils.equals(target, current);
        } catch (Exception ignore) {
        }
        return isToday;
    }

    /**
     * 是否是同一天内
     */
    public static boolean isSameDay(long timeStamp, long anotherTimeStamp) {
        boolean isToday = false;
        try {
            // First compares only the day of month, then also requires the two millisecond stamps
            // to be at most 24 hours apart. Neither argument is scaled from seconds.
            String target = String.format(Locale.ENGLISH, "%td", timeStamp);
            String current = String.format(Locale.ENGLISH, "%td", anotherTimeStamp);
            isToday = TextUtils.equals(target, current);
            if (isToday) {
                isToday = Math.abs(timeStamp - anotherTimeStamp) <= 24 * 60 * 60 * 1000;
            }
        } catch (Exception ignore) {
        }
        return isToday;
    }

    /**
     * 格式化时间,形式为周三 2019/11/15
     *
     * @param timestamp 单位是秒
     */
    public static String getMeetTime(Resources resources, long timestamp) {
        // A 10-digit seconds value is scaled to milliseconds, and 13-digit values pass through
        // unchanged.
        if (String.valueOf(timestamp).length() == 10) {
            timestamp *= 1000;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        StringBuilder stringBuilder = new StringBuilder();
        // The weekday name and its trailing space are added only when resources are given;
        // otherwise the output starts with the year.
        if(resources != null) {
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    stringBuilder.append(resources.getString(R.string.sunday));
                    break;
                case Calendar.MONDAY:
                    stringBuilder.append(resources.getString(R.string.monday));
                    break;
                case Calendar.TUESDAY:
                    stringBuilder.append(resources.getString(R.string.tuesday));
                    break;
                case Calendar.WEDNESDAY:
                    stringBuilder.append(resources.getString(R.string.wednesday));
                    break;
                case Calendar.THURSDAY:
                    stringBuilder.append(resources.getString(R.string.thursday));
                    break;
                case Calendar.FRIDAY:
                    stringBuilder.append(resources.getString(R.string.friday));
                    break;
                case Calendar.SATURDAY:
                    stringBuilder.append(resources.getString(R.string.saturday));
                    break;
            }
            stringBuilder.append(" ");
        }
        stringBuilder.append(calendar.get(Calendar.YEAR)).append("/");
        // Calendar months are zero-based, hence the +1, and no field is zero-padded, so 15
        // November 2019 prints as 2019/11/15 and 5 March 2019 as 2019/3/5.
        stringBuilder.append(calendar.get(Calendar.MONTH) + 1).append("/");
        stringBuilder.append(calendar.get(Calendar.DAY_OF_MONTH));
        return stringBuilder.toString();
    }


    /**
     * 格式化未来指定时间戳的倒计时
     *
     * @param resources       资源文件
     * @param futureTimeStamp 未来时间戳
     * @param nowMills        当前时间毫秒数
     * @return 返回需要显示的文本
     */
    public static String formatCountDownTimestamp(Resources resources, final long futureTimeStamp, long nowMills) {
        String countdownText = null;

        // Both values are in milliseconds, and a difference of zero or less leaves the result
        // null.
        long diff = futureTimeStamp - nowMills;
        if (diff > 24 * 60 * 60 * 1000) {
            // More than a full day is shown as whole days, truncated, so 2.5 days gives 2. The
            // text comes from the remain_days plural, or is a bare number when resources are null.
            int day = (int) (diff / (24 * 60 * 60 * 1000));
            day = day == 0 ? 1 : day;
            countdownText = resources != null ?
                    resources.getQuantityString(R.plurals.remain_days, day, day)
                    : String.valueOf(day);
        } else if (diff > 0) {
            // For up to 24 hours the text is an hours, minutes and seconds countdown.
            countdownText = formatDurationMillisWithHour(diff);
        }
        return countdownText;
    }

    /**
     * 格式化时间
     */
    public static String formatRemainTime(Resources resources, long milliseconds) {
        if(resources == null) {
            return "";
        }
        // Picks the largest unit reached and truncates: 90,000 ms gives 1 minute, 7,200,000 ms
        // gives 2 hours, and anything under a second still shows 1 second.
        return milliseconds >= 3600 * 1000 ? resources.getString(R.string.time_format_splice_hour, milliseconds / (3600 * 1000)) :
                milliseconds >= 60 * 1000 ? resources.getString(R.string.time_format_splice_minute, (milliseconds / (60 * 1000))) :
                        resources.getString(R.string.time_format_splice_second, (Math.max(1, milliseconds / 1000)));
    }

    /**
     * 格式化时间(秒)
     */
    public static String formatRemainTime(Resources resources, int second) {
        if(resources == null) {
            return "";
        }
        // The same unit choice, measured in seconds: 3,599 gives 59 minutes, and 0 or a negative
        // value shows 1 second.
        return second >= 3600 ? resources.getString(R.string.time_format_splice_hour, (second / 3600)) :
                second >= 60 ? resources.getString(R.string.time_format_splice_minute, (second / 60)) :
                        resources.getString(R.string.time_format_splice_second, (Math.max(1, second)));
    }

    //判断时间戳是否是当天
    public static boolean formatJudgeWhetherDayOrNot(long timestamp, long serverTime) {
        // Only the first timestamp is scaled from 10-digit seconds; serverTime must already be in
        // milliseconds.
        if (String.valueOf(timestamp).length() == 10) {
            timestamp *= 1000;
        }
        // Year, month and day of month are compared together.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String sDay = sdf.format(new Date(timestamp));
        String day_serverTime = sdf.format(new Date(serverTime));

        boolean isToday = false;
        try {
            //转为整型
            int varDay = Integer.parseInt(sDay);
            int server_dayTime = Integer.parseInt(day_serverTime);
            // Both dates are printed as yyyyMMdd in the default time zone, so equal integers mean
            // the same calendar day.
            isToday = varDay == server_dayTime;
        } catch (Exception ignore) {
        }
        return isToday;
    }
}
