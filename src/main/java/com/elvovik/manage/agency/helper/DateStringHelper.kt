/*
 * Turns timestamp strings in the shared "yyyy-MM-dd HH:mm:ss" pattern into display text and day
 * arithmetic. Most methods parse through the single companion SimpleDateFormat, then work on
 * Calendar fields in the device's default time zone. A string that does not match makes parse
 * throw ParseException. convertDateString instead parses with its own minute-precision pattern to
 * build a relative "ago" label from localized string resources.
 */
package com.elvovik.manage.agency.helper

import android.content.Context
import android.text.format.DateUtils

import com.elvovik.manage.agency.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class DateStringHelper {

    companion object {
        private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        /**
         * Returns the localized "today" or "yesterday" label when the date falls on those days,
         * otherwise only the yyyy-MM-dd part of the input.
         */
        fun formatDate(dateString: String, context: Context): String {
            val date = format.parse(dateString)
            val month = date.getMonth()
            val calendar = Calendar.getInstance()
            val calendar_now = Calendar.getInstance()
            calendar.time = date
            calendar_now.time = Date()
            val isYesterday =
                calendar[Calendar.YEAR] == calendar_now[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] + 1 == calendar_now[Calendar.DAY_OF_YEAR]
            if (DateUtils.isToday(date.time))
                return context.resources.getString(R.string.today)
            else if (isYesterday) {
                return context.resources.getString(R.string.yesterday)
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                return sdf.format(date)
            }
        }

        /**
         * True when both timestamps fall on the same calendar day, whatever their times.
         */
        fun compareDates(
            string1: String,
            string2: String
        ): Boolean {
            val date1 = format.parse(string1)
            val date2 = format.parse(string2)

            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            cal1.time = date1
            cal2.time = date2
            val sameDay =
                cal1[Calendar.YEAR] == cal2[Calendar.YEAR] && cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]

            return sameDay
        }

        /**
         * Counts days inclusively from string1 to string2 by day-of-year, so equal days give 1 and
         * consecutive days give 2; each year the range crosses adds its days, so December 30 to
         * January 2 gives 4.
         */
        @Throws(ParseException::class)
        fun calDateRange(
            string1: String,
            string2: String
        ): Int {
            val date1 = format.parse(string1)
            val date2 = format.parse(string2)

            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            cal1.time = date1
            cal2.time = date2
            var range = cal2[Calendar.DAY_OF_YEAR] - cal1[Calendar.DAY_OF_YEAR] + 1
            while (cal1[Calendar.YEAR] < cal2[Calendar.YEAR]) {
                range += cal1.getActualMaximum(Calendar.DAY_OF_YEAR)
                cal1.add(Calendar.YEAR, 1)
            }
            return range
        }

        /**
         * Shifts the timestamp by index days, with negative values moving back, and returns it in
         * the same pattern; Calendar rolls over months and years.
         */
        @Throws(ParseException::class)
        fun getNextDay(
            originalDay: String,
            index: Int
        ): String {
            val date = format.parse(originalDay)
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.add(Calendar.DATE, index)
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return sdf.format(calendar.time)
        }

        /**
         * Returns only the hour and minute, e.g. a time part of 14:05:00 becomes "14:05".
         */
        fun formatTime(dateString: String): String {
            val date = format.parse(dateString)
            val calendar = Calendar.getInstance()
            calendar.time = date
            val sdf = SimpleDateFormat("HH:mm")
            return sdf.format(date)
        }

        /**
         * Orders the two strings lexically first, which matches chronological order for this
         * zero-padded pattern, so the difference below is non-negative.
         */
        fun convertDateString(
            dateString1: String,
            dateString2: String,
            context: Context
        ): String {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
            var date1: Date
            var date2: Date
            if (dateString1.compareTo(dateString2) < 0) {
                date1 = format.parse(dateString1)
                date2 = format.parse(dateString2)
            } else {
                date1 = format.parse(dateString2)
                date2 = format.parse(dateString1)
            }
            val difference = TimeUnit.MILLISECONDS.toSeconds(date2.time - date1.time)
            val diffMinutes = TimeUnit.MILLISECONDS.toMinutes(date2.time - date1.time)
            val diffHours = TimeUnit.MILLISECONDS.toHours(date2.time - date1.time)
            val diffDays = TimeUnit.MILLISECONDS.toDays(date2.time - date1.time)
            // Falls through to the first unit under its limit, truncating: a 45-minute gap gives
            // 45 minutes, 150 minutes gives 2 hours and 30 hours gives 1 day; with
            // minute-precision parsing the seconds branch only sees 0.
            if (difference < 60) {
                return "" + difference + " " + context.resources.getString(R.string.sec_ago)
            } else if (diffMinutes < 60) {
                return "" + diffMinutes + " " + context.resources.getString(R.string.min_ago)
            } else if (diffHours < 24) {
                return "" + diffHours + " " + context.resources.getString(R.string.hr_ago)
            } else {
                return "" + diffDays + " " + context.resources.getString(R.string.day_ago)
            }
        }
    }
}
