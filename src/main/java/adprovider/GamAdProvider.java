/*
 * Exposes a shared INSTANCE built by passing "gam" and null upward.
 */
package adprovider;

import com.pelririx.android.stats.ads.AdProvider;

public final class GamAdProvider extends AdProvider {

  public static final GamAdProvider INSTANCE = new GamAdProvider();

  public GamAdProvider() {
    super("gam", null);
  }
}
