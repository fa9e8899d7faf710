/*
 * Resolves a media page link into downloadable options by sending it through a third-party
 * download site's form. fetchCsrfToken runs first: it GETs the site's page, reads the hidden
 * csrfmiddlewaretoken input and collects the session cookies. scrapeUrls then POSTs the link with
 * that token and cookie. It parses the returned HTML in three layouts: a single-file container, a
 * preview grid and a table of rows. Each found link becomes a DownloadOption, and the first image
 * found is chosen as the thumbnail.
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
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.util.concurrent.TimeUnit

class MediaScraper {
  companion object {
    val instance: MediaScraper? = null
    val defaultSource = SiteId.BOTDOWNLOADER.siteInfo
    
    /**
     * Always returns a DownloadDatas, even on failure. isSuccess is set only when the POST
     * succeeds and parsing reaches the end. A non-2xx reply or an exception escaping the outer try
     * returns data with no options.
     */
    fun scrapeUrls(urlItem: UrlItem, source: SiteInfo): DownloadDatas {
      val downloadOptions: ArrayList<DownloadOption> = ArrayList()
      val data = DownloadDatas(urlItem.url, downloadOptions)
      var videoUrl = urlItem.url
      val pos = videoUrl.indexOf("?")
      if (pos > -1) {
        videoUrl = videoUrl.substring(0, pos)
      }
      urlItem.url = videoUrl
      try {
        // Likee and MX TakaTak links are posted to their own endpoints. Every other source uses
        // the default BOTDOWNLOADER base URL.
        var siteUrl = defaultSource.baseUrl
        
        // Add Likee special case
        if (source == SiteId.LIKEE.siteInfo) {
          siteUrl = SiteId.BOTDOWNLOADER_LIKEE.siteInfo.baseUrl
        } // Add MX TakaTak special case
        else if (source == SiteId.MXTAKATAK.siteInfo) {
          siteUrl = SiteId.BOTDOWNLOADER_MXTAKATAK.siteInfo.baseUrl
        }
        // A derived client keeps the shared AppConfig settings and sets its own connect and read
        // timeouts without changing the shared client.
        val httpClientBuilder: OkHttpClient.Builder = AppConfig.httpClient.newBuilder()
        httpClientBuilder.connectTimeout(8, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(10, TimeUnit.SECONDS)
        val httpClient = httpClientBuilder.build()
        val reqBuilder: Request.Builder = Request.Builder()
        reqBuilder.header("User-Agent", UserAgents.userAgent())
        reqBuilder.header("Referer", "$siteUrl/")
        reqBuilder.header("cache-control", "no-cache")
        reqBuilder.url(siteUrl)
        // This fallback is kept only if fetchCsrfToken throws. A non-2xx pre-request returns an
        // empty token, which then replaces it.
        var csrfToken: String = "oGQSaliq8nGFPikK7DGUMZWLJMl0LsQkYKA0pdQ89jcSYSmVJ4pc1JAAJHeuTNr7"
        try {
          // This must run before the POST. The token is tied to the session cookies returned in
          // token.second, so both are sent together.
          val token = fetchCsrfToken(urlItem, siteUrl)
          csrfToken = token.first
          try {
            if (!token.second.isEmpty()) {
              reqBuilder.header("Cookie", token.second)
            }
          } catch (e: Exception) {
            ErrorLogger.logError(e)
          }
        } catch (e: Exception) {
          ErrorLogger.logError(e)
        }
        
        // The form carries the cleaned link and the token. Likee and MX TakaTak also send
        // is_watermark=True.
        val formBody = FormBody.Builder()
        formBody.add("download", urlItem.url)
        formBody.add("csrfmiddlewaretoken", csrfToken)
        if (source == SiteId.LIKEE.siteInfo) {
          formBody.add("is_watermark", "True")
        } else if (source == SiteId.MXTAKATAK.siteInfo) {
          formBody.add("is_watermark", "True")
        }
        reqBuilder.post(formBody.build())
        val request = reqBuilder.build()
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
          response.close()
          return data
        }
        // The body is read once into a string and closed. A null body is parsed as an empty
        // document, which yields no options.
        val body = response.body
        val htmlDoc = body?.string()
        body?.close()
        // Only links with these extensions become options. Other links are dropped silently.
        val allowedFileExtension = arrayOf(
          "mp4",
          "jpg",
          "jpeg",
          "gif",
          "png",
        )
        
        val doc: Document = Jsoup.parse(htmlDoc.orEmpty())
        // single media container
        try {
          // Single-result layout: the title comes from the container's h3, the link from
          // a#main_down_btn and the quality label from the first span.
          val container = doc.select(".down_file_container").first()
          try {
            val titleEle = container?.selectFirst("h3")
            data.title = titleEle?.text() ?: data.title
          } catch (ignored: Exception) {
          }
          val elements = container?.select("a#main_down_btn")
          // Elements.attr returns the first matching element's href, or "" when none matches. An
          // empty link throws below, so the container is logged and skipped.
          val dlUrl = elements?.attr("href") ?: ""
          var quality: String = ""
          if (container != null) {
            val metaEles: org.jsoup.select.Elements = container.select("span")
            // With no span the quality label stays empty.
            val metaEle = metaEles.firstOrNull()
            if (metaEle != null) {
              quality = metaEle.text()
            }
          }
          
          var ext = MediaUtils.getFileExtension(dlUrl)
          if (dlUrl.isEmpty()) {
            throw Exception("empty download url")
          }
          
          // set the file type
          var fileType = MediaCategory.IMAGE.fileType
          try {
            // normalize LinkedIn extensions
            if (source == SiteId.LINKEDIN.siteInfo) {
              if (!allowedFileExtension.contains(ext)) {
                  if (ext.startsWith("mp4-")) {
                      ext = "mp4"
                  } else if (ext.startsWith("/image")) {
                      ext = "jpeg"
                  }
              }
            }
            // Everything defaults to image. Only an extension that MediaUtils maps to the video
            // type switches fileType to video.
            val detectedType = MediaUtils.getMediaTypeForExtension(ext)
            if (detectedType == MediaCategory.VIDEO.fileType) {
              fileType = MediaCategory.VIDEO.fileType
            }
          } catch (e: Exception) {
            /* NOP */
          }
          
          if (allowedFileExtension.contains(ext)) {
            val option = DownloadOption(
              dlUrl,
              quality,
              fileType,
              ext,
              "",
              0L
            )
            downloadOptions.add(option)
          }
        } catch (e: Exception) {
          ErrorLogger.logError(e)
        }
        
        // preview grid
        val previewElements = doc.select(".container .preview_box")
        try {
          for (el in previewElements) {
            try {
              val aEle: org.jsoup.select.Elements = el.select("a.download_button")
              val aEleFirst = aEle.first()
              val dlUrl: String = aEleFirst?.attr("href") ?: ""
              val quality: String = aEleFirst?.text() ?: ""
              
              var ext = MediaUtils.getFileExtension(dlUrl)
              if (dlUrl.isEmpty()) {
                throw Exception("empty download url")
              }
              
              // set the file type
              var fileType = MediaCategory.IMAGE.fileType
              try {
                // normalize LinkedIn extensions
                if (source == SiteId.LINKEDIN.siteInfo) {
                  if (!allowedFileExtension.contains(ext)) {
                      if (ext.startsWith("mp4-")) {
                          ext = "mp4"
                      } else if (ext.startsWith("/image")) {
                          ext = "jpeg"
                      }
                  }
                }
                val detectedType = MediaUtils.getMediaTypeForExtension(ext)
                if (detectedType == MediaCategory.VIDEO.fileType) {
                  fileType = MediaCategory.VIDEO.fileType
                }
              } catch (e: Exception) {
                /* NOP */
              }
              
              if (allowedFileExtension.contains(ext)) {
                val option = DownloadOption(
                  dlUrl,
                  quality,
                  fileType,
                  ext,
                  "",
                  0L
                )
                downloadOptions.add(option)
              }
            } catch (e: Exception) {
              ErrorLogger.logDebug(e)
            }
          }
        } catch (e: Exception) {
          ErrorLogger.logError(e)
        }
        
        // Table layout: each row's link comes from a.table_down_btn and its label from the first
        // cell.
        val tableRows = doc.select(".table-responsive tbody tr")
        try {
          for (el in tableRows) {
            try {
              val aEle = el.select("a.table_down_btn").first()
              val dlUrl = aEle?.attr("href") ?: ""
              // A row with no td throws here. The row-level catch then skips it.
              val label = el.select("td")[0].text()
              
              var ext = MediaUtils.getFileExtension(dlUrl)
              if (dlUrl.isEmpty()) {
                throw Exception("empty download url")
              }
              
              // set the file type
              var fileType = MediaCategory.IMAGE.fileType
              try {
                // normalize LinkedIn extensions
                if (source == SiteId.LINKEDIN.siteInfo) {
                  if (!allowedFileExtension.contains(ext)) {
                      if (ext.startsWith("mp4-")) {
                          ext = "mp4"
                      } else if (ext.startsWith("/image")) {
                          ext = "jpeg"
                      }
                  }
                }
                val detectedType = MediaUtils.getMediaTypeForExtension(ext)
                if (detectedType == MediaCategory.VIDEO.fileType) {
                  fileType = MediaCategory.VIDEO.fileType
                }
              } catch (e: Exception) {
                /* NOP */
              }
              
              if (allowedFileExtension.contains(ext)) {
                val option = DownloadOption(
                  dlUrl,
                  label,
                  fileType,
                  ext,
                  "",
                  0L
                )
                downloadOptions.add(option)
              }
            } catch (e: Exception) {
              ErrorLogger.logDebug(e)
            }
          }
        } catch (e: Exception) {
          ErrorLogger.logError(e)
        }
        try {
          // both video and image options available select image as thumbnail for the video link
          if (downloadOptions.size > 1 && downloadOptions.get(0)
              .fileType == MediaCategory.VIDEO.fileType && downloadOptions.get(1)
              .fileType == MediaCategory.IMAGE.fileType
          ) {
            downloadOptions.get(0).imageUrl = downloadOptions.get(1).downloadUrl
            data.imageUrl = downloadOptions.get(1).downloadUrl
          } // first option is an image, use it as the thumbnail
          else if (downloadOptions.size > 0 && downloadOptions.get(0)
              .fileType == MediaCategory.IMAGE.fileType
          ) {
            data.imageUrl = downloadOptions.get(0).downloadUrl
          }
        } catch (e: Exception) {
          ErrorLogger.logError(e)
        }
        
        // This path never reads a duration, so zero is stored and formatted the same way.
        data.duration = 0
        data.durationStr = MediaUtils.formatDuration(0)
        data.downloadOptions = downloadOptions
        // This is reached even when no options were found, because only exceptions in the outer
        // try prevent it.
        data.isSuccess = true
      } catch (e: Exception) {
        ErrorLogger.logDebug(e)
      }
      return data
    }
    
    /**
     * Returns the pair (token, cookie header). The token is "" when the page fails or has no
     * csrfmiddlewaretoken input. The cookie header is whatever urlItem.cookie holds after the
     * request.
     */
    fun fetchCsrfToken(urlItem: UrlItem, siteUrl: String): Pair<String, String> {
        val httpClientBuilder: OkHttpClient.Builder = AppConfig.httpClient.newBuilder()
        httpClientBuilder.connectTimeout(8, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(10, TimeUnit.SECONDS)
        // The capturing cookie jar is installed only when the item has no cookie yet. An existing
        // cookie is sent as-is and not refreshed.
        if (urlItem.cookie.isEmpty()) {
          val cookieStore: HashMap<String, List<Cookie>> = HashMap()
          httpClientBuilder.cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
              // Cookies are kept per host and replayed by loadForRequest. They are also appended
              // to urlItem.cookie, so name=a and name=b produce "a=1;b=2;" for the later POST.
              cookieStore.put(url.host, cookies)
              for (ck in cookies) {
                urlItem.cookie += "${ck.name}=${ck.value};"
              }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
              val cookies = cookieStore.get(url.host)
              return cookies ?: ArrayList()
            }
          })
        }
        val httpClient = httpClientBuilder.build()
        val reqBuilder: Request.Builder

        // pre-request to scrap the csrf_token from inputs hidden
        reqBuilder = Request.Builder()
    
        reqBuilder.header("User-Agent", UserAgents.userAgent())
        reqBuilder.header("Referer", "$siteUrl/")
        reqBuilder.header("cache-control", "no-cache")
        // The pre-request fetches the site root with a trailing slash, the same page the form is
        // on.
        reqBuilder.url("$siteUrl/")
        if (!urlItem.cookie.isEmpty()) {
          reqBuilder.header("Cookie", urlItem.cookie)
        }
        val request = reqBuilder.build()
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
          response.close()
          return Pair<String, String>("", "")
        }
        val body = response.body
        val htmlDoc = body?.string()
        body?.close()
        val doc: Document = Jsoup.parse(htmlDoc.orEmpty())
        // Only the first hidden input named csrfmiddlewaretoken is read. A missing input or
        // missing value attribute leaves the token empty.
        val csrf_element = doc.select("input[name=\"csrfmiddlewaretoken\"]")
        // read the csrf token from the hidden input
        val tokenEle = csrf_element.first()
        var csrfToken: String = ""
        if(tokenEle != null){
            csrfToken = tokenEle.attr("value") ?: ""
        }
        // urlItem.cookie is mutated by the jar during execute(), so the caller receives the
        // cookies set by this response.
        return Pair<String, String>(csrfToken, urlItem.cookie)
    }}
}
