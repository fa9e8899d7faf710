/*
 * Subclass of RewardedAdLoadCallback that adds no behavior of its own.
 */
package ads;

import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public final class RewardedLoadListener extends RewardedAdLoadCallback {}
