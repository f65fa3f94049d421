/*
 * Session callbacks for readiness with a remote handle, URB requests, errors, and aborts that
 * carry a status.
 */
package com.aldefen.libbox;

public interface USBProviderHandler {
    void onReady(String session_id, String remote_handle);
    void onURBRequest(USBURBRequest request);
    void onError(String session_id, String message);
    void onAbort(String session_id, int status);
}
