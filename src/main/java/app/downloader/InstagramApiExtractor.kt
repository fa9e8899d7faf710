/*
 * Turns Instagram post, story and highlight links into DownloadDatas results holding
 * DownloadOption entries, and also offers user search, reel media and stories-tray lookups.
 * resolve cleans the link and fetches it as JSON, reading the graphql "shortcode_media" layout
 * first and, if any step of that throws, the "items" layout. Story and "/s/" links go to
 * extractDownloadUrlsForStory instead, which takes an id from the URL path, calls getUserIdAndName
 * for the owner id, and then queries the reels_media API. On the JSON fetches, a non-success
 * status or a final URL containing "/login/" sets needLogin. Each option gets its own header JSON
 * so a later download can repeat the Referer, Cookie and App-ID context.
 */
package app.downloader

import android.net.Uri
import android.webkit.MimeTypeMap
import app.config.AppConfig
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import app.download.utils.MediaUtils
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

/**
 * Keeps no per-call state in fields. resolve and extractDownloadUrlsForStory rewrite urlItem.url,
 * so the caller sees the cleaned or redirected link afterwards.
 */
class InstagramApiExtractor : Downloader {

    /**
     * Its baseUrl, with a trailing slash, becomes the Referer on every request, and source returns
     * it.
     */
    private val site = SiteId.INSTAGRAM.siteInfo
    /**
     * Reads the same SiteId.INSTAGRAM entry as site and is returned by backupSource.
     */
    private val apiSite = SiteId.INSTAGRAM.siteInfo

