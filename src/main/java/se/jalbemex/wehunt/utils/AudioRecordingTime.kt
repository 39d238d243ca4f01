package se.jalbemex.wehunt.utils

import java.util.Date

/**
 * When a recording's status last changed, as the recordings list shows it: the time alone for
 * today, otherwise day, written month and time.
 */
fun Date.toAudioRecordingTime(): String =
    if (DateUtils.isToday(this)) DateUtils.getOnlyTimeDateFormat().format(this)
    else DateUtils.getDayAndWrittenMonthAndTime().format(this)
