/*
 * Dialog click listener that ignores every click, whatever the button.
 */
package app.handlers

import android.content.DialogInterface

class NoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
    }
}