    /**
     * Returns responseData with isSuccess set only once one of the two JSON layouts has been
     * walked to the end. A failed request returns early with needLogin. Any exception that escapes
     * both layouts is logged, and the partly filled result is still returned.
     */
    override suspend fun resolve(urlItem: UrlItem, saveSource: Boolean): DownloadDatas {
        val downloadOptions: ArrayList<DownloadOption> = ArrayList()
        val responseData = DownloadDatas(urlItem.url, downloadOptions)
        val baseUrl = "${site.baseUrl}/"
        try {
            var url = urlItem.url
            // This check runs before the query string is stripped, because the highlight branch of
            // the story path reads story_media_id from the query.
            if (url.contains("/stories/") ||
                url.contains("/s/")
            )
                return extractDownloadUrlsForStory(urlItem)

            // Drops tracking parameters, for example ".../p/ABC/?igsh=x" becomes ".../p/ABC/".
            val questionMarkIndex = url.indexOf("?")
            if (questionMarkIndex > -1) {
                url = url.substring(0, questionMarkIndex)
            }
            // Removes a "comments/" segment, so ".../p/ABC/comments/" becomes ".../p/ABC/". The
            // result is written back to urlItem because jsUrl below and the caller both read it.
            urlItem.url = url.replace("comments/", "")
            // A client derived from the shared AppConfig.httpClient with shorter timeouts. The
            // shared instance itself is left unchanged.
            val okHttpClient = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build()
            // The query is appended to the cleaned link, and the body is parsed as a JSON object
            // below.
            val jsUrl = "${urlItem.url}?__a=1"
            val builder = Request.Builder()
            builder.addHeader(
                "User-Agent",
                "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
            )
            builder.addHeader("Referer", baseUrl)
            builder.url(jsUrl)
            // The Cookie header is added only for a non-empty cookie, so anonymous requests send
            // none.
            if (urlItem.cookie.isNotEmpty())
                builder.addHeader(
                    "Cookie",
                    urlItem.cookie
                )
            val request = builder.build()
            // execute() is synchronous and blocks the calling thread; marking the function suspend
            // does not move it elsewhere.
            val response = okHttpClient.newCall(request).execute()
            // Any non-2xx status is treated as needing login. isSuccess is left as DownloadDatas
            // initialised it.
            if (!response.isSuccessful) {
                response.close()
                responseData.needLogin = true
                return responseData
            }
            // If redirects were followed, response.request is the last hop, so a bounce to a login
            // page shows up in its URL.
            if (response.request.url.toString().contains("/login/")) {
                responseData.needLogin = true
                return responseData
            }
            // string() reads the whole body into memory, and the body is closed straight after.
            val jsCode = response.body?.string()
            response.body?.close()
            // A missing body returns without needLogin, so the caller sees neither success nor a
            // login prompt.
            if (jsCode == null) {
                return responseData
            }
            val root = JSONObject(jsCode)

            // Any JSONException thrown in this block, such as a missing "graphql" key, jumps to
            // the "items" fallback. Options already added stay in downloadOptions, and the
            // fallback appends after them.
            try {
                val shortCodeMediaJsonObj = root.getJSONObject("graphql").getJSONObject("shortcode_media")
                val displayResources = shortCodeMediaJsonObj.optJSONArray("display_resources")
                shortCodeMediaJsonObj.optString("product_type")
                val typeName = shortCodeMediaJsonObj.optString("__typename")
                val mediaId = shortCodeMediaJsonObj.getString("id")
                // getString throws when owner or id is absent, which also sends control to the
                // fallback.
                val ownerId = shortCodeMediaJsonObj.getJSONObject("owner").getString("id")
                val isVideo = shortCodeMediaJsonObj.optBoolean("is_video", false)
                shortCodeMediaJsonObj.optString("video_url")
                // A GraphSidecar holds several children under edge_sidecar_to_children. Any other
                // type is wrapped as a one-element array, so the loop below handles both cases.
                val isSidecar = typeName == "GraphSidecar"
                var children = JSONArray()
                if (isSidecar) {
                    children = shortCodeMediaJsonObj.getJSONObject("edge_sidecar_to_children")
                        .getJSONArray("edges")
                } else {
                    children.put(shortCodeMediaJsonObj)
                }

                // index is 1-based and appears in option names, for example the second child
                // becomes "Image2" or "MP4 - Video2".
                for (i in 0 until children.length()) {
                    val index = i + 1
                    // Sidecar edges wrap each child in a "node" object, while the wrapped single
                    // post is already the media object.
                    val childrenItem = if (!isSidecar) {
                        children.get(i) as JSONObject
                    } else {
                        (children.get(i) as JSONObject).getJSONObject("node")
                    }
                    val isVideoItem = childrenItem.optBoolean("is_video", false)
                    // Builds "widthxheight", for example "1080x1350". Missing dimensions are
                    // logged and give "".
                    val resolution = try {
                        "${childrenItem.getJSONObject("dimensions").getString("width")}x${
                            childrenItem.getJSONObject("dimensions").getString("height")
                        }"
                    } catch (e: Exception) {
                        ErrorLogger.d(e)
                        ""
                    }

                    // display_url becomes the option's thumbnail, for videos as well as images.
                    val childrenImageUrl = childrenItem.optString("display_url")
                    // The defaults fit a video. The image branch replaces only the name, and the
                    // video branch replaces only the type. For example, an image third child ends
                    // up as "Image3" with the image type.
                    var type = MediaCategory.IMAGE.fileType
                    var name = "MP4 - Video$index"
                    val downloadUrl: String
                    if (!isVideoItem) {
                        downloadUrl = childrenItem.optString("display_url")
                        name = "Image$index"
                    } else {
                        downloadUrl = childrenItem.optString("video_url")
                        type = MediaCategory.VIDEO.fileType
                    }

                    // The size is not known at this point, so it is always zero
                    val size = try {
                        "${(0L / 1024).toInt()}KB"
                    } catch (e: Exception) {
                        // Fallback formatting for the size string, in megabytes.
                        ErrorLogger.d(e)
                        DecimalFormat("0.0#").format(0L / 1.048576E06) + "MB"
                    }

                    // Takes the extension from the URL path, for example "jpg" for
                    // ".../a.jpg?x=1", or "" when there is none. Any exception also yields "".
                    val fileType = try {
                        MimeTypeMap.getFileExtensionFromUrl(downloadUrl)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        ""
                    }

                    // Each option builds its own header object, so later edits to one never affect
                    // another.
                    val headers = JSONObject()
                    headers.put("Referer", baseUrl)
                    headers.put("Cookie", urlItem.cookie)
                    headers.put(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
                    )
                    // Same App-ID header value used on every API request in this class.
                    headers.put("X-IG-App-ID", "YOUR_IG_APP_ID")

                    downloadOptions.add(
                        DownloadOption(
                            downloadUrl,
                            name,
                            type,
                            fileType,
                            size,
                            0,
                            resolution,
                            headers,
                            childrenImageUrl
                        )
                    )
                }

                // A single video also offers its largest display resource as a cover photo
                if (children.length() == 1 && isVideo && displayResources != null) {
                    // getString on "src" or "config_*" throws into the items fallback even after
                    // the child options were added. Example: config_width 1080 and config_height
                    // 1920 give "Cover Photo - 1080x1920".
                    val coverObj = displayResources.get(displayResources.length() - 1) as JSONObject
                    val coverImageUrl = coverObj.getString("src")
                    val coverResolution =
                        coverObj.getString("config_width") + "x" + coverObj.getString("config_height")
                    val size = try {
                        "${(0L / 1024).toInt()}KB"
                    } catch (e: Exception) {
                        ErrorLogger.d(e)
                        DecimalFormat("0.0#").format(0L / 1.048576E06) + "MB"
                    }
                    val name = "Cover Photo - $coverResolution"
                    val type = MediaCategory.IMAGE.fileType
                    val fileType = try {
                        MimeTypeMap.getFileExtensionFromUrl(coverImageUrl)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        ""
                    }

                    val headers = JSONObject()
                    headers.put("Referer", baseUrl)
                    headers.put("Cookie", urlItem.cookie)
                    headers.put(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
                    )
                    headers.put("X-IG-App-ID", "YOUR_IG_APP_ID")

                    downloadOptions.add(
                        DownloadOption(
                            coverImageUrl,
                            name,
                            type,
                            fileType,
                            size,
                            0,
                            coverResolution,
                            headers
                        )
                    )
                }

                // The owner id is stored under "web_item_user_id"; the story path writes the same
                // key.
                responseData.extraDataJsonObj.put("web_item_user_id", ownerId)
                responseData.webId = mediaId
                // getString throws if display_url is absent, which sends control to the fallback
                // like other missing required keys.
                responseData.imageUrl = shortCodeMediaJsonObj.getString("display_url")
                // video_duration is in seconds and is stored in milliseconds. optInt truncates a
                // decimal, so 12.7 becomes 12 and 12000 is stored, with durationStr formatted from
                // 12. Images get 0.
                responseData.duration = shortCodeMediaJsonObj.optInt("video_duration", 0) * 1000
                responseData.durationStr = MediaUtils.formatDuration(responseData.duration / 1000)
                // The caption text of the first caption edge becomes the title. An empty edges
                // array makes get(0) throw, and the owner's username is used instead.
                try {
                    responseData.title = (shortCodeMediaJsonObj.getJSONObject("edge_media_to_caption")
                        .getJSONArray("edges").get(0) as JSONObject)
                        .getJSONObject("node").getString("text")
                } catch (e: Exception) {
                    ErrorLogger.d(e)
                    responseData.title = shortCodeMediaJsonObj.getJSONObject("owner").getString("username")
                }
            } catch (e: Exception) {
                // Fall back to the "items" layout when the graphql layout can't be read
                val items = root.getJSONArray("items")
                // If "items" is also missing, getJSONArray throws to the outer catch and the
                // result is returned without success.
                for (i in 0 until items.length()) {
                    val item = items.get(i) as JSONObject
                    // A post without carousel_media is wrapped as a one-element carousel, so the
                    // loop covers single and multi-item posts alike.
                    var carouselItemsJsonArray = item.optJSONArray("carousel_media")
                    if (carouselItemsJsonArray == null) {
                        carouselItemsJsonArray = JSONArray()
                        carouselItemsJsonArray.put(item)
                    }
                    for (carouselIndex in 0 until carouselItemsJsonArray.length()) {
                        // 1-based position used in "Video Cover Photo - n" names.
                        val index = carouselIndex + 1
                        val carouselItem = carouselItemsJsonArray.getJSONObject(carouselIndex)
                        val videoVersions = carouselItem.optJSONArray("video_versions")
                        // candidates is null when image_versions2 is missing. Such an item can
                        // still yield video options but no image options.
                        val candidates = try {
                            carouselItem.getJSONObject("image_versions2").getJSONArray("candidates")
                        } catch (ex: Exception) {
                            ErrorLogger.d(ex)
                            null
                        }

                        if (videoVersions != null) {
                            // The first candidate's URL becomes the thumbnail for every video
                            // version of this item, or "" if there are no candidates.
                            val thumbnailUrl = if (candidates != null) {
                                if (candidates.length() > 0) {
                                    candidates.getJSONObject(0).getString("url")
                                } else {
                                    ""
                                }
                            } else {
                                ""
                            }

                            // A single item lists every video version; the break at the end of the
                            // loop body limits carousels.
                            for (videoIndex in 0 until videoVersions.length()) {
                                val video = videoVersions.getJSONObject(videoIndex)
                                val videoUrl = video.getString("url")
                                // Text such as "720x1280" is used as both the option's name and
                                // its resolution.
                                val details = video.getString("width") + "x" + video.getString("height")
                                val type = MediaCategory.VIDEO.fileType
                                val fileType = try {
                                    MimeTypeMap.getFileExtensionFromUrl(videoUrl)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    ""
                                }

                                val headers = JSONObject()
                                headers.put("Referer", baseUrl)
                                headers.put("Cookie", urlItem.cookie)
                                headers.put(
                                    "User-Agent",
                                    "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30"
                                )
                                headers.put("X-IG-App-ID", "YOUR_IG_APP_ID")

                                // An empty size string here, unlike the "KB" string in the graphql
                                // layout.
                                downloadOptions.add(
                                    DownloadOption(
                                        videoUrl,
                                        details,
                                        type,
                                        fileType,
                                        "",
                                        0,
                                        details,
                                        headers,
                                        thumbnailUrl
                                    )
                                )
                                // Carousels keep only the first video version
                                if (carouselItemsJsonArray.length() > 1) break
                            }
                        }

                        if (candidates != null) {
                            // A plain image single post lists every candidate size. Carousel items
                            // and video covers stop after the first.
                            for (candidateIndex in 0 until candidates.length()) {
                                val candidate = candidates.getJSONObject(candidateIndex)
                                val candidateUrl = candidate.getString("url")
                                val candidateDetails =
                                    candidate.getString("width") + "x" + candidate.getString("height")
                                // An item that has video versions names its image a cover by
                                // carousel position, for example "Video Cover Photo - 2".
                                // Otherwise the name is its own resolution.
                                val details = if ((videoVersions?.length() ?: 0) > 0) {
                                    "Video Cover Photo - $index"
                                } else {
                                    candidateDetails
                                }
                                val type = MediaCategory.IMAGE.fileType
                                val fileType = try {
                                    MimeTypeMap.getFileExtensionFromUrl(candidateUrl)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                    ""
                                }

                                // Image candidates carry no User-Agent header, unlike the video
                                // options.
                                val headers = JSONObject()
                                headers.put("Referer", baseUrl)
                                headers.put("Cookie", urlItem.cookie)
                                headers.put("X-IG-App-ID", "YOUR_IG_APP_ID")

                                // The candidate URL also serves as its own thumbnail.
                                downloadOptions.add(
                                    DownloadOption(
                                        candidateUrl,
                                        details,
                                        type,
                                        fileType,
                                        "",
                                        0,
                                        candidateDetails,
                                        headers,
                                        candidateUrl
                                    )
                                )
                                // Carousels and video covers keep only the first candidate
                                if (carouselItemsJsonArray.length() > 1) break
                                if ((videoVersions?.length() ?: 0) > 0) break
                            }
                        }
                    }

                    // Caption data is read per item, so with several items the last one's user id
                    // and title win.
                    val captionJsonObj = item.optJSONObject("caption")
                    if (captionJsonObj != null) {
                        responseData.extraDataJsonObj.put(
                            "web_item_user_id",
                            captionJsonObj.optString("user_id", "")
                        )
                        // Falls back to the caption author's username when "text" is missing. If
                        // "user" is also missing, the exception escapes this catch block.
                        try {
                            responseData.title = captionJsonObj.getString("text")
                        } catch (ex: Exception) {
                            ErrorLogger.d(ex)
                            responseData.title = captionJsonObj.getJSONObject("user").getString("username")
                        }
                    }
                    // webId is overwritten per item, so the last item's "pk" is kept ("" when
                    // absent).
                    responseData.webId = item.optString("pk", "")
                }
                // Picks a thumbnail: the first option's imageUrl if set, otherwise the first
                // option whose fileType equals the image category. If none matches, first()
                // throws, the error is swallowed, and imageUrl keeps its earlier value.
                try {
                    if (responseData.downloadOptions.size > 0) {
                        val firstImageUrl = responseData.downloadOptions.get(0).imageUrl
                        responseData.imageUrl = (
                            if (firstImageUrl.isNullOrEmpty()) {
                                responseData.downloadOptions
                                    .first { it.fileType == MediaCategory.IMAGE.fileType }
                                    .downloadUrl ?: responseData.imageUrl
                            } else {
                                responseData.downloadOptions.get(0).imageUrl
                            }
                        )
                    }
                } catch (ignore: Exception) {
                }
            }
            // Reached after either layout finishes, so success here means at least one layout
            // parsed, not that any options were found.
            responseData.downloadOptions = downloadOptions
            responseData.isSuccess = true
            return responseData
        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return responseData
    }

