package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.webbrowser

import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.FileType
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import app.download.ui.DownloadOptionsSheet
import app.downloader.CustomExtractor
import app.downloader.Downloader
import app.listener.DownloadListener

/*
 * The names this browser's files (WebBrowserFragment, ExtractDownloadUrlsCoroutine,
 * ShowDownloadUrlsSheetCoroutine) use for members of the app's own classes, kept here so that
 * those lines stay as written. The files import the real classes under their old names:
 * DownloadDatas, DownloadItem = DownloadOption, DownloadRequest = UrlItem, WebSource = SiteInfo,
 * SourceType/TargetApp = SiteId, MediaKind = MediaCategory, MediaType = FileType,
 * DownloadUrlsBottomSheet = DownloadOptionsSheet, DownloadDataFetcher = CustomExtractor,
 * ExtractResult = Downloader.
 */

/** DownloadDatas as the browser builds it: every field in one call; hasItems is isSuccess. */
fun DownloadDatas(
    pageUrl: String, title: String, webId: String?, imageUrl: String, duration: Int,
    durationStr: String?, items: ArrayList<DownloadOption>, hasItems: Boolean
): DownloadDatas = DownloadDatas(pageUrl, items).also {
    it.title = title
    it.webId = webId
    it.imageUrl = imageUrl
    it.duration = duration
    it.durationStr = durationStr
    it.isSuccess = hasItems
}

val DownloadDatas.items: ArrayList<DownloadOption>
    get() = downloadOptions

fun DownloadDatas.items(): ArrayList<DownloadOption> = downloadOptions

var DownloadDatas.hasItems: Boolean
    get() = isSuccess
    set(value) {
        isSuccess = value
    }

fun DownloadDatas.containsUrl(url: String): Boolean = containsDownloadUrl(url)

fun DownloadDatas.merge(other: DownloadDatas, isReset: Boolean) = mergeFrom(other, isReset)

/** An extractor's result takes the place of the options found so far (when it has any). */
fun DownloadDatas.mergeDownloadDatas(other: DownloadDatas) = mergeFrom(other, false)

/** Extra options are added to the ones there (newCategorize: keep the current ones). */
fun DownloadDatas.addDownloadDatas(other: DownloadDatas, newCategorize: Boolean) = mergeFrom(other, newCategorize)

fun DownloadOption.url(): String = downloadUrl

/** The option's kind, comparable with MediaKind.X.typeName(). */
fun DownloadOption.mediaType(): String = fileType.typeName

fun MediaCategory.mediaType(): FileType = fileType

fun MediaCategory.typeName(): String = fileType.typeName

/** The code a page script hands back for a type; MediaType.fromCode reads it. */
fun FileType.label(): String = typeId.toString()

fun FileType.Companion.fromCode(code: Int): FileType = finder.findByTypeId(code)

/** The extensions of the media a page's video tags may name (video, image and audio). */
fun FileType.Companion.allExtensions(): List<String> =
    (videoExtensions + "," + imageExtensions + "," + audioExtensions).split(",")

fun SiteId.webSource(): SiteInfo = siteInfo

fun SiteInfo.sourceName(): String = name

fun SiteInfo.baseUrl(): String = baseUrl

/** One extractor run for a link. */
suspend fun Downloader.extract(urlItem: UrlItem): DownloadDatas = resolve(urlItem, false)

/** The custom TikTok extraction. */
suspend fun CustomExtractor.fetch(urlItem: UrlItem, isM3u8: Boolean): DownloadDatas = resolve(urlItem, isM3u8)

/** A new extraction begins: the sheet opens on its loading view. */
fun DownloadOptionsSheet.reset() {
    videoInfo = null
    showLoadingSheet()
}

fun DownloadOptionsSheet.setSource(source: SiteInfo?) {
    siteInfo = source
}

fun DownloadOptionsSheet.showItems(datas: DownloadDatas?) = showInfo(datas)

fun DownloadOptionsSheet.updateDownloadDatas(datas: DownloadDatas?) = showInfo(datas)

/** The sheet's callback as this browser writes it: onDismiss when the sheet closes. */
abstract class BottomSheetCallback : DownloadListener() {
    open fun onDismiss() {}

    override fun onSheetDismissed() = onDismiss()
}
