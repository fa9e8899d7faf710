package app.browser

import app.download.FileType
import app.download.MediaCategory
import app.download.SourceSite
import app.download.utils.AnalyticsWrapper
import com.facebook.appevents.AppEventsCommon

/*
 * Other spellings the browser's files use for members of the project's own classes (kept here so
 * that those lines stay as written): j_2.b is the analytics holder's wrapper, MediaType.X.fileType()
 * and .id the category's FileType and its typeId, SourceSite.X.siteInfo() the entry's SiteInfo.
 */
internal val AppEventsCommon.b: AnalyticsWrapper
    get() = AppEventsCommon.firebaseAnalyticWrapper

internal fun MediaCategory.fileType(): FileType = fileType

internal val FileType.id: Int
    get() = typeId

internal fun SourceSite.siteInfo() = source
