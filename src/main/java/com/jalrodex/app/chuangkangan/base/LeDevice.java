/*
 * Holds a device's display name and address, plus a mutable rssi, the last received data and an
 * OAD-support flag.
 */
package com.jalrodex.app.chuangkangan.base;

/**
 * A connected device as the console lists it; one mac is one device.
 */
public class LeDevice {
    private String name;
    private String mac;
    private int rssi;
    private String rxData;
    private boolean oadSupported;

    public LeDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getRxData() {
        return rxData;
    }

    public void setRxData(String rxData) {
        this.rxData = rxData;
    }

    public boolean isOadSupported() {
        return oadSupported;
    }

    public void setOadSupported(boolean oadSupported) {
        this.oadSupported = oadSupported;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the mac alone, so a device whose name or rssi has changed still matches its
        // earlier entry. mac must not be null, because both equals and hashCode call it.
        return o instanceof LeDevice && mac.equals(((LeDevice) o).mac);
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }
}
