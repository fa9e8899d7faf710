/*
 * Subclass of RewardedAdCallback that adds no behavior of its own.
 */
package ads;

import com.google.android.gms.ads.rewarded.RewardedAdCallback;

public final class RewardedListener extends RewardedAdCallback {}
