/*
 * Supplies one shared dialog show listener that ignores every show event.
 */
package app.download.utils;

import android.content.DialogInterface;

public final class EmptyShowListener implements DialogInterface.OnShowListener {

   public static final EmptyShowListener instance = new EmptyShowListener();

   @Override
   public void onShow(final DialogInterface dialog) {
      // no - op
   }
}
