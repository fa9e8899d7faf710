/*
 * Room type converters that turn a Date into epoch milliseconds and back, with null staying null
 * both ways. For example, a Date whose getTime() is 1000 is stored as 1000.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.data;

import androidx.room.TypeConverter;

import java.util.Date;

/** Stores a Date as its epoch milliseconds. */
public class DateConverter {
    @TypeConverter
    public static Date toDate(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }
}
