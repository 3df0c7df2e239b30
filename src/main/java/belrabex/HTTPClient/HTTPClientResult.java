/*
 * Callbacks HTTPClient uses to report headers, completion, HTTP error status, repeated
 * authentication failure, or transport errors.
 */
package belrabex.HTTPClient;

import java.util.HashMap;

public interface HTTPClientResult {
    void onNoAccessError();
    void onHttpError(int statusCode, byte[] content);
    void onError(byte[] content);
    void onGotHeaders(HashMap<String, String> headers);
    void onRequestComplete(int statusCode, byte[] content);
}
