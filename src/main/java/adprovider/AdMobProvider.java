/*
 * Exposes a shared INSTANCE and passes "admob" and null to the AdProvider constructor.
 */
package adprovider;

import com.pelririx.android.stats.ads.AdProvider;

public final class AdMobProvider extends AdProvider {

  public static final AdMobProvider INSTANCE = new AdMobProvider();

  public AdMobProvider() {
    super("admob", null);
  }
}
