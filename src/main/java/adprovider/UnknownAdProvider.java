/*
 * Exposes a shared INSTANCE and hands "unknown" and null to the AdProvider constructor.
 */
package adprovider;

import com.pelririx.android.stats.ads.AdProvider;

public final class UnknownAdProvider extends AdProvider {

  public static final UnknownAdProvider INSTANCE = new UnknownAdProvider();

  public UnknownAdProvider() {
    super("unknown", null);
  }
}
