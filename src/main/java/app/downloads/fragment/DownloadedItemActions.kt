/*
 * Turns a user's action on one downloaded item into work on that item, going through the owning
 * DownloadedItemsFragment for its activity, strings, layout inflater and lifecycleScope. Longer
 * jobs, such as downloading again, moving to the private folder and unlocking, are handed to
 * coroutine objects launched on the fragment's lifecycleScope. Rename, delete and info go through
 * dialogs whose listeners receive the fragment and the entity. On Android Q and later, a
 * non-private file is reached by its MediaStore id; private files, and every file below Q, are
 * reached by filePath. Several actions log a named analytics event after they act.
 */
package app.downloads.fragment

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.FileProvider
import app.adapter.DownloadListAdapter
import app.analytics.CoroutineBuilders
import app.databinding.BookmarkHistoryBinding
import app.download.MediaCategory
import app.download.utils.DownloadUtils
import app.download.utils.MediaUtils
import com.facebook.appevents.AppEventsCommon as j_2
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.data.DownloadEntity
import app.logging.ErrorLogger
import app.browser.id
import util.DialogRef
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper
import java.io.File
import java.text.DecimalFormat

/**
 * The class keeps no state besides the fragment, and each callback reads what it needs from the
 * DownloadEntity it is given, so one instance can serve every row.
 */
class DownloadedItemActions(val fragment: DownloadedItemsFragment) : DownloadListAdapter.ItemActionListener {

    override fun onItemClick(fileEntity: DownloadEntity) {
        DownloadUtils.instance.openFile(fileEntity, fragment.requireActivity(), "")
    }

    override fun onCopyText(fileEntity: DownloadEntity) {
        val activity = fragment.requireActivity()
        copyText(activity, fileEntity.text)
        Toast.makeText(fragment.activity?.applicationContext, fragment.getString(R.string.copied), Toast.LENGTH_SHORT).show()
        j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadedItemCopyText", null)
    }

    override fun onOpenInTwitter(fileEntity: DownloadEntity) {
        fragment.requireActivity().applicationContext.openPageUrlInBrowser(fileEntity.pageUrl)
        j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openPageUrlInBrowser", null)
    }

    override fun onRedownload(fileEntity: DownloadEntity) {
        try {
            j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickDownloadItemDownloadAgain", null)
            CoroutineBuilders.launch(fragment.lifecycleScope, DownloadAgainCoroutine(fileEntity, fragment))
        } catch (e:java.lang.Exception){
            ErrorLogger.d(e)
        }
    }

    override fun onRename(fileEntity: DownloadEntity, position: Int) {
        val alertBuilder:AlertDialog.Builder
        var targetFile: File? = null
        var targetMediaUri: Uri? = null
        var fileExists = false
        // On Q and later, a non-private file (privateFlag other than 1) is checked through its
        // MediaStore row; otherwise it is checked on disk by filePath. Only one of targetFile and
        // targetMediaUri gets assigned, and the other stays null when it is passed to the
        // listener.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q && fileEntity.privateFlag!=1){
            targetMediaUri = MediaUtils.getMediaUriWithId(fileEntity.fileType, fileEntity.mediaStoreId)
            // The file counts as present when the media query returns a non-null result.
            fileExists = MediaUtils.queryMediaInfo(fragment.requireActivity().applicationContext,targetMediaUri)!=null
        }
        else{
            targetFile = File(fileEntity.filePath)
            fileExists = targetFile.exists()
        }

        // A missing file only shows a toast: no dialog is built and the list stays as it is.
        if(!fileExists){
            Toast.makeText(fragment.requireActivity().applicationContext,
                fragment.getString(R.string.file_not_exists_error),
                Toast.LENGTH_SHORT)
                .show()
        }
        else {
            alertBuilder = AlertDialog.Builder(fragment.activity as AppCompatActivity)
            alertBuilder.setTitle(fragment.getString(R.string.rename))
            val bookmarkHistoryBinding = BookmarkHistoryBinding.inflate(fragment.layoutInflater)

            (bookmarkHistoryBinding.resolutionEditText as AppCompatEditText).visibility = View.GONE // resolution
            val edtTitle: AppCompatEditText = bookmarkHistoryBinding.editText as AppCompatEditText // name
            val url: String = fileEntity.getFileName()

            var ext = ""
            try {
                // If extracting the extension throws or returns null, ext stays empty.
                ext = MediaStoreHelper.getFileExtension(url) ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // For clip.mp4 with ext mp4, the field shows clip. The replace call removes every
            // occurrence of .mp4, not only the last one, so a.mp4.mp4 becomes a. When ext is
            // empty, the pattern is just ".", so every dot is removed.
            edtTitle.setText(fileEntity.getFileName().replace(".$ext", ""))

            alertBuilder.setView(bookmarkHistoryBinding.parentLayout as LinearLayout) // parent

            // One listener object is set on both buttons. It gets the edited field, the extension
            // removed above, the entity, the file or uri wrapped in DialogRef (either may be null)
            // and the adapter position.
            val alertDialogListener =
                RenameFileClickListener(
                    edtTitle,
                    fragment,
                    ext,
                    fileEntity,
                    DialogRef(targetFile),
                    DialogRef(targetMediaUri),
                    position
                )

            alertBuilder.setPositiveButton(fragment.getString(R.string.yes), alertDialogListener)
            alertBuilder.setNegativeButton(fragment.getString(R.string.no), alertDialogListener)

            val alertDialog = alertBuilder.create()
            // The show listener is attached before show() so that it runs when the dialog first
            // appears.
            alertDialog.setOnShowListener(ShowKeyboardListener(edtTitle))
            alertDialog.show()

        }
    }



