/*
 * Shows one of several third-party download websites in a WebView, fills in the link passed to
 * newInstance, and turns any media the page offers into a download option in a bottom sheet. The
 * start page and the script that runs on it both depend on alternativeWebSiteCode. Each history
 * update schedules that script, which fills the site's form, submits it and hides parts of the
 * page. Downloads arrive either through the WebView download listener or through navigations to
 * media URLs, and both go through startDownloadFromCatched, which builds a DownloadDatas and hands
 * it to the sheet. In the background, a host list is loaded from the cache or the network, and
 * shouldInterceptRequest uses it to answer listed hosts with an empty body.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.FragmentWebBrowserAlternativeWebsiteBinding
import app.config.AppConfig as AdSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import app.config.AppConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import app.download.DownloadDatas
import app.download.DownloadOption as DownloadItem
import app.download.MediaCategory as MediaKind
import app.listener.DownloadListener as BottomSheetCallback
import app.download.ui.DownloadOptionsSheet as DownloadUrlsBottomSheet
import app.download.utils.MediaUtils
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import com.facebook.appevents.AppEventsCommon

class WebBrowserAlternativeWebsiteFragment : Fragment() {

    /**
     * Background scope for the host-list load; it is started in onCreate and nothing in this class
     * cancels it.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)

    /**
     * Set only from the "url" argument, so a fragment made through newInstance has it; without
     * arguments it stays uninitialized and the page scripts would throw on reading it.
     */
    private lateinit var urlForExract: String
    private var extractDownloadUrlsBottomSheet : DownloadUrlsBottomSheet? = null


    /**
     * A single instance reused for every download: each download overwrites its title and clears
     * its options before adding the new one.
     */
    var downloadDatas: DownloadDatas = DownloadDatas("", ArrayList())

    /**
     * Cookie string for the last visited URL, refreshed on each history update and sent with the
     * next download option under the "Cookie" key.
     */
    private var currentCookie = ""

    /**
     * Concatenation of the kept host-list lines, each still carrying its ":::::" prefix; while it
     * is null or empty, no request is blocked.
     */
    var adBlockListString: String? = null

    /**
     * Replaced on every history update, so only the script for the latest navigation is pending.
     */
    var handlerForRunJsOnPageLoad = Handler(Looper.getMainLooper())

    /**
     * Read once when the fragment is constructed; the start URL and the injected script are both
     * chosen from it.
     */
    val alternativeWebSiteCode = AdSettings.getAlternativeWebSiteCode()

    companion object {
        @JvmStatic
        fun newInstance(url: String): WebBrowserAlternativeWebsiteFragment {
            val fragment = WebBrowserAlternativeWebsiteFragment()
            val args = Bundle()
            args.putString("url", url)
            fragment.arguments = args

            return fragment
        }
    }

    private lateinit var binding: FragmentWebBrowserAlternativeWebsiteBinding


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentWebBrowserAlternativeWebsiteBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        adBlockListString = ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // A missing "url" key yields an empty string rather than null.
            urlForExract = it.getString("url", "")
        }

        // The sheet has to exist before the WebView starts loading, because a download can reach
        // startDownloadFromCatched as soon as the page loads.
        initBottomSheet()
        initWebView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on the IO dispatcher because loadAdServer makes a blocking network call and does
        // file I/O.
        ioScope.launch {
            loadAdServer()
        }
    }

    private suspend fun loadAdServer(){
        try {
            // A cached copy from an earlier run is reused, so the network is contacted only when
            // the file is absent.
            val ioFile = File(requireActivity().cacheDir, "ad_servers.txt")
            if(ioFile!=null && ioFile.exists()){
                loadAdServersFromCacheFile(ioFile)
            }else{
                File.createTempFile("ad_servers.txt", null, requireActivity().applicationContext.cacheDir)
                val file = File(requireActivity().cacheDir, "ad_servers.txt")

                // Derives a client from the shared one with an 8 s connect timeout and a 10 s read
                // timeout; a timeout throws and is caught by the outer handler.
                val okHttpClient: OkHttpClient = AppConfig.httpClient.newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()

                val _response = okHttpClient.newCall(
                    Request.Builder()
                        .addHeader("User-Agent", UserAgents.userAgent())
                        .addHeader("cache-control", "no-cache")
                        .url("https://raw.githubusercontent.com/Openadblockserverlist/adblockserverlist/master/adblockserverlist.txt")
                        .build()
                ).execute()
                // On a non-2xx status nothing is written or parsed, so adBlockListString stays
                // null and isBlockedWebsite lets every request through.
                if (!_response.isSuccessful) {
                    return
                }

                try {
                    BufferedInputStream(_response.body?.byteStream()).use { input ->
                        FileOutputStream(file, false).use { output ->
                            val buf = ByteArray(AdSettings.legacyBufferSize)
                            var read = 0
                            // Copies the body in buffer-sized chunks, writing only the bytes
                            // actually read in each pass until the stream returns -1.
                            while (input.read(buf).also { read = it } != -1) {
                                output.write(buf, 0, read)
                            }
                        }
                    }

                    // Parses the freshly written file in the same way as a cache hit.
                    loadAdServersFromCacheFile(file)
                }catch (e:Exception){
                    ErrorLogger.log(e)
                }
            }
        }catch (e:Exception){
            ErrorLogger.log(e)
        }
    }

    /**
     * Reads the file line by line and keeps only lines that start with ":::::", appending them
     * with no separator between them. This lets isBlockedWebsite match a host by searching for
     * ":::::" followed by the host.
     */
    private fun loadAdServersFromCacheFile(file: File){
        val stringBuilder = StringBuilder()
        try {
            val iss = FileInputStream(file)
            BufferedReader(InputStreamReader(iss)).use { bufferedReader ->


                var line: String? = null
                while (bufferedReader.readLine().also { line = it } != null) {

                    if(line!=null && line!!.startsWith(":::::")){
                        stringBuilder.append(line)
                    }
                }
            }

            // Assigned from the IO thread, while it is read from WebView request threads.
            adBlockListString = stringBuilder.toString()
        }catch (e:Exception){
            ErrorLogger.log(e)
        }
    }

    fun initBottomSheet(){
        val activity = requireActivity()
        // When a download option is chosen, the event is logged and the hosting activity is
        // closed; dismissing the sheet does nothing.
        val bottomSheetCallback = object : BottomSheetCallback() {
            override fun onDownloadOptionClicked() {
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickDownloadOptionFromAltrWebsite", null)

                this@WebBrowserAlternativeWebsiteFragment.activity?.finish()
            }


            override fun onSheetDismissed() {

            }
        }
        // Passes both the activity and this fragment to the sheet, and the callback reports back
        // to it.
        extractDownloadUrlsBottomSheet = DownloadUrlsBottomSheet(activity, this, bottomSheetCallback)
    }



    fun initWebView(){

        binding.webViewBrowser.settings.loadsImagesAutomatically = true
        binding.webViewBrowser.settings.builtInZoomControls = true
        binding.webViewBrowser.settings.displayZoomControls = false
        // JavaScript must be on for the evaluateJavascript calls that fill and submit each site's
        // form.
        binding.webViewBrowser.settings.javaScriptEnabled = true
        binding.webViewBrowser.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.webViewBrowser.settings.domStorageEnabled = true
        binding.webViewBrowser.settings.databaseEnabled=true
        binding.webViewBrowser.settings.savePassword= true
        binding.webViewBrowser.settings.useWideViewPort=false


        // Downloads that the page starts hand over their content disposition, which
        // startDownloadFromCatched uses to recover a filename.
        binding.webViewBrowser.setDownloadListener{
                url: String,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long ->

            startDownloadFromCatched(url, mimetype, contentDisposition, contentLength)
        }


        // Page JavaScript can call Android.consoleLog(text) to write to ErrorLogger.
        binding.webViewBrowser.addJavascriptInterface(AndroidJsBridge(requireActivity().applicationContext), "Android")

        binding.webViewBrowser.webViewClient = object : WebViewClient() {

            // Runs on every navigation, including in-page history changes, so the cookie refresh
            // and the script injection follow each page change.
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)

                url?.let {
                    updateCurrentCookie(it)
                }

                // Cancelling the pending callbacks first means that several history updates within
                // 500 ms lead to a single script run, about 500 ms after the last update.
                handlerForRunJsOnPageLoad.removeCallbacksAndMessages(null)
                handlerForRunJsOnPageLoad = Handler(Looper.getMainLooper())
                handlerForRunJsOnPageLoad.postDelayed(
                    {
                        // Every code except "twsaver", "tikmate" and "ssstwitter" runs the
                        // botdownloader script, as its start page is botdownloader's.
                        when (alternativeWebSiteCode) {
                            "twsaver" -> {
                                webViewJsTwsaver()
                            }

                            "tikmate" -> {
                                webViewJsTikmate()
                            }

                            "ssstwitter" -> {
                                webViewJsSsstwitter()
                            }

                            else -> {
                                webViewJsBotdownloader()
                            }
                        }
                    }, 500)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)


            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // WebView calls this off the main thread. A request whose host is in the list gets an
            // empty text/plain UTF-8 body, so the resource never reaches the network; every other
            // request goes through super.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {

                request?.let {
                    if(isBlockedWebsite(it.url)){
                        val EMPTY = ""
                        val `is`: InputStream = ByteArrayInputStream(
                            EMPTY.toByteArray(
                                Charsets.UTF_8
                            )
                        )
                        return WebResourceResponse("text/plain", "UTF-8", `is`)
                    }
                }

                return super.shouldInterceptRequest(view, request)
            }



            // The media type is judged from the URL's file extension through MediaUtils. Video,
            // image and audio links open the download sheet and return true, which stops the
            // WebView from navigating. Any other URL is left to the default handling.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val downloadUrl = request.url.toString()
                val fileExt = MediaUtils.getFileExtension(request.url.toString())
                val mediaType = MediaUtils.getMediaTypeForExtension(fileExt)

                if(mediaType.isVideo){
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
                    startDownloadFromCatched(downloadUrl, mimeType, null, 0L)
                    return true
                }else if (mediaType.typeId == MediaKind.IMAGE.fileType.typeId){
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
                    startDownloadFromCatched(downloadUrl, mimeType, null, 0L)
                    return true
                }else if (mediaType.isAudio){
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
                    startDownloadFromCatched(downloadUrl, mimeType, null, 0L)
                    return true
                }


                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        binding.webViewBrowser.webChromeClient = JsBeforeUnloadChromeClient()

        // Unknown codes fall to botdownloader here, just as in the script choice in
        // doUpdateVisitedHistory, so the page and its script always match.
        val url = when(alternativeWebSiteCode){
            "tikmate" -> {
                "https://tikmate.app/"
            }

            "twsaver" -> {
                "https://twsaver.com/"
            }

            "ssstwitter" -> {
                "https://ssstwitter.com/"
            }

            else -> {
                "https://botdownloader.com/"
            }
        }

        binding.webViewBrowser.loadUrl(url)
    }

    /**
     * Blocks a host only when ":::::" followed by that host appears anywhere in the concatenated
     * list. A URL without a host is checked with "null" after the prefix.
     */
    fun isBlockedWebsite(uriUrl: Uri): Boolean{
        return if(adBlockListString == null || adBlockListString!!.isEmpty()){
            false
        }else{
            adBlockListString!!.contains(":::::"+uriUrl.host)
        }
    }


    /**
     * Turns a caught URL into a single download option and shows it in the sheet 500 ms later,
     * using the main looper.
     */
    fun startDownloadFromCatched(downloadUrl: String, mimeType: String?, contentDisposition: String? = null, contentLength: Long?){
        var url = downloadUrl
        if(url.contains("twsaver.com/d.php")){
            val tempUrl = url.replace("https://twsaver.com/d.php?url=", "")
            url = URLDecoder.decode(tempUrl.substringBefore("%"), "UTF-8")
        }else if(url.contains("ssscdn.io")){
            val tempUrl = url.replace("https://ssscdn.io/ssstwitter/", "")
            url = URLDecoder.decode(tempUrl.substringBefore("/"), "UTF-8")
        }

        // Takes the text between the first =" and the next quote: for example, attachment;
        // filename="clip.mp4" gives "clip.mp4".
        var detectedFilename = if(contentDisposition!=null){ contentDisposition.substringAfter("=\"").substringBefore("\"") }else{ "" }

        var fileExt = if(detectedFilename.isNotEmpty()){ MediaUtils.getFileExtension(detectedFilename) }else{ "" }

        //if detected filename cant reveal file extention then use file extention from url
        //if URL also doesnt reveal the file extention then the download is skipped
        if(fileExt.isEmpty()){
            fileExt = MediaUtils.getFileExtension(url)
        }

        if(detectedFilename.isEmpty()){
            // Without a filename, the current time in milliseconds is used as the name, giving a
            // name such as "<millis>.mp4".
            val tmpName = System.currentTimeMillis().toString()
            detectedFilename = tmpName+"."+fileExt
        }

        // Replaces characters that filesystems reject, so "a:b?.mp4" becomes "a_b_.mp4".
        detectedFilename = detectedFilename.replace("[\\\\/:*?\"<>|]".toRegex(), "_")

        val mediaType = if(fileExt.isNotEmpty()){ MediaUtils.getMediaTypeForExtension(fileExt) }else{ MediaKind.OTHER.fileType }

        // A mimetype supplied by the caller wins; otherwise one is looked up from the extension,
        // and the result is used only in the log line below.
        val downloadType = if(mimeType.isNullOrEmpty()){
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
        }else{
            mimeType
        }

        // Checked after the name and type are built, so a URL and a filename that both lack an
        // extension end here with only an analytics event.
        if(fileExt.isEmpty()){
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("browserDownloadListenerEmptyFileEx", null)

            return
        }

        ErrorLogger.log("setDownloadListener >> " + url + " , " + fileExt + " , " + downloadType)

        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("browserDownloadListenerFoundFile", null)

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            downloadDatas.title = detectedFilename
            downloadDatas.downloadOptions.clear()

            // Because the list was just cleared, the label is always the extension followed by " -
            // 1", for example "mp4 - 1".
            downloadDatas.downloadOptions.add(DownloadItem(
                url,
                fileExt+" - " +(downloadDatas.downloadOptions.size+1),
                mediaType,
                fileExt,
                null,
                0,
                "",
                JSONObject().apply {
                    this.put("Cookie", currentCookie)
                },
                ""
            ))


            extractDownloadUrlsBottomSheet?.showLoadingSheet()


            // Right after the single add, the size is 1, so this is true.
            downloadDatas.isSuccess = downloadDatas?.downloadOptions?.size?.let{ it > 0 } ?: run{ false }

            downloadDatas.pageUrl = urlForExract

            extractDownloadUrlsBottomSheet?.showInfo(downloadDatas)
        }, 500)
    }

    /**
     * Inner class, so each instance holds a reference to the fragment as well as the given
     * context.
     */
    inner class AndroidJsBridge(val context: Context) {
        @JavascriptInterface
        fun consoleLog(str: String) {
            ErrorLogger.log("consoleLog >> " + str)
        }
    }


    /**
     * Reads the cookies stored for the URL; if there are none or the lookup throws, an empty
     * string is kept so the download header still gets a value.
     */
    fun updateCurrentCookie(url: String) {
        try {
            currentCookie = CookieManager.getInstance()?.getCookie(url) ?: ""
        }catch (e:Exception){
            ErrorLogger.log(e)
            currentCookie = ""
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private fun escapeJsString(value: String): String {
        // Backslashes are escaped first so the escapes added afterwards are not doubled: for
        // example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
    }

    /**
     * The link is submitted only while no result box, bug-report element or download header is
     * present, so later history updates on the result page do not submit it again. Each hide step
     * has its own try, so a missing element skips only that step.
     */
    fun webViewJsBotdownloader(){
        binding.webViewBrowser.evaluateJavascript(
            """(function(){                                         
                        try{ 
                            var inputElem = document.getElementById('download_input');                       
                            inputElem.value = '${escapeJsString(urlForExract)}';
    
                            if(document.getElementById('download_box')==null
                                && document.getElementsByClassName('report_bug').length<1
                                && document.getElementsByClassName('down_header').length<1
                            ){
                                document.getElementById('download_button').click();
                            }
                        } catch(e){};
                        
                        try{ document.getElementById('_navbar').setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('share_container')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('post_share')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('rating-stars')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('rating_meta')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('bg_main')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('bg_main')[1].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('sticky-ad-active')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('sticky-ad')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('tool_main_container')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByTagName('section')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        // try{ document.getElementsByTagName('section')[3].setAttribute("style", "display:none !important;"); } catch(e){};
                        // try{ document.getElementsByTagName('section')[5].setAttribute("style", "display:none !important;"); } catch(e){};
                        // try{ document.getElementsByTagName('section')[6].setAttribute("style", "display:none !important;"); } catch(e){};
                        
                })();""".trimMargin()
        ) { s ->
        }
    }

    /**
     * Fills the first "url" field and clicks the first submit button, then hides the first fade-in
     * element. The form step and the hide step are each wrapped in their own try.
     */
    fun webViewJsTikmate(){
        binding.webViewBrowser.evaluateJavascript(
            """(function(){                                         
                        try{                                                 
                            var inputElem = document.getElementsByName('url')[0];                       
                            inputElem.value = '${escapeJsString(urlForExract)}';
    
                            document.querySelectorAll('button[type="submit"]')[0].click();
                        } catch(e){};
                        
                        try{ document.getElementsByClassName('fade-in')[0].setAttribute("style", "display:none !important;"); } catch(e){};                                                                    
                })();""".trimMargin()
        ) { s ->

        }
    }

    /**
     * Fills the url input and clicks the download button, then collapses or hides a fixed set of
     * page sections by class name and index; each step is wrapped in its own try.
     */
    fun webViewJsTwsaver(){
        binding.webViewBrowser.evaluateJavascript(
            """(function(){                                         
                        try{ 
                            var inputElem = document.getElementById('url');                       
                            inputElem.value = '${escapeJsString(urlForExract)}';
    
                            document.getElementsByClassName('button is-download')[0].click();
                        } catch(e){};
                        
                        try{ document.getElementsByClassName('navbar')[0].setAttribute("style", "visibility: collapse !important;"); } catch(e){};
                        try{ document.getElementsByClassName('why-heading')[0].setAttribute("style", "visibility: collapse !important;"); } catch(e){};
                        try{ document.getElementsByClassName('why-section')[0].setAttribute("style", "visibility: collapse !important;"); } catch(e){};
                        try{ document.getElementsByClassName('container content-box')[0].setAttribute("style", "visibility: collapse !important;"); } catch(e){};
                        try{ document.getElementsByClassName('container content-box')[1].setAttribute("style", "visibility: collapse !important;"); } catch(e){};
                        try{ document.getElementsByClassName('footer')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('p-info')[0].setAttribute("style", "display:none !important;"); } catch(e){};
                        try{ document.getElementsByClassName('container')[6].setAttribute("style", "visibility: collapse !important;"); } catch(e){};
                        try{ document.getElementsByClassName('container')[7].setAttribute("style", "visibility: collapse !important;"); } catch(e){};
                        
                        
                })();""".trimMargin()
        ) { s ->

        }
    }

    /**
     * Unlike the other scripts, no step is wrapped in try, so the first missing element throws and
     * ends the script before the remaining hides run. The 4th and 5th hide-after-request elements,
     * at indexes 3 and 4, are hidden.
     */
    fun webViewJsSsstwitter(){
        binding.webViewBrowser.evaluateJavascript(
            """(function(){                                         
                        var inputElem = document.getElementById('main_page_text');                       
                        inputElem.value = '${escapeJsString(urlForExract)}';
                        
                        document.getElementById('submit').click();
                        
                        document.getElementById('footer').style.display = 'none';
                        
                        var hideElems = document.getElementsByClassName('hide-after-request');
                        hideElems[3].style.display = 'none';
                        hideElems[4].style.display = 'none';

                        for (const _elem of hideElems) {

                        }
                        
                })();""".trimMargin()
        ) { s ->

        }
    }
}
