/*
 * Callbacks for changes to the local device list and for errors tied to a device or a session.
 */
package com.aldefen.libbox;

public interface USBLocalProviderHandler {
    void onLocalDevicesChanged();
    void onDeviceError(String device_uid, String code, String message);
    void onSessionError(String session_id, String message);
}