    /**
     * Works in two phases: it takes a story or highlight id from the path, then uses
     * getUserIdAndName and the reels_media API. Index errors in the path split and JSON errors on
     * the reels response are not caught here and reach the caller. Among them, resolve logs them
     * and returns its own empty result.
     */
    suspend fun extractDownloadUrlsForStory(urlItem: UrlItem): DownloadDatas {
        var myUrl = urlItem.url
        val downloadOptions: ArrayList<DownloadOption> = ArrayList()
        val responseData = DownloadDatas(myUrl, downloadOptions)
        val baseUrl = "${site.baseUrl}/"
        var selectedStoryId: String? = null
        // "/s/" share links and "/highlights/" links are both handled as highlights.
        val highlight = myUrl.contains("/s/") || myUrl.contains("/highlights/")
        val idStory: String
        if (highlight) {
            val parsedUrl = Uri.parse(myUrl)
            // story_media_id is read before the query is stripped, because stripping would remove
            // it.
            selectedStoryId = parsedUrl.getQueryParameter("story_media_id")
            var questionMarkIndex = myUrl.indexOf("?")
            if (questionMarkIndex > -1) {
                myUrl = myUrl.substring(0, questionMarkIndex)
            }
            urlItem.url = myUrl
            // Redirects are followed so the resolved link can be stored in urlItem.url. Only the
            // final URL is used; the body is never read.
            val redirectClient = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true).build()
            // Only the final URL matters, so the request carries a browser-like User-Agent and
            // no-cache, with no cookie.
            val builder = Request.Builder()
            builder.addHeader(
                "Referer",
                SiteId.INSTAGRAM.siteInfo.baseUrl + "/"
            )
            builder.addHeader(
                "User-Agent",
                UserAgents.defaultUserAgent()
            )
            builder.addHeader("cache-control", "no-cache")
            builder.url(myUrl)
            val request =
                builder.build()
            val response = redirectClient.newCall(
                request
            ).execute()
            // After redirects, response.request holds the last URL, which may differ from myUrl
            // for "/s/" share links.
            val finalUrl = response.request.url.toString()
            response.close()
            urlItem.url = finalUrl
            idStory = urlItem.url.replace("https://", "").replace("http://", "").replace(".html", "").trim('/')
                .split("/")[3]
        } else {
            var stripQuestionMark = myUrl
            val questionMarkIndex = stripQuestionMark.indexOf("?")
            if (questionMarkIndex > -1) {
                stripQuestionMark = stripQuestionMark.substring(0, questionMarkIndex)
            }
            urlItem.url = stripQuestionMark
            // Same split for a plain story. For example ".../stories/someuser/314159/" gives
            // [host, stories, someuser, 314159], so idStory is the story pk "314159".
            idStory = stripQuestionMark.replace("https://", "").replace("http://", "").replace(".html", "")
                .trim('/')
                .split("/")[3]
        }

