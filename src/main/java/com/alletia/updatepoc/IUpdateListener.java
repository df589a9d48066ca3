/*
 * Receives ApiService's check outcome: update details, a no-update message or a connection
 * failure.
 */
package com.alletia.updatepoc;

public interface IUpdateListener {
    void onUpdateAvailable(String installationType, String version, String importance, String url);

    void onNoUpdate(String message);

    void onNoConnection();
}
