/*
 * Shows one intro page: a title, a description and a media area that holds an image, an animated
 * GIF, a looping video or a picture for a text page, chosen by a content type. newInstance packs
 * the values into the arguments bundle, onCreate reads them back, and onViewCreated binds the text
 * and starts loading the media. A video is fetched on an IO coroutine through CacheFileHelper and
 * handed to the VideoView on the main thread. When the video is prepared, the listener sets
 * isPrepared, hides the image and starts looping playback; onResume later uses that flag to choose
 * between resuming and loading again.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.FragmentCustomAppIntroBinding
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.logging.ErrorLogger
import util.CacheFileHelper

// Argument keys for the fragment bundle
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"
private const val ARG_PARAM4 = "param4"
private const val ARG_PARAM5 = "param5"
private const val ARG_PARAM6 = "param6"

class CustomAppIntroFragment : Fragment() {
    lateinit var binding: FragmentCustomAppIntroBinding
    private var title: String? = null
    private var description: String? = null
    private var fileUrl: String? = null
    /**
     * The code acts on "image", "gif", "video" and "text"; any other value leaves the image view
     * visible with nothing loaded into it.
     */
    private var contentType = "image"
    /**
     * Null means no drawable; onCreate turns a stored or missing 0 into null.
     */
    private var drawableResId: Int? = null
    private var previewImageUrl: String? = null
    /**
     * Set only by the prepared listener; once true, onResume restarts the existing video instead
     * of fetching it again.
     */
    var isPrepared = false

    private val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds the running download so that repeated calls while it is active do not start a second
     * fetch.
     */
    private var jobForIoScope: kotlinx.coroutines.Job? = null

    fun loadVideoFile() {
        if (jobForIoScope?.isActive == true) {
            return
        }
        jobForIoScope = ioScope.launch {
            // The first lambda receives a string that is used both as a file path and as a URI;
            // the second lambda ignores its input.
            CacheFileHelper.pullToCachedFile(
                requireActivity().applicationContext,
                fileUrl!!,
                "mp4",
                {
                    // This check runs on the IO thread; if the fragment is not visible at that
                    // moment, the fetched file is never shown.
                    if (isVisible) {
                        // View calls must run on the main thread, so the VideoView update is
                        // posted to the main looper.
                        Handler(Looper.getMainLooper()).post {
                            val cacheFile = File(it)
                            try {
                                // The URI is set only when the cached file exists on disk;
                                // otherwise the preview image stays in place.
                                if (cacheFile.exists()) {
                                    binding.videoView.setVideoURI(Uri.parse(it))
                                    binding.videoView.requestFocus()
                                }
                            } catch (e: Exception) {
                                ErrorLogger.log(e)
                            }
                        }
                    }
                },
                {}
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString(ARG_PARAM1)
            description = it.getString(ARG_PARAM2)
            fileUrl = it.getString(ARG_PARAM3)
            contentType = it.getString(ARG_PARAM4, "image")
            // getInt returns 0 for a missing key, and 0 is never a valid resource id, so 0 is
            // stored as null.
            drawableResId = it.getInt(ARG_PARAM5, 0).takeIf { it != 0 }
            previewImageUrl = it.getString(ARG_PARAM6)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates with the fragment's own layoutInflater and does not attach to the container.
        binding = FragmentCustomAppIntroBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // binding is lateinit, so this guard avoids an exception when the view was never created.
        if (this::binding.isInitialized) {
            binding.videoView.suspend()
        }
    }

    override fun onPause() {
        super.onPause()
        if (this::binding.isInitialized) {
            if (binding.videoView.isPlaying) {
                binding.videoView.pause()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Playback is stopped first, then either restarted from the prepared state or fetched
        // again; loadVideoFile returns at once if a download is still active.
        if (contentType == "video") {
            binding.videoView.stopPlayback()
            if (isPrepared) {
                binding.containerVideoView.visibility = VISIBLE
                binding.videoView.resume()
                binding.videoView.start()
            } else {
                loadVideoFile()
            }
        } else if (contentType == "gif") {
            // On each resume the static bitmap loaded in onViewCreated is replaced with the
            // animated GIF, and the drawable is used as a placeholder when there is one.
            Glide.with(this).asGif().load(fileUrl).let {
                if (drawableResId != null) {
                    it.placeholder(ContextCompat.getDrawable(requireContext(), drawableResId!!))
                }
                it.into(binding.imageViewContent)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        if (this::binding.isInitialized) {
            binding.videoView.pause()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            customAppIntroFragmentContainer.background =
                ContextCompat.getDrawable(requireContext(), R.color.colorPrimary)
            textViewTutorialTitle.text = title
            textViewTutorialDescription.text = description
            imageViewContent.visibility = VISIBLE
            containerVideoView.visibility = INVISIBLE

            // The URL wins over the drawable. For example, with fileUrl null and a drawable set,
            // the drawable is loaded without a placeholder; the placeholder is added only when
            // both are present.
            if (contentType in arrayOf("image", "gif")) {
                Glide.with(this@CustomAppIntroFragment).asBitmap()
                    .load(fileUrl ?: drawableResId).let {
                        if (fileUrl != null && drawableResId != null) {
                            it.placeholder(
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    drawableResId!!
                                )
                            )
                        }
                        it.into(imageViewContent)
                    }
            } else if (contentType == "video") {
                // The listener is registered before loadVideoFile, so it is in place when
                // setVideoURI later prepares the video.
                binding.videoView.setOnPreparedListener {
                    isPrepared = true
                    activity?.runOnUiThread {
                        binding.imageViewContent.visibility = GONE
                        binding.containerVideoView.visibility = VISIBLE
                    }
                    it.isLooping = true
                    binding.videoView.start()
                }
                // The preview image, or else the drawable, stays on screen until the prepared
                // listener hides it.
                if (previewImageUrl != null || drawableResId != null) {
                    Glide.with(this@CustomAppIntroFragment).load(previewImageUrl ?: drawableResId)
                        .into(imageViewContent)
                }
                loadVideoFile()
            } else if (contentType == "text") {
                // A picture is requested only when a non-empty URL or a drawable exists; otherwise
                // the page shows just the text.
                if (!fileUrl.isNullOrEmpty() || drawableResId != null) {
                    Glide.with(this@CustomAppIntroFragment).asBitmap()
                        .load(fileUrl ?: drawableResId)
                        .into(imageViewContent)
                }
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param contentType Parameter 4.
         * @return A new instance of fragment CustomAppIntroFragment.
         */
        @JvmStatic
        fun newInstance(
            param1: String?,
            param2: String?,
            param3: String?,
            contentType: String,
            param5: Int? = null,
            param6: String? = null
        ) =
            CustomAppIntroFragment().apply {
                // Optional values are stored only when they are non-null, so onCreate reads
                // missing keys back as 0 and null.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putString(ARG_PARAM3, param3)
                    putString(ARG_PARAM4, contentType)
                    if (param5 != null) {
                        putInt(ARG_PARAM5, param5)
                    }
                    if (param6 != null) {
                        putString(ARG_PARAM6, param6)
                    }
                }
            }
    }
}
