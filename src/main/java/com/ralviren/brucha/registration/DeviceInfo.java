package com.ralviren.brucha.registration;

/**
 * The registered device and its user, as the server's Registration answer gives them.
 */
public class DeviceInfo {
    /**
     * The field names are the JSON keys Gson fills them from.
     */
    public String user_id;
    public String user_name;
    public String device_id;
    public String new_version_available;
    public String app_download_link;
    public String app_download_direct;
}
