/*
 * Holds one rewarded load callback and one rewarded ad callback, both created in the constructor.
 */
package ads;

public final class RewardedAds {

  public RewardedLoadListener loadCallback;
  public RewardedListener rewardedCallback;

  public RewardedAds() {
    loadCallback = new RewardedLoadListener();
    rewardedCallback = new RewardedListener();
  }
}
