package download.video.tiktok.nowatermark.tiktokdownloader.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import app.data.DownloadEntity;

/** The download records: statuses are DownloadStatus codes, privateFlag is 0 or 1. */
@Dao
public interface DownloadDao {
    /** Records in any of the given statuses, oldest first. */
    @Query("SELECT * FROM downloads WHERE status IN (:statuses) ORDER BY createdAt")
    List<DownloadEntity> getByStatuses(int... statuses);

    /** Records in one status, in the private folder (1) or not (0), newest first. */
    @Query("SELECT * FROM downloads WHERE status = :status AND privateFlag = :privateFlag ORDER BY createdAt DESC")
    List<DownloadEntity> getFilesByStatus(int status, int privateFlag);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DownloadEntity entity);

    @Update
    void update(DownloadEntity entity);

    @Delete
    void delete(DownloadEntity entity);
}
