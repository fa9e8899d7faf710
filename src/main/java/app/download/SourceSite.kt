/*
 * Enumerates the source sites, pairing each with a SiteInfo built from an upper-case name and a
 * second string. For every entry after the first, that second string is built when the enum class
 * initializes: a hex literal is passed to HexUtils.hexToBytes and the resulting bytes are read as
 * text with CharsetConstants.charset.
 */
package app.download

import app.download.utils.HexUtils
import app.util.CharsetConstants

enum class SourceSite(val source: SiteInfo) {
    /**
     * Takes its second string directly instead of decoding one from hex.
     */
    ALL_DOWNLOADER(SiteInfo("ALL", "")),
    TWITTER(SiteInfo("TWITTER", String(HexUtils.hexToBytes("68747470733A2F2F747769747465722E636F6D"), charset = CharsetConstants.charset))),
    INSTAGRAM(SiteInfo("INSTAGRAM", String(HexUtils.hexToBytes("68747470733A2F2F7777772E696E7374616772616D2E636F6D"), charset = CharsetConstants.charset))),
    TIKTOK(SiteInfo("TIKTOK", String(HexUtils.hexToBytes("68747470733A2F2F7777772E74696B746F6B2E636F6D"), charset = CharsetConstants.charset))),
    DAILYMOTION(SiteInfo("DAILYMOTION", String(HexUtils.hexToBytes("68747470733A2F2F7777772E6461696C796D6F74696F6E2E636F6D"), charset = CharsetConstants.charset))),
    VK(SiteInfo("VK", String(HexUtils.hexToBytes("68747470733A2F2F766B2E636F6D"), charset = CharsetConstants.charset))),
    PINTEREST(SiteInfo("PINTEREST", String(HexUtils.hexToBytes("68747470733A2F2F70696E7465726573742E636F6D"), charset = CharsetConstants.charset))),
    VIMEO(SiteInfo("VIMEO", String(HexUtils.hexToBytes("68747470733A2F2F76696D656F2E636F6D"), charset = CharsetConstants.charset))),
    FACEBOOK(SiteInfo("FACEBOOK", String(HexUtils.hexToBytes("68747470733A2F2F7777772E66616365626F6F6B2E636F6D"), charset = CharsetConstants.charset))),
    /**
     * Uses the same hex literal as the third entry, so both get identical second strings and
     * differ only in name.
     */
    INSTAGRAM_STORY(SiteInfo("INSTAGRAM_STORY", String(HexUtils.hexToBytes("68747470733A2F2F7777772E696E7374616772616D2E636F6D"), charset = CharsetConstants.charset))),
}
