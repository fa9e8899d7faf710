package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.databinding.PinLoginBinding
import app.download.utils.ViewUtils
import app.handlers.PrivateFolderClickListener
import app.prefs.AppPreferences
import download.video.tiktok.nowatermark.tiktokdownloader.R

/**
 * The private folder's PIN: sets it with a recovery text (first time, or extra mode "change_pin"),
 * checks it before the private files open, and shows a forgotten PIN to whoever types the recovery
 * text. The buttons are PrivateFolderClickListener's modes: 0 close, 1 save PIN and recovery text,
 * 2 show the PIN for the recovery text, 3 open the forgot-PIN panel.
 */
class PrivateFolderLoginActivity : AppCompatActivity() {
    lateinit var binding: PinLoginBinding

    /** The PIN typed while setting one, saved by mode 1 together with the recovery text. */
    @JvmField
    var pin = ""

    /** "change_pin" when the private folder asks for a new PIN, else null. */
    var mode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.init(applicationContext)
        val root = layoutInflater.inflate(R.layout.pin_login, null, false)
        setContentView(root)
        binding = PinLoginBinding.bind(root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.private_folder)

        mode = intent.getStringExtra("mode")
        val storedPin = AppPreferences.prefs.getString("private_folder_pin", null)
        val settingPin = storedPin.isNullOrEmpty() || mode == "change_pin"
        binding.titleText.setText(if (settingPin) R.string.set_pin else R.string.enter_pin)
        binding.subtitleText.visibility = if (settingPin) View.GONE else View.VISIBLE

        binding.cancelButton.setOnClickListener(PrivateFolderClickListener(this, 0))
        binding.confirmButton.setOnClickListener(PrivateFolderClickListener(this, 1))
        binding.resendButton.setOnClickListener(PrivateFolderClickListener(this, 2))
        binding.subtitleText.setOnClickListener(PrivateFolderClickListener(this, 3))

        binding.pinView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val typed = s?.toString() ?: return
                if (typed.length < binding.pinView.itemCount) return
                if (settingPin) {
                    // The PIN is kept until the recovery text is saved with it.
                    pin = typed
                    binding.errorLayout.visibility = View.GONE
                    binding.titleText.setText(R.string.set_recovery_text)
                    binding.loadingLayout.visibility = View.VISIBLE
                    autoOpenPinViewKeyboard(binding.editTextRecoveryText)
                } else if (typed == storedPin) {
                    startActivity(Intent(this@PrivateFolderLoginActivity, PrivateFolderDownloadedFilesActivity::class.java))
                    finish()
                } else {
                    Toast.makeText(this@PrivateFolderLoginActivity, getString(R.string.wrong_pin), Toast.LENGTH_SHORT).show()
                    s.clear()
                }
            }
        })
        autoOpenPinViewKeyboard(binding.pinView)
    }

    fun autoOpenPinViewKeyboard(view: View) {
        ViewUtils.requestFocusWhenReady(view)
    }

    /** After the forgotten PIN was shown: leaves the forgot-PIN panel for the PIN panel. */
    fun showExitDialog() {
        binding.timerLayout.visibility = View.GONE
        binding.errorLayout.visibility = View.VISIBLE
        binding.titleText.setText(R.string.enter_pin)
        autoOpenPinViewKeyboard(binding.pinView)
    }
}
