/*
 * Receives an HTTP ad request's outcome: the response, or an IOException.
 */
package adloader;

import java.io.IOException;

import org.json.JSONException;

public interface AdProviderCallback {

  void onSuccess(HttpResponse httpResponse) throws JSONException;

  void onError(IOException throwable);

}
