/*
 * Receives the log stream's events: connect success, failure and retry, each received line, and
 * read errors.
 */
package com.sunmi.sunmiopenservice.logcat;

import java.io.IOException;

public interface SunmiSocketCallback {
    void onConnectSuccess();

    void onConnectError(IOException e);

    void onConnectRetry();

    void onReceive(String message);

    void onReceiveError(IOException e);
}
