/*
 * Room DAO for the browser_bookmarks table. It adds and removes a bookmark, lists all of them, and
 * finds one by URL.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/** The browser's bookmarks; call off the main thread. */
@Dao
public interface BrowserBookmarkDao {
    @Insert
    void insert(BookmarkItem item);

    /**
     * Deletes by primary key, so the item's id must match the stored row.
     */
    @Delete
    void delete(BookmarkItem item);

    /** Newest first. */
    @Query("SELECT * FROM browser_bookmarks ORDER BY createdAt DESC, id DESC")
    List<BookmarkItem> getAll();

    /**
     * Returns null when no row has this url. If several rows match, the query does not fix which
     * one comes back.
     */
    @Query("SELECT * FROM browser_bookmarks WHERE url = :url LIMIT 1")
    BookmarkItem findByUrl(String url);
}