    override fun onMoveToPrivate(fileEntity: DownloadEntity) {
        CoroutineBuilders.launch(fragment.lifecycleScope,
            MoveToPrivateFolderCoroutine(fragment, fileEntity))
    }

    override fun onDelete(fileEntity: DownloadEntity) {
        // Deletion is left to DeleteConfirmListener and happens only after the user confirms this
        // dialog.
        showYesNoDialog(
            fragment.activity as AppCompatActivity,
            fragment.getString(R.string.are_you_sure),
            fragment.getString(R.string.do_you_want_to_delete),
            DeleteConfirmListener(fragment, fileEntity)
        )
    }

    override fun onUnlockFile(fileEntity: DownloadEntity) {
        CoroutineBuilders.launch(fragment.lifecycleScope, UnlockPrivateFileCoroutine(fragment, fileEntity))
    }

    override fun onShowInfo(fileEntity: DownloadEntity) {
        // The path is shown only when privateFlag is 0. For any other value the text starts empty,
        // so the next section begins with the blank-line separator.
        var str: String = if (fileEntity.privateFlag==0)
            "${fragment.getString(R.string.file_path)} = ${fileEntity.filePath}" else ""

        // Resolution is added only for a video or an image with a non-empty value, and both
        // branches append the same text.
        if (fileEntity.resolution.isNullOrEmpty().not()) {
            if (fileEntity.isVideo()) {
                str = "$str\n\n ${fragment.getString(R.string.resolution)} = ${fileEntity.resolution}"
            } else if (fileEntity.isImage()) {
                str = "$str\n\n ${fragment.getString(R.string.resolution)} = ${fileEntity.resolution}"
            }
        }

        try {
            // Below 1048576 bytes, the size is whole KB by integer division: 512000 bytes gives
            // 500KB and 1000 bytes gives 0KB. From 1048576 bytes up, it is MB with one or two
            // decimals: 1572864 gives 1.5MB and 1048576 gives 1.0MB. If building this line throws,
            // the line is left out and the dialog still shows.
            str = "$str\n\n ${fragment.getString(R.string.file_size)} = ${
                if (fileEntity.fileSize < 1024 * 1024) {
                    try {
                        "${(fileEntity.fileSize / 1024).toInt()}KB"
                    } catch (e: Exception) {
                        ErrorLogger.d(e)
                        DecimalFormat("0.0#").format(fileEntity.fileSize.toDouble() / (1024 * 1024))
                            .toString() + "MB"
                    }
                } else {
                    DecimalFormat("0.0#").format(fileEntity.fileSize.toDouble() / (1024 * 1024))
                        .toString() + "MB"
                }
            }"
        } catch (e: Exception) {
        }
        showSuccessDialog(
            fragment.activity as AppCompatActivity,
            fragment.getString(R.string.info),
            str,
            InfoOkListener(fragment)
        )
        j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("showInfo", null)
    }

    override fun onShare(fileEntity: DownloadEntity) {
        try {
            var uri: Uri? = null
            // Below Q, or for a private file, the uri is a FileProvider content uri for filePath
            // under the authority packageName plus ".provider". Otherwise it is the MediaStore
            // collection for the file type with mediaStoreId appended.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
                uri = FileProvider.getUriForFile(fragment.requireActivity().applicationContext, fragment.requireActivity().packageName + ".provider", File(fileEntity.filePath))
            }
            else{
                if(fileEntity.privateFlag == 1){
                    //private
                    uri = FileProvider.getUriForFile(fragment.requireActivity().applicationContext, fragment.requireActivity().packageName + ".provider", File(fileEntity.filePath))
                }
                else{
                    //public
                    val dwFileType = fileEntity.fileType
                    val rowId = fileEntity.mediaStoreId
                    val collection = MediaUtils.getMediaStoreUri(dwFileType)
                    // When there is no collection for the type, uri stays null and the share
                    // intent is still sent, with a null stream.
                    uri = collection?.let { ContentUris.withAppendedId(it, rowId) }
                }
            }
            val intent = Intent(Intent.ACTION_SEND)
            intent.type  =
                if(fileEntity.isVideo())"video/*"
                else if(fileEntity.isImage())"image/*"
                else if(fileEntity.fileType == MediaCategory.AUDIO.fileType.id)"audio/*"
                else "*/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            val intent2 = Intent.createChooser(intent, fragment.getString(R.string.share))
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant is added for the files shared through FileProvider: private files,
            // and every file below Q.
            if(fileEntity.privateFlag==1 || Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            fragment.startActivity(intent2)
            j_2.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("shareFile", null)
        } catch (e: Exception) {
            // Any failure, including FileProvider.getUriForFile throwing for a path outside its
            // configured roots, is logged. A generic error toast is shown only if the fragment
            // still has an activity.
            ErrorLogger.d(e)
            if (fragment.activity != null)
                Toast.makeText(
                    fragment.activity, fragment
                        .getString(
                            R.string.unknown_error
                        ),
                    Toast.LENGTH_SHORT
                ).show()
        }
    }
}
