package app.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

import app.download.MediaCategory;

/**
 * One download, from the moment an option is chosen until the file is deleted: where it comes
 * from, where it is stored (a path before Android Q, a MediaStore row from Q on, or the private
 * folder) and how far it got.
 */
@Entity(tableName = "downloads")
public class DownloadEntity {
    @PrimaryKey
    @NonNull
    public String id = UUID.randomUUID().toString();
    /** The media file's URL, and the page it was found on. */
    public String url = "";
    public String pageUrl = "";
    public String referer = "";
    /** Request headers as a JSON object (Referer, Cookie, User-Agent ...). */
    public String headers = "{}";
    public String webId = "";
    /** A streaming URL of the same media, played without downloading. */
    public String videoUrl = "";
    public String title = "";
    /** The caption or description of the post. */
    public String text = "";
    public String fileName = "";
    public String filePath = "";
    /** An absolute folder before Android Q, the MediaStore relative path from Q on. */
    public String saveDir = "";
    public String mimeType = "";
    /** A MediaCategory typeId. */
    public int fileTypeId = MediaCategory.OTHER.getFileType().getTypeId();
    public long mediaId = -1;
    /** 1: a file in the app's own storage, addressed by path. */
    public int storageType = 0;
    /** 1: in the private folder. */
    public int privateFlag = 0;
    /** 1: moved to the private folder, so a new download goes back to the regular folder. */
    public int pendingMove = 0;
    /** A DownloadStatus code. */
    public int status = 0;
    public int progress = 0;
    public long downloadedBytes = 0;
    public long totalBytes = 0;
    public int retryCount = 0;
    public int duration = 0;
    public String resolution = "";
    public String imageUrl = "";
    public String thumbnailPath = "";
    public boolean hasThumbnail = false;
    public String errorMessage = "";
    public long createdAt = System.currentTimeMillis();

    public String title() {
        return title;
    }

    public boolean isVideo() {
        return fileTypeId == MediaCategory.VIDEO.getFileType().getTypeId();
    }

    public boolean isImage() {
        return fileTypeId == MediaCategory.IMAGE.getFileType().getTypeId()
                || fileTypeId == MediaCategory.GIF.getFileType().getTypeId();
    }

    /** The file's name (the other spellings some callers use). */
    public String fileName() {
        return fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /** A new place for the file: the path and the name in it. */
    public void updateFilePath(String path) {
        filePath = path;
        fileName = new java.io.File(path).getName();
    }
}
