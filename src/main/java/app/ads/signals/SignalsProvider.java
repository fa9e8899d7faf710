/*
 * Collects ad query signals for lists of interstitial and rewarded ad units and reports them as
 * one JSON string. collectSignals registers one pending task per ad unit on a CompletionCounter.
 * loadQueryInfo stores a fresh SignalBucket in the shared static cache before starting generation,
 * and its SignalsCallback fills the bucket and completes the task. The listener attached
 * afterwards reads every cached bucket and builds the result.
 */
package app.ads.signals;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.SignalsCache;

import com.facebook.appevents.CompletionCounter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.services.ads.gmascar.handlers.SignalsHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import scar.SignalsSource;

public final class SignalsProvider implements SignalsSource {
   public static SignalsCache cache;

   public SignalsProvider(@NonNull SignalsCache cache) {
      // The cache is static, so each new instance replaces the cache that every earlier instance
      // and collector reads.
      SignalsProvider.cache = cache;
   }

   public void loadQueryInfo(@NonNull Context context, @NonNull String adUnitId, @NonNull AdFormat adFormat, @NonNull CompletionCounter callback) {
      AdRequest request = new AdRequest.Builder().build();
      SignalBucket bucket = new SignalBucket(adUnitId);
      SignalsCallback handler = new SignalsCallback(bucket, callback, 0);

      // Buckets are keyed by ad unit id, so a repeated id replaces the earlier bucket, and the
      // shown code never removes entries.
      cache.entries.put(adUnitId, bucket);
      QueryInfo.generate(context, adFormat, request, handler);
   }

   @Override
   public void collectSignals(@NonNull Context context, String[] interstitialIds, String[] rewardedIds, SignalsHandler handler) {
      CompletionCounter callback = new CompletionCounter(2, null);
      for (String adUnitId : interstitialIds) {
         // There is one register per ad unit, so for two interstitial ids and one rewarded id the
         // counter waits on three completions.
         callback.register();
         loadQueryInfo(context, adUnitId, AdFormat.INTERSTITIAL, callback);
      }

      for (String adUnitId : rewardedIds) {
         callback.register();
         loadQueryInfo(context, adUnitId, AdFormat.REWARDED, callback);
      }

      callback.setListener(new SignalsCollector(handler));
   }

   public final class SignalsCollector implements Runnable {
      public SignalsHandler handler;

      public SignalsCollector(SignalsHandler handler) {
         this.handler = handler;
      }

      @Override
      public void run() {
         HashMap<String, String> hashMap = new HashMap<>();
         String error = null;
         for (Map.Entry<String, SignalBucket> entry : cache.snapshot().entrySet()) {
            SignalBucket signalBucket = entry.getValue();
            // A failed bucket still adds its ad unit id, mapped to null, and the error kept is the
            // last one met in the snapshot's iteration order.
            hashMap.put(signalBucket.adUnitId, signalBucket.queryInfo != null ? signalBucket.queryInfo.getQuery() : null);
            String bucketError = signalBucket.error;
            if (bucketError != null) {
               error = bucketError;
            }
         }

         if (hashMap.size() > 0) {
            JSONObject jsonObject = new JSONObject(hashMap);
            handler.onSignalsCollected(jsonObject.toString());
         } else if (error == null) {
            handler.onSignalsCollected("");
         } else {
            handler.onSignalsCollectionFailed(error);
         }
      }
   }
}
