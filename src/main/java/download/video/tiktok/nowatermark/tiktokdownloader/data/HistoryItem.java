/*
 * Room entity for one row of browser_history, the table MIGRATION_1_2 creates. Fields map to
 * columns by name, and createdAt is stored as epoch milliseconds through DateConverter.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/** A page the in-app browser visited (not in private mode). */
@Entity(tableName = "browser_history")
public class HistoryItem {
    /**
     * An id of 0 at insert lets Room assign the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String title;
    public String url;
    public String favicon;
    public int type;
    public Date createdAt;

    public HistoryItem(long id, String title, String url, String favicon, int type, Date createdAt) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.favicon = favicon;
        this.type = type;
        this.createdAt = createdAt;
    }
}
