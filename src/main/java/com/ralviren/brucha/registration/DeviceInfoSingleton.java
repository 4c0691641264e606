/*
 * Holds the one DeviceInfo the app shares between screens; it stays null until
 * RegistrationActivity's registration answer sets it.
 */
package com.ralviren.brucha.registration;

public class DeviceInfoSingleton {
    private static DeviceInfoSingleton instance;
    private DeviceInfo deviceInfo;

    public static synchronized DeviceInfoSingleton getInstance() {
        // The instance is made on first use, under the class lock, so two threads asking at once
        // still get the same instance.
        if (instance == null) instance = new DeviceInfoSingleton();
        return instance;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