        var userId: String? = null
        var author = ""
        try {
            // Any failure in the lookup is logged and leaves userId null, which the next check
            // turns into a login prompt.
            val (id, userName) = getUserIdAndName(urlItem)
            userId = id
            author = userName ?: ""
        } catch (e: Exception) {
            ErrorLogger.d(e)
        }

        // Highlights also require a user id here, even though their reels request below is keyed
        // by idStory.
        if (userId.isNullOrEmpty()) {
            responseData.isSuccess = false
            responseData.needLogin = true
            return responseData
        }

        val storyOkHttpClient =
            AppConfig.httpClient.newBuilder().connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build()
        // Plain stories ask for the user's whole reel; highlights use the "highlight:" prefix with
        // the id from the path, for example "reel_ids=highlight:123".
        var jsUrl = "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=${userId}"
        if (highlight) jsUrl =
            "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=highlight:${idStory}"

        val builder = Request.Builder()
        builder.addHeader(
            "User-Agent",
            "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
        )
        builder.addHeader("Referer", baseUrl)
        builder.addHeader("X-IG-App-ID", "YOUR_IG_APP_ID")

        builder.url(jsUrl)
        if (urlItem.cookie.isNotEmpty())
            builder.addHeader(
                "Cookie",
                urlItem.cookie
            )
        val request =
            builder.build()
        val response = storyOkHttpClient.newCall(request).execute()
        // Unlike resolve, the early exits here also set isSuccess to false explicitly.
        if (!response.isSuccessful) {
            response.close()
            responseData.isSuccess = false
            responseData.needLogin = true
            return responseData
        }
        val url = response.request.url
        if (url.toString().contains("/login/")) {
            responseData.isSuccess = false
            responseData.needLogin = true
            return responseData
        }
        val jsCode = response.body?.string()
        response.body?.close()
        if (jsCode == null) {
            return responseData
        }

