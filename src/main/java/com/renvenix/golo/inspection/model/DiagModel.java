/*
 * Carries the settings of one diagnostic session through plain getters and setters with no checks:
 * a file path, serial number, mode, version, latitude and longitude kept as text, a user ID and a
 * token.
 */
package com.renvenix.golo.inspection.model;

public class DiagModel {
    private String filePath;
    private String serialNo ;
    private int mode;
    private String version;

    private String latitude;
    private String longitude;

    private String userId;
    private String token;

    /**
     * The constructor takes version fourth, between mode and latitude, so callers must pass
     * arguments in that order even though the assignments below run in a different order.
     */
    public DiagModel(String filePath, String serialNo, int mode,
                     String version, String latitude, String longitude, String userId,
                     String token) {
        super();
        this.filePath = filePath;
        this.serialNo = serialNo;
        this.mode = mode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.userId = userId;
        this.token = token;
        this.version = version;
    }

    /**
     * Leaves every String null and mode at 0 until the setters are called.
     */
    public DiagModel() {
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "DiagModel [filePath=" + filePath + ", serialNo=" + serialNo
                + ", mode=" + mode + ", version=" + version + ", latitude="
                + latitude + ", longitude=" + longitude + ", userId=" + userId
                + ", token=" + token + "]";
    }
}
