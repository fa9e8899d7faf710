/*
 * Room DAO for browser_history. It records a visit, removes one entry or all of them, lists the
 * entries and finds one by URL.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/** The browser's history; call off the main thread. */
@Dao
public interface BrowserHistoryDao {
    @Insert
    void insert(HistoryItem item);

    /**
     * Deletes by primary key, so the item needs the stored row's id.
     */
    @Delete
    void delete(HistoryItem item);

    /** Newest first. */
    @Query("SELECT * FROM browser_history ORDER BY createdAt DESC, id DESC")
    List<HistoryItem> getAll();

    /**
     * Clears every row. AUTOINCREMENT still keeps its counter, so later ids go on growing.
     */
    @Query("DELETE FROM browser_history")
    void deleteAll();

    /**
     * Returns null when no row has this url.
     */
    @Query("SELECT * FROM browser_history WHERE url = :url LIMIT 1")
    HistoryItem getHistoryByUrl(String url);
}
