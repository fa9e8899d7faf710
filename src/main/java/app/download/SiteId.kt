/*
 * Maps each site and extractor service to one SiteInfo whose name repeats the constant's name.
 * Each constant holds its SiteInfo for the life of the process, and baseUrl is a var. A change
 * made through any accessor is therefore seen by every later reader of that constant. The three
 * accessors at the end all return that same instance.
 */
package app.download

/**
 * Every site and extractor service the app knows, each with its SiteInfo.
 */
enum class SiteId(val siteInfo: SiteInfo) {
    /**
     * Keep each new entry's SiteInfo name equal to the constant's name, as every current entry
     * does.
     */
    TWITTER(SiteInfo("TWITTER", "https://twitter.com")),
    TWDOWN(SiteInfo("TWDOWN", "https://twdown.net")),
    TIKTOK(SiteInfo("TIKTOK", "https://www.tiktok.com")),
    SNAPTIK(SiteInfo("SNAPTIK", "https://snaptik.app")),
    MUSICALLYDOWN(SiteInfo("MUSICALLYDOWN", "https://musicaldown.com")),
    TTDOWNLOADER(SiteInfo("TTDOWNLOADER", "https://ttdownloader.com")),
    TIKMATE(SiteInfo("TIKMATE", "https://tikmate.app")),
    SAVETTCC(SiteInfo("SAVETTCC", "https://savett.cc")),
    TT34237167103(SiteInfo("TT34237167103", "https://tt34237167103.com")),
    TIKTOK_HOSSAM(SiteInfo("TIKTOK_HOSSAM", "https://tiktok-hossam.com")),
    DAILYMOTION(SiteInfo("DAILYMOTION", "https://www.dailymotion.com")),
    PINTEREST(SiteInfo("PINTEREST", "https://www.pinterest.com")),
    INSTAGRAM(SiteInfo("INSTAGRAM", "https://www.instagram.com")),
    VIMEO(SiteInfo("VIMEO", "https://vimeo.com")),
    FACEBOOK(SiteInfo("FACEBOOK", "https://www.facebook.com")),
    /**
     * The eight BOTDOWNLOADER entries share one host, but each has its own SiteInfo. Moving one
     * entry's baseUrl leaves the others untouched, and their different names keep them unequal as
     * data classes.
     */
    BOTDOWNLOADER(SiteInfo("BOTDOWNLOADER", "https://botdownloader.com")),
    BOTDOWNLOADER_PINTEREST(SiteInfo("BOTDOWNLOADER_PINTEREST", "https://botdownloader.com")),
    PINT_EXPERTSTOOL(SiteInfo("PINT_EXPERTSTOOL", "https://pint.expertstool.com")),
    BOTDOWNLOADER_TWITTER(SiteInfo("BOTDOWNLOADER_TWITTER", "https://botdownloader.com")),
    BOTDOWNLOADER_INSTAGRAM(SiteInfo("BOTDOWNLOADER_INSTAGRAM", "https://botdownloader.com")),
    BOTDOWNLOADER_VIMEO(SiteInfo("BOTDOWNLOADER_VIMEO", "https://botdownloader.com")),
    BOTDOWNLOADER_LIKEE(SiteInfo("BOTDOWNLOADER_LIKEE", "https://botdownloader.com")),
    BOTDOWNLOADER_MXTAKATAK(SiteInfo("BOTDOWNLOADER_MXTAKATAK", "https://botdownloader.com")),
    BOTDOWNLOADER_LINKEDIN(SiteInfo("BOTDOWNLOADER_LINKEDIN", "https://botdownloader.com")),
    GETFVID_FACEBOOK(SiteInfo("GETFVID_FACEBOOK", "https://www.getfvid.com")),
    INSTASAVE_INSTAGRAM(SiteInfo("INSTASAVE_INSTAGRAM", "https://instasave.website")),
    INSTAPHOTODOWNLOADER(SiteInfo("INSTAPHOTODOWNLOADER", "https://instaphotodownloader.com")),
    IMGUR(SiteInfo("IMGUR", "https://imgur.com")),
    BAIDU(SiteInfo("BAIDU", "https://www.baidu.com")),
    XVIDEOS(SiteInfo("XVIDEOS", "https://www.xvideos.com")),
    XNXX(SiteInfo("XNXX", "https://www.xnxx.com")),
    PRNHUB(SiteInfo("PRNHUB", "https://www.pornhub.com")),
    NAVER(SiteInfo("NAVER", "https://tv.naver.com")),
    VLIVE(SiteInfo("VLIVE", "https://www.vlive.tv")),
    XHAMSTER(SiteInfo("XHAMSTER", "https://xhamster.com")),
    IZLESENE(SiteInfo("IZLESENE", "https://www.izlesene.com")),
    REDTUBE(SiteInfo("REDTUBE", "https://www.redtube.com")),
    THUMBZILLA(SiteInfo("THUMBZILLA", "https://www.thumbzilla.com")),
    YOUPORN(SiteInfo("YOUPORN", "https://www.youporn.com")),
    YOUJIZZ(SiteInfo("YOUJIZZ", "https://www.youjizz.com")),
    EPORNER(SiteInfo("EPORNER", "https://www.eporner.com")),
    LIKEE(SiteInfo("LIKEE", "https://likee.video")),
    MXTAKATAK(SiteInfo("MXTAKATAK", "https://www.mxtakatak.com")),
    LINKEDIN(SiteInfo("LINKEDIN", "https://www.linkedin.com")),
    SNAPCHAT(SiteInfo("SNAPCHAT", "https://www.snapchat.com")),
    VK(SiteInfo("VK", "https://vk.com")),
    /**
     * The semicolon closes the entry list; Kotlin needs it before the member declarations that
     * follow.
     */
    TUMBLR(SiteInfo("TUMBLR", "https://www.tumblr.com"));

    /** Other spellings the code uses for siteInfo. */
    fun siteInfo(): SiteInfo = siteInfo

    /**
     * Returns the constant's own SiteInfo, so a baseUrl set through it changes the value every
     * caller of that constant sees.
     */
    fun toSiteInfo(): SiteInfo = siteInfo

    val info: SiteInfo
        get() = siteInfo
}
