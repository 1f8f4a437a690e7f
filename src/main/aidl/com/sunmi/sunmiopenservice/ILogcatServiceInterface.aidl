package com.sunmi.sunmiopenservice;

interface ILogcatServiceInterface {
    boolean isAllowGetSystemLog();
    int logcat(String command);
    int getPidByName(String packageName);
}
