/*
 * Shows one intro slide whose title and description come from fragment arguments, with an image,
 * GIF or video as its content. Arguments written by newInstance are read back in onCreate under
 * the same keys. onCreateView checks the layout's views and binds them, and onViewCreated then
 * fills them in. For video slides, loadVideoFile downloads the file on a background coroutine into
 * the cache directory, or reuses a file already there. It then hands the file's path to the
 * VideoView on the main thread. The lifecycle methods pause, resume or restart playback using the
 * videoPrepared flag that the prepared listener sets.
 */
package appintro

import app.config.AppConfig
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.FragmentCustomAppIntroBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Request
import app.download.utils.UserAgents
import androidx.viewbinding.ViewBindings
import app.logging.ErrorLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class CustomAppIntroFragment : Fragment() {
    /**
     * Set only by the VideoView prepared listener; onResume reads it to choose between restarting
     * the player and loading the file again.
     */
    @JvmField
    var videoPrepared = false
    /**
     * Holds the running download so that a second call to loadVideoFile while it is still active
     * does nothing.
     */
    private var loadJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    private var title: String? = null
    private var description: String? = null
    private var fileUrl: String? = null
    private var contentType: String = "image"
    /**
     * Null means no resource was given; onCreate reads a stored 0 as null.
     */
    private var drawableResId: Int? = null
    lateinit var binding: FragmentCustomAppIntroBinding
    private var videoUrl: String? = null

    companion object VideoPreviewCompanion {
        /**
         * Keys param1 to param6 must match those read in onCreate; param5 and param6 are only
         * written when non-null, so reading them back gives 0 and null.
         */
        fun newInstance(title: String?, description: String?, fileUrl: String?, contentType: String?, drawableResId: Int?, videoUrl: String?) = CustomAppIntroFragment().apply {
            arguments = Bundle().apply {
                putString("param1", title)
                putString("param2", description)
                putString("param3", fileUrl)
                putString("param4", contentType)
                drawableResId?.let {
                    putInt("param5", it)
                }
                videoUrl?.let {
                    putString("param6", it)
                }
            }
        }
    }

    private fun loadVideoFile() {
        // onViewCreated and onResume can both call this on first display, and this check keeps
        // that from starting two downloads of the same file.
        if (loadJob?.isActive == true) {
            return
        }
        loadJob = scope.launch {
            val context = requireActivity().applicationContext
            // Video slides need a fileUrl; the !! throws inside the coroutine when it is null.
            val fileUrl = fileUrl!!
            val onCached: (String) -> Unit = { cacheFilePath ->
                if (isVisible) {
                    Handler(Looper.getMainLooper()).post {
                        binding.videoView.setVideoPath(cacheFilePath)
                    }
                }
            }
            // The cache file is named after the zero-padded MD5 of the URL
            val md = MessageDigest.getInstance("MD5")
            // BigInteger with sign 1 keeps the 16-byte digest non-negative, but toString(16) drops
            // leading zero digits. A digest that starts with byte 0x0f yields 31 hex characters,
            // and padStart restores it to 32.
            val fileName = BigInteger(1, md.digest(fileUrl.toByteArray())).toString(16).padStart(32, '0') + ".mp4"
            val cacheFile = File(context.cacheDir, fileName)
            if (cacheFile.exists()) {
                onCached(cacheFile.absolutePath)
            } else {
                File.createTempFile(fileName, null, context.cacheDir)
                // Same path as cacheFile, so a finished download is found by the exists() check on
                // a later call.
                val downloadFile = File(context.cacheDir, fileName)
                // Derived from the shared client, so that builder's other settings carry over,
                // with shorter connect and read timeouts.
                val client = AppConfig.httpClient.newBuilder()
                    .connectTimeout(8L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .build()
                val request = Request.Builder()
                    .addHeader("User-Agent", UserAgents.userAgent())
                    .addHeader("cache-control", "no-cache")
                    .url(fileUrl)
                    .build()
                // This is a blocking call, allowed here because the scope runs on Dispatchers.IO.
                // A failed connection is logged, and the video is not shown.
                val response = try {
                    client.newCall(request).execute()
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                    return@launch
                }
                // A response outside the 200 to 299 range writes nothing, and the slide keeps
                // showing only its image.
                if (response.isSuccessful) {
                    try {
                        BufferedInputStream(response.body?.byteStream()).use { input ->
                            FileOutputStream(downloadFile, false).use { output ->
                                val buffer = ByteArray(AppConfig.legacyBufferSize)
                                // Copies in chunks of AppConfig.legacyBufferSize bytes until read
                                // returns -1 at end of stream.
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read == -1) {
                                        break
                                    }
                                    output.write(buffer, 0, read)
                                }
                            }
                        }
                        onCached(downloadFile.absolutePath)
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                        // Removes a partly written file so that the exists() check will not later
                        // treat a truncated video as cached.
                        downloadFile.delete()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("param1")
            description = it.getString("param2")
            fileUrl = it.getString("param3")
            contentType = it.getString("param4", "image")
            // 0 is the getInt default, so a missing param5 becomes null.
            drawableResId = it.getInt("param5", 0).takeIf { it != 0 }
            videoUrl = it.getString("param6")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent. Each required view is then looked up in turn, and missingId
        // tracks the one being checked. If image_view_content is absent, the exception names that
        // ID.
        val root = layoutInflater.inflate(R.layout.fragment_custom_app_intro, null, false)
        var missingId = R.id.container_video_view
        val containerVideoView = ViewBindings.findChildViewById<RelativeLayout>(root, R.id.container_video_view)
        if (containerVideoView != null) {
            val root_ = root as ConstraintLayout
            missingId = R.id.image_view_content
            val imageViewContent = ViewBindings.findChildViewById<AppCompatImageView>(root, R.id.image_view_content)
            if (imageViewContent != null) {
                missingId = R.id.text_view_tutorial_description
                val textViewTutorialDescription = ViewBindings.findChildViewById<AppCompatTextView>(root, R.id.text_view_tutorial_description)
                if (textViewTutorialDescription != null) {
                    missingId = R.id.text_view_tutorial_title
                    val textViewTutorialTitle = ViewBindings.findChildViewById<AppCompatTextView>(root, R.id.text_view_tutorial_title)
                    if (textViewTutorialTitle != null) {
                        missingId = R.id.video_view
                        val videoView = ViewBindings.findChildViewById<VideoView>(root, R.id.video_view)
                        if (videoView != null) {
                            binding = FragmentCustomAppIntroBinding.bind(root_)
                            return root_
                        }
                    }
                }
            }
        }
        val resourceName = root.resources.getResourceName(missingId)
        // Thrown when any required view is missing, so binding is only ever set once all five
        // exist.
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the VideoView's player resources when the fragment is destroyed.
        binding.videoView.suspend()
    }

    override fun onPause() {
        super.onPause()
        if (binding.videoView.isPlaying) {
            binding.videoView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // stopPlayback resets the player first. A prepared video is shown and started again, and
        // an unprepared one starts or joins the download.
        if (contentType == "video") {
            binding.videoView.stopPlayback()
            if (videoPrepared) {
                binding.containerVideoView.visibility = View.VISIBLE
                binding.videoView.resume()
                binding.videoView.start()
            } else {
                loadVideoFile()
            }
        } else if (contentType == "gif") {
            val context = this
            val request = Glide.with(context).asGif().load(fileUrl)
            drawableResId?.let {
                request.error(ContextCompat.getDrawable(requireContext(), it))
            }
            request.into(binding.imageViewContent)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pauses even when onPause already did, because pause on a stopped player has no effect.
        binding.videoView.pause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.customAppIntroFragmentContainer.background = ContextCompat.getDrawable(requireContext(), R.color.colorPrimary)
        binding.textViewTutorialTitle.text = title
        binding.textViewTutorialDescription.text = description
        // The image shows first and the video container stays hidden until the prepared listener
        // makes it visible.
        binding.imageViewContent.visibility = View.VISIBLE
        binding.containerVideoView.visibility = View.INVISIBLE
        if (contentType in arrayOf("image", "gif")) {
            val context = this
            // Loads the URL, or the resource when there is no URL. The resource is set as the
            // error drawable only when a URL was given, since otherwise it is already the image.
            val request = Glide.with(context).asBitmap().load(fileUrl ?: drawableResId)
            if (fileUrl != null) {
                drawableResId?.let {
                    request.error(ContextCompat.getDrawable(requireContext(), it))
                }
            }
            request.into(binding.imageViewContent)
        } else if (contentType == "video") {
            // Fires once the path set through onCached is ready. It records videoPrepared, reveals
            // the container and starts playback.
            binding.videoView.setOnPreparedListener {
                videoPrepared = true
                binding.containerVideoView.visibility = View.VISIBLE
                binding.videoView.start()
            }
            if (videoUrl != null || drawableResId != null) {
                val context = this
                // videoUrl is preferred over the resource for the picture shown in the image view.
                val load = videoUrl ?: drawableResId
                val requestVideo = Glide.with(context).asDrawable().load(load)
                requestVideo.into(binding.imageViewContent)
            }
            loadVideoFile()
        } else if (contentType == "text") {
            // The image view is only filled for text slides that have a non-empty URL or a
            // resource.
            if (!fileUrl.isNullOrEmpty() || drawableResId != null) {
                val context = this
                Glide.with(context).asBitmap().load(fileUrl ?: drawableResId)
                    .into(binding.imageViewContent)
            }
        }
    }
}
