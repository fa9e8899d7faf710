/*
 * Resolves a Pinterest pin by posting its link to the bot downloader's form page and scraping
 * download links out of the HTML reply. resolve cleans the UrlItem url and expands pin.it short
 * links, then calls fetchCsrfToken, which GETs the same page for its hidden form token and,
 * through UrlCookieJar, records session cookies into the item's cookie string. The POST must
 * follow that fetch so token and cookies belong to one session. Three page layouts are parsed in
 * order, each adding allowed file types as options, before a thumbnail is picked and metadata is
 * set.
 */
package app.downloader

import app.config.AppConfig
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.MediaUtils
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import app.util2.UrlResolver
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import org.jsoup.Jsoup
import java.util.concurrent.TimeUnit

class PinterestExtractor : Downloader {
    private val botDownloaderSource: SiteInfo = SiteId.BOTDOWNLOADER_PINTEREST.siteInfo()
    private val siteSource: SiteInfo = SiteId.PINTEREST.siteInfo
    /**
     * Every parsing stage below appends to this list, so options keep page order: container first,
     * then preview boxes, then table rows.
     */
    override suspend fun resolve(originalUrlItem: UrlItem, retry: Boolean): DownloadDatas {
        val downloadOptions = ArrayList<DownloadOption>()
       
        val downloadDatas = DownloadDatas(originalUrlItem.url,downloadOptions)
         
        // Runs outside the try, so the query is dropped even when later steps fail; the POST sends
        // this cut url.
        val questionMarkIndex = originalUrlItem.url.indexOf("?")
        originalUrlItem.url = if (questionMarkIndex > -1) {
            originalUrlItem.url.substring(0, questionMarkIndex)
        } else {
            originalUrlItem.url
        }
        
        try{
            // Matches "pin.it" anywhere in the url; expansion must come before the id is derived
            // because a short link carries no pin id.
            if(originalUrlItem.url.contains("pin.it")){
                 originalUrlItem.url = UrlResolver.resolveInviteUrl(originalUrlItem.url)
            }
 
            var videoId:String = originalUrlItem.url.trimEnd('/').replace("https://","").replace("http://","").split("/").last()
            // pin slugs carry the numeric id after the last dash
            if(videoId.contains("-")){
                // E.g. some-title-123456789 gives 123456789; the contains check guarantees a dash,
                // so the default argument is not reached.
                videoId = videoId.substringAfterLast("-", videoId)
            }
            // A derived OkHttp client shares the app client's pool and settings; the 8 s connect
            // and 10 s read timeouts apply only here.
            val builder =  AppConfig.httpClient.newBuilder()
            builder.connectTimeout(8L, TimeUnit.SECONDS)
            builder.readTimeout(10L, TimeUnit.SECONDS)
            val client = builder.build()
 
            val reqBuilder = Request.Builder()
            reqBuilder.header("User-Agent",  UserAgents.randomUserAgent())
            reqBuilder.header("Referer",  botDownloaderSource.baseUrl+"/pinterest-video-downloader")
            reqBuilder.header("cache-control","no-cache")
            // The form is posted back to the same page that fetchCsrfToken reads, with that page
            // as Referer.
            reqBuilder.url(botDownloaderSource.baseUrl+"/pinterest-video-downloader")

            val secret_token = "CSRF_TOKEN_PLACEHOLDER"
            // keeps the fallback token unless a fresh one could be fetched
            var secretToken = secret_token
            try {
                // cookies is the item's cookie string, which UrlCookieJar may have just filled
                // during the token fetch; it is sent again here so the POST matches the session
                // that issued the token.
                val (csrfToken, cookies) = fetchCsrfToken(originalUrlItem)
                // A non-success page fetch returns an empty token, which replaces the fallback;
                // only a thrown exception keeps it.
                secretToken = csrfToken
                if (cookies.isNotEmpty()) {
                    reqBuilder.header("Cookie", cookies)
                }
            }
            catch (e:Exception){
                // A failed token fetch is only logged; the POST still goes out with the fallback
                // token and no Cookie header.
                ErrorLogger.logError(e)
            }

            val requestBody = FormBody.Builder()
            // The field name csrfmiddlewaretoken matches the hidden input that fetchCsrfToken
            // reads.
            requestBody.add("download",originalUrlItem.url)
            requestBody.add("csrfmiddlewaretoken",secretToken)
            reqBuilder.post(requestBody.build())

            val request =  reqBuilder.build()
            // execute blocks the calling thread until the reply arrives or a timeout throws to the
            // outer catch.
            val response = client.newCall(request).execute()
            // On a non-success status the result returns with no options and without the fields
            // set at the end.
            if(!response.isSuccessful){
                response.close()
                return downloadDatas
            }
            // A null body becomes an empty document below, so every layout finds nothing.
            val doc = response.body?.string()
            response.body?.close()  
            // Checked by exact string match against the extension from MediaUtils, so e.g. webm is
            // dropped.
            val extensions = arrayOf("mp4","jpg","jpeg","gif","png")
            val document = Jsoup.parse(doc.orEmpty())
            try{ 
                // Only the first .down_file_container is read; if none exists, container is null
                // and the url falls back to empty.
                val container =  document.select(".down_file_container").first()
                try{ 
                    val titleElement = container?.selectFirst("h3") 
                    // Any h3 text set here is overwritten by pin_<id> once the run reaches the
                    // end.
                    downloadDatas.title = titleElement?.text() ?: downloadDatas.title  
                }
                catch (e:Exception){

                } 
                // An empty url throws at the check below, which the outer catch logs; the other
                // two layouts are still tried.
                val downloadUrl = container?.select("a#main_down_btn")?.attr("href") ?: ""
                // Size is the first span's text; with no span, get(0) throws and this layout adds
                // nothing.
                val fileSize = container?.select("span")?.get(0)?.text() ?: ""
                var fileExt =  MediaUtils.getFileExtension(downloadUrl)   
                if(downloadUrl.isEmpty() ){
                    throw Exception("empty download url")
                }
                // Defaults to IMAGE; only a VIDEO match changes it, and a lookup that throws keeps
                // the default.
                var fileType = MediaCategory.IMAGE.fileType
                try{
                    val detectedType = MediaUtils.getMediaTypeForExtension(fileExt)
                    if(detectedType == MediaCategory.VIDEO.fileType ){
                        fileType = MediaCategory.VIDEO.fileType
                    }
                }
                catch (e:Exception){

                }

                // Only allow-listed extensions become options, e.g. a .mp4 link adds one option
                // and a .webm link adds none.
                if(extensions.contains(fileExt)){
                    downloadOptions.add(
                        DownloadOption(
                        downloadUrl,
                        fileSize,
                        fileType,
                        fileExt,
                        "",0L)
                    )
                }
            }
            catch (e: Exception) {
                ErrorLogger.logError(e)
            }

            // Each .preview_box inside .container can give one option from its first
            // a.download_button, using that link's text as the size.
            val quality1 =  document.select(".container .preview_box")
            try{
                for(element in quality1){
                    // The per-element try logs and skips one broken box while the loop goes on.
                    try{  
                        val downloadElement = element.select("a.download_button").first() 
                        val downloadUrl = downloadElement?.attr("href") ?: ""
                        val fileSize = downloadElement?.text() ?: ""

                        var fileExt =  MediaUtils.getFileExtension(downloadUrl)
                        if(downloadUrl.isEmpty() ){
                            throw Exception("empty download url")
                        }
                        var fileType = MediaCategory.IMAGE.fileType
                        try{
                            val detectedType = MediaUtils.getMediaTypeForExtension(fileExt)
                            if(detectedType == MediaCategory.VIDEO.fileType ){
                                fileType = MediaCategory.VIDEO.fileType
                            }
                        }
                        catch (e:Exception){

                        }

                        if(extensions.contains(fileExt)){
                            downloadOptions.add(
                                DownloadOption(
                                    downloadUrl,
                                    fileSize,
                                    fileType,
                                    fileExt,
                                    "",0L)
                            )
                        }
                    }
                    catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
            }
            catch (e: Exception) {
                ErrorLogger.logError(e)
            }

            // Each table row can give one option from its a.table_down_btn, sized by the row's
            // first cell.
            val quality2 =  document.select(".table-responsive tbody tr")
            try {
                for(element in quality2){
                    try{
                        val downloadElement = element.select("a.table_down_btn").first()
                        val downloadUrl = downloadElement?.attr("href") ?: ""
                        // A row with no td throws here and is skipped by its own catch.
                        val fileSize = element.select("td").get(0).text()
                        var fileExt =  MediaUtils.getFileExtension(downloadUrl)
                        if(downloadUrl.isEmpty() ){
                            throw Exception("empty download url")
                        }
                        var fileType = MediaCategory.IMAGE.fileType
                        try{
                            val detectedType = MediaUtils.getMediaTypeForExtension(fileExt)
                            if(detectedType == MediaCategory.VIDEO.fileType ){
                                fileType = MediaCategory.VIDEO.fileType
                            }
                        }
                        catch (e:Exception){

                        }

                        if(extensions.contains(fileExt)){
                            downloadOptions.add(
                                DownloadOption(
                                    downloadUrl,
                                    fileSize,
                                    fileType,
                                    fileExt,
                                    "",0L)
                            )
                        }
                    }
                    catch (e: Exception) {
                        ErrorLogger.logException(e)
                    }
                }
            }
            catch (e: Exception) {
                ErrorLogger.logError(e)
            }

            try{
                // Thumbnail choice: [mp4, jpg] sets the jpg as both the video option's imageUrl
                // and the result's; [jpg, ...] uses the first image; [mp4] alone, [mp4, mp4] or an
                // empty list leaves imageUrl unchanged.
                if(downloadOptions.size > 1 && downloadOptions[0].fileType == MediaCategory.VIDEO.fileType && downloadOptions[1].fileType == MediaCategory.IMAGE.fileType ){
                    downloadOptions[0].imageUrl = downloadOptions[1].downloadUrl
                    downloadDatas.imageUrl = downloadOptions[1].downloadUrl
                }else if(downloadOptions.size > 0 && downloadOptions[0].fileType == MediaCategory.IMAGE.fileType){
                    downloadDatas.imageUrl = downloadOptions[0].downloadUrl
                }
            }
            catch (e: Exception) {
                ErrorLogger.logError(e)
            }

            
            // Reached only after the POST succeeded, whatever number of options parsing found.
            downloadDatas.webId = videoId
            // The title always ends up pin_<id>, e.g. pin_123456789.
            downloadDatas.title = "pin_"+videoId
            downloadDatas.duration = 0
            // Duration is not read from the page, so both fields are fixed at zero.
            downloadDatas.durationStr = MediaUtils.formatDuration(0)
            downloadDatas.downloadOptions = downloadOptions
            downloadDatas.isSuccess = true
        }
        catch (e: Exception){
            // Catches failures from short-link expansion, client setup and the POST itself; the
            // partly filled result is still returned.
            ErrorLogger.logException(e)
        }
        return downloadDatas
    }
    
    /**
     * GETs the downloader page and returns the value of its hidden csrfmiddlewaretoken input with
     * the item's cookie string. A non-success status gives ("", ""), a missing input gives an
     * empty token, and network exceptions reach the caller.
     */
    fun fetchCsrfToken(originalUrlItem: UrlItem): Pair<String, String> {
        val builder = AppConfig.httpClient.newBuilder()
        builder.connectTimeout(8, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        // A fresh UrlCookieJar is installed only when the item has no cookie, so cookies set by
        // this reply are appended to the item; otherwise the stored cookie is sent as a header
        // instead.
        if (originalUrlItem.cookie.isEmpty()) {
            builder.cookieJar(UrlCookieJar(HashMap(), originalUrlItem))
        }
        
        val client = builder.build()
        val reqBuilder = Request.Builder()
        reqBuilder.header("User-Agent", UserAgents.randomUserAgent())
        reqBuilder.header("Referer", "${botDownloaderSource.baseUrl}/pinterest-video-downloader")
        reqBuilder.header("cache-control", "no-cache")
        reqBuilder.url("${botDownloaderSource.baseUrl}/pinterest-video-downloader")
        if (originalUrlItem.cookie.isNotEmpty()) {
            reqBuilder.header("Cookie", originalUrlItem.cookie)
        }
        
        val request = reqBuilder.build()
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return Pair("","")
        }
        
        val responseBody = response.body?.string()
        response.body?.close()
        
        val document = Jsoup.parse(responseBody.orEmpty())
        val inputElement = document.select("input[name=\"csrfmiddlewaretoken\"]").first()
        val token = inputElement?.attr("value") ?: ""
        
        // The cookie is read after the call, so it includes anything the jar appended, e.g.
        // a=1;b=2;.
        return Pair(token,originalUrlItem.cookie)
    }

    // stores received cookies per host and appends them to the url item's cookie string
    class UrlCookieJar(private val cookies: HashMap<String, List<Cookie>>, private val originalUrlItem: UrlItem) : CookieJar {
        /**
         * Returns only cookies stored for the exact host, so the list is empty for any other host
         * or before any response.
         */
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            return cookies[url.host] ?: ArrayList()
        }

        /**
         * The host's list is replaced, not merged, while every cookie is appended to the item's
         * string; e.g. cookies a=1 and b=2 append a=1;b=2;, and a later response appends again.
         */
        override fun saveFromResponse(url: HttpUrl, cookiesList: List<Cookie>) {
            cookies[url.host] = cookiesList
            for(cookie in cookiesList){
                originalUrlItem.cookie += cookie.name+"="+cookie.value+";"
            }
        }
    }

    /**
     * Both requests in this class go to this bot downloader entry's baseUrl.
     */
    override val source: SiteInfo get() {
        return botDownloaderSource
    }

    override val backupSource: SiteInfo get() {
        return siteSource
    }
}
