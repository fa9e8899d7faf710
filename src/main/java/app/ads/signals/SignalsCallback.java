/*
 * Receives the result of a QueryInfo generation request and stores it on an owner object: the
 * error text on failure, the QueryInfo on success. It then calls complete() on the shared
 * CompletionCounter. The type code picks the owner's class for the cast. In every branch the field
 * is written before complete(), so whatever runs on completion already sees the result.
 */
package app.ads.signals;

import androidx.annotation.NonNull;

import com.facebook.appevents.CompletionCounter;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import interstitial.InterstitialSignals;
import rewarded.RewardedSignals;

public final class SignalsCallback extends QueryInfoGenerationCallback {
   // 0: SignalBucket, 1: InterstitialSignals, otherwise RewardedSignals
   public final int type;
   public CompletionCounter callback;
   /**
    * The owner is cast by type only when a result arrives, so an owner of the wrong class fails
    * there with a ClassCastException rather than at construction.
    */
   public Object owner;

   public SignalsCallback(Object owner, CompletionCounter callback, int type) {
      this.type = type;
      this.callback = callback;
      this.owner = owner;
   }

   @Override
   public void onFailure(@NonNull String error) {
      switch (this.type) {
         case 0:
            ((SignalBucket) this.owner).error = error;
            this.callback.complete();
            return;
         case 1:
            ((InterstitialSignals) this.owner).error = error;
            this.callback.complete();
            return;
         default:
            ((RewardedSignals) this.owner).error = error;
            this.callback.complete();
            return;
      }
   }

   @Override
   public void onSuccess(@NonNull QueryInfo queryInfo) {
      switch (this.type) {
         case 0:
            ((SignalBucket) this.owner).queryInfo = queryInfo;
            this.callback.complete();
            return;
         case 1:
            ((InterstitialSignals) this.owner).queryInfo = queryInfo;
            this.callback.complete();
            return;
         default:
            ((RewardedSignals) this.owner).queryInfo = queryInfo;
            this.callback.complete();
            return;
      }
   }
}
