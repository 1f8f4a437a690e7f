package com.sunmi.sunmiopenservice;

interface IPhoneServiceInterface {
    String getFullIccSerialNumber(int slotId);
    void startNetworkQuery();
}
