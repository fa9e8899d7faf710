/*
 * Builds the Room database that holds download records and the in-app browser's history and
 * bookmarks, with Date columns stored through DateConverter. Callers use getInstance, which
 * creates one shared instance on first use, and reach each table through its DAO accessor. A file
 * still at version 1 runs MIGRATION_1_2 when it opens.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.data.DownloadEntity;

/** The app's one database. Its queries run off the main thread (IO coroutines). */
@Database(entities = {DownloadEntity.class, HistoryItem.class, BookmarkItem.class}, version = 2, exportSchema = false)
@TypeConverters(DateConverter.class)
public abstract class AppDatabase extends RoomDatabase {
    /** Version 2 adds the browser's history and bookmarks. */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // These columns must match HistoryItem and BookmarkItem exactly (a generated id, an
            // int type that is never null, and createdAt as nullable epoch milliseconds), or
            // Room's schema check fails when the migrated file opens. IF NOT EXISTS lets the step
            // run safely when a table is already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS `browser_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `url` TEXT, `favicon` TEXT, `type` INTEGER NOT NULL, `createdAt` INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `browser_bookmarks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `url` TEXT, `favicon` TEXT, `type` INTEGER NOT NULL, `createdAt` INTEGER)");
        }
    };

    // volatile lets the double-checked lock in getInstance hand other threads a fully built
    // instance.
    private static volatile AppDatabase instance;

    public abstract DownloadDao downloadDao();

    public abstract BrowserHistoryDao browserHistoryDao();

    public abstract BrowserBookmarkDao browserBookmarkDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to the calling
                    // activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database")
                            .addMigrations(MIGRATION_1_2)
                            .build();
                }
            }
        }
        return instance;
    }
}