        val root = JSONObject(jsCode)
        // Only the first reel is read. A missing or empty reels_media throws to the caller.
        val userStories = root.getJSONArray("reels_media").getJSONObject(0)

        val items = userStories.getJSONArray("items")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)

            // Highlights match the item "id" against story_media_id; plain stories match "pk"
            // against idStory. A highlight with no story_media_id matches nothing, so the check
            // that follows lets every item through.
            val matched = if (highlight) {
                if (selectedStoryId.isNullOrEmpty()) {
                    false
                } else {
                    item.getString("id") == selectedStoryId
                }
            } else {
                item.getString("pk") == idStory
            }
            // Without a selected story id every highlight item is taken
            if (!matched && !(highlight && selectedStoryId.isNullOrEmpty())) continue

            // Handled like a carousel item in resolve, but only the first video version and the
            // first candidate are kept.
            val videoVersions = item.optJSONArray("video_versions")
            val candidates = try {
                item.getJSONObject("image_versions2").getJSONArray("candidates")
            } catch (e: Exception) {
                ErrorLogger.d(e)
                null
            }

            if (videoVersions != null) {
                // The first candidate is the thumbnail for the video option, or "" when there are
                // no candidates.
                val imageUrl =
                    if (candidates != null && candidates.length() > 0) {
                        candidates.getJSONObject(0).getString("url")
                    } else {
                        ""
                    }

                if (videoVersions.length() > 0) {
                    val first = videoVersions.getJSONObject(0)
                    val videoUrl = first.getString("url")
                    val details = "${first.getString("width")}x${first.getString("height")}"
                    val type = MediaCategory.VIDEO.fileType
                    val fileType =
                        try {
                            MimeTypeMap.getFileExtensionFromUrl(videoUrl)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            ""
                        }

                    val headers = JSONObject()
                    headers.put("Referer", baseUrl)
                    headers.put("Cookie", urlItem.cookie)
                    headers.put(
                        "User-Agent",
                        "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
                    )
                    headers.put("X-IG-App-ID", "YOUR_IG_APP_ID")

                    downloadOptions.add(
                        DownloadOption(
                            videoUrl,
                            details,
                            type,
                            fileType,
                            "",
                            0,
                            details,
                            headers,
                            imageUrl
                        )
                    )
                }
            }

            if (candidates != null && candidates.length() > 0) {
                val first = candidates.getJSONObject(0)
                val candidateUrl = first.getString("url")
                val candidateDetails =
                    "${first.getString("width")}x${first.getString("height")}"

                val isVideoCover = (videoVersions?.length() ?: 0) > 0
                // The cover number is fixed at 1 because each story item is handled on its own.
                val details = if (isVideoCover) {
                    "Video Cover Photo - " + 1
                } else {
                    candidateDetails
                }

                val type = MediaCategory.IMAGE.fileType
                val fileType = try {
                    MimeTypeMap.getFileExtensionFromUrl(candidateUrl)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    ""
                }

                // As in resolve, image options omit the User-Agent header.
                val headers = JSONObject()
                headers.put("Referer", baseUrl)
                headers.put("Cookie", urlItem.cookie)
                headers.put("X-IG-App-ID", "YOUR_IG_APP_ID")

                downloadOptions.add(
                    DownloadOption(
                        candidateUrl,
                        details,
                        type,
                        fileType,
                        "",
                        0,
                        candidateDetails,
                        headers,
                        candidateUrl
                    )
                )
            }
            // Stops at the first matching item. Unfiltered highlights never match, so every item
            // of the reel is collected.
            if (matched) break
        }
        // Only a single option sets the thumbnail from its imageUrl. With several options, or
        // none, imageUrl keeps its earlier value.
        try {
            if (responseData.downloadOptions.size == 1)
                responseData.imageUrl = (
                    if (!responseData.downloadOptions.get(0).imageUrl
                            .isNullOrEmpty()
                    ) responseData.downloadOptions.get(0).imageUrl
                    else responseData.imageUrl
                )
        } catch (ignore: Exception) {
        }
        // A story that matched no item still reaches this point, so isSuccess can be true with an
        // empty option list.
        responseData.extraDataJsonObj.put("web_item_user_id", userId)
        responseData.webId = idStory
        responseData.duration = 0
        responseData.durationStr = MediaUtils.formatDuration(0)
        // author is a provisional title; the block below always replaces it.
        responseData.title = author
        responseData.downloadOptions = downloadOptions
        responseData.isSuccess = true
        // Title order: the reel's "title" (a highlight name) first, then the reel user's username
        // when the title is empty. If "user" is missing, the logged exception leaves the empty
        // title in place.
        try {
            val titleText = userStories.optString("title", "")
            responseData.title = titleText

            if (titleText.isEmpty()) {
                val userObj = userStories.getJSONObject("user")
                responseData.title = userObj.getString("username")
            }
        } catch (e: Exception) {
            ErrorLogger.d(e)
        }

        return responseData
    }

    /**
     * Returns (id, username) of the story owner, or (null, null) on a non-success status or
     * missing body. JSON and index errors are thrown to the caller.
     */
    suspend fun getUserIdAndName(urlItem: UrlItem): Pair<String?, String?> {
        var url: String?
        val result = Pair<String?, String?>(null, null)
        // Highlight links are fetched with "?__a=1" and read as JSON. Other links load the owner's
        // profile page and take its embedded data.
        val highlight = urlItem.url.contains("/highlights/")
        url =
            if (highlight) {
                "${urlItem.url}?__a=1"

            } else {
                val removeProtocol =
                    urlItem.url.replace("https://", "").replace("http://", "").replace(".html", "")
                        .trim('/')
                val idStory = removeProtocol.split("/")[2]
                "${site.baseUrl}/$idStory${'/'}"
            }
        if (url.isNullOrEmpty()) {
            return result
        }
        val okHttpClient =
            AppConfig.httpClient.newBuilder().connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build()

        val builder = Request.Builder()
        builder.addHeader(
            "User-Agent",
            "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
        )
        builder.addHeader("Referer", "${site.baseUrl}/")
        builder.url(url)
        if (urlItem.cookie.isNotEmpty())
            builder.addHeader(
                "Cookie",
                urlItem.cookie
            )
        val request = builder.build()
        // No "/login/" check here; a login page simply lacks the expected JSON and the parse below
        // throws.
        val response = okHttpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            return result
        }
        val jsCode = response.body?.string()
        response.body?.close()
        if (jsCode == null) {
            return result
        }
        if (highlight) {
            // The highlight response must have a top-level "user" object with id and username,
            // otherwise getJSONObject throws to the caller.
            val json = JSONObject(jsCode)
            return Pair(
                json.getJSONObject("user").getString("id"),
                json.getJSONObject("user").getString("username")
            )

        } else {
            // The profile data is cut out between these two markers. If either is missing,
            // jsonString becomes "" and JSONObject throws.
            val findStart = "window._sharedData ="
            val findEnd = "</script>"

            // The profile JSON is embedded in the page's script tag
            val jsonString = jsCode.substringAfter(findStart, "")
                .substringBefore(findEnd, "")
                .trim()

            val root = JSONObject(jsonString)

            // Path entry_data.ProfilePage[0].graphql.user; any missing step throws to the caller.
            val user = root.getJSONObject("entry_data")
                .getJSONArray("ProfilePage")
                .getJSONObject(0)
                .getJSONObject("graphql")
                .getJSONObject("user")

            return Pair(user.getString("id"), user.getString("username"))

        }
    }

    /**
     * Runs a blended top search and stores the raw response object under "result" in
     * extraDataJsonObj. It adds no download options. Errors are logged, and the result comes back
     * with isSuccess not set here.
     */
    suspend fun searchUsers(item: UrlItem, query: String): DownloadDatas {
        val options = ArrayList<DownloadOption>()
        val resp = DownloadDatas(item.url, options)
        val baseUrl = "${site.baseUrl}/"

        try {
            val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            val ua =
                UserAgents.defaultUserAgent()

            // Uri.encode percent-encodes the query, so "a b" is sent as "a%20b". rank_token is
            // sent empty.
            val url = "https://www.instagram.com/web/search/topsearch/?context=blended&query=${Uri.encode(query)}&rank_token=&include_reel=true"

            val builder = Request.Builder()
            builder.addHeader("User-Agent", ua)
            builder.addHeader("Referer", baseUrl)
            builder.addHeader("X-IG-App-ID", "YOUR_IG_APP_ID")

            builder.url(url)
            if (item.cookie.isNotEmpty()) {
                builder.addHeader("Cookie", item.cookie)
            }

            val request = builder.build()

            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                response.close()
                resp.needLogin = true
                return resp
            }
            if (response.request.url.toString().contains("/login/")) {
                resp.needLogin = true
                return resp
            }

            val jsonString = response.body?.string()
            response.body?.close()
            if (jsonString == null) {
                return resp
            }
            val obj = JSONObject(jsonString)
            resp.extraDataJsonObj.put("result", obj)
            resp.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return resp

    }


    /**
     * reelId goes into the URL unencoded. It can be a user id or a "highlight:<id>" value, as in
     * the story path. The first reels_media entry is stored under "reels_media"; an empty array
     * throws, which is logged, and isSuccess stays unset.
     */
    suspend fun fetchReelsMedia(item: UrlItem, reelId: String): DownloadDatas {
        val options = ArrayList<DownloadOption>()
        val resp = DownloadDatas(item.url, options)
        val baseUrl = "${site.baseUrl}/"

        try {
            val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            val ua =
                UserAgents.defaultUserAgent()
            val url = "https://i.instagram.com/api/v1/feed/reels_media/?reel_ids=$reelId"

            val builder = Request.Builder()
            builder.addHeader("User-Agent", ua)
            builder.addHeader("Referer", baseUrl)
            builder.addHeader("X-IG-App-ID", "YOUR_IG_APP_ID")

            builder.url(url)
            if (item.cookie.isNotEmpty()) {
                builder.addHeader("Cookie", item.cookie)
            }

            val request = builder.build()

            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                response.close()
                resp.needLogin = true
                return resp
            }
            if (response.request.url.toString().contains("/login/")) {
                resp.needLogin = true
                return resp
            }

            val jsonString = response.body?.string()
            response.body?.close()
            if (jsonString == null) {
                return resp
            }
            val obj = JSONObject(jsonString).getJSONArray("reels_media")
                .getJSONObject(0)
            resp.extraDataJsonObj.put("reels_media", obj)
            resp.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return resp

    }


    suspend fun fetchStoriesTray(item: UrlItem): DownloadDatas {
        val options = ArrayList<DownloadOption>()
        val resp = DownloadDatas(item.url, options)
        val baseUrl = "${site.baseUrl}/"

        try {
            val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            // A fixed mobile-app User-Agent, the same one the story and profile requests send.
            val ua =
                "Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
            // This request sends no X-IG-App-ID header, unlike searchUsers and fetchReelsMedia.
            val url = "https://i.instagram.com/api/v1/feed/reels_tray/"

            val builder = Request.Builder()
            builder.addHeader("User-Agent", ua)
            builder.addHeader("Referer", baseUrl)

            builder.url(url)
            if (item.cookie.isNotEmpty()) {
                builder.addHeader("Cookie", item.cookie)
            }

            val request = builder.build()

            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                response.close()
                resp.needLogin = true
                return resp
            }
            if (response.request.url.toString().contains("/login/")) {
                resp.needLogin = true
                return resp
            }

            val jsonString = response.body?.string()
            response.body?.close()
            if (jsonString == null) {
                return resp
            }

            // The whole "tray" array is stored under "users_has_story". A missing key throws, and
            // the error is logged in the catch below.
            val array = JSONObject(jsonString).getJSONArray("tray")
            resp.extraDataJsonObj.put("users_has_story", array)

            resp.isSuccess = true

        } catch (e: Exception) {
            ErrorLogger.d(e)
        }
        return resp

    }

    /**
     * The primary site descriptor used by callers; it is the same SiteInfo that provides the
     * Referer base URL.
     */
    override val source: SiteInfo
        get() = site


    /**
     * Returns apiSite, which holds the same siteInfo as source.
     */
    override val backupSource: SiteInfo
        get() = apiSite
}
