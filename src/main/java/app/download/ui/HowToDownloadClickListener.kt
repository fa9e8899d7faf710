package app.download.ui

import android.content.Intent
import app.config.AppConfig
import android.view.View
import download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro.HelpIntroActivity

/** The sheet's "how to download" button: opens the help pages. */
class HowToDownloadClickListener(private val sheet: DownloadOptionsSheet) : View.OnClickListener {
    override fun onClick(v: View?) {
        sheet.activity.startActivity(Intent(sheet.activity, HelpIntroActivity::class.java).putExtra("type", AppConfig.selectedSite.name))
    }
}
