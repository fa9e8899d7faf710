package app.downloads.fragment

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.data.DownloadEntity
import app.databinding.PlayerLayoutBinding
import app.download.ui.DownloadOptionsSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.Collections

/**
 * What the download tab of the other generation offers to its helpers in this folder
 * (DownloadClickListener, RefreshRunnable, DownloadItemActions): its binding, the typed URL, the
 * queue shown, its adapter and option sheet, and the extract/resume/cancel steps. The tab in the
 * build is ui/fragments/DownloadFragment; a screen of this generation extends this class.
 */
abstract class DownloadFragment : Fragment() {
    /** Set when the view is created (null for Java callers before that). */
    lateinit var binding: PlayerLayoutBinding

    @JvmField
    var currentUrl: String = ""

    @JvmField
    val items: MutableList<DownloadEntity> = Collections.synchronizedList(ArrayList())

    @JvmField
    var downloadAdapter: RecyclerView.Adapter<*>? = null

    @JvmField
    var downloadPresenter: DownloadOptionsSheet? = null

    val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /** Extracts the download options of currentUrl (showSheet: open the option sheet). */
    abstract fun extractDownloadUrls(showSheet: Boolean)

    abstract suspend fun resumeDownload(fileEntity: DownloadEntity)

    abstract suspend fun cancelDownload(fileEntity: DownloadEntity)
}
