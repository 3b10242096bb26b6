/*
 * Plain holder for version-check data: a download path and three version strings. Values are set
 * and read only through setters and getters, with no parsing or comparison done here, and any
 * field never set stays null.
 */
package com.gardevik.gmpp.bean;

public class VersionBean {

    private String downPath;
    private String versionAgreeSn;
    private String versionInfo;
    private String versionSn;

    public String getDownPath() {
        return downPath;
    }

    public void setDownPath(String downPath) {
        this.downPath = downPath;
    }

    public String getVersionSn() {
        return versionSn;
    }

    public void setVersionSn(String versionSn) {
        this.versionSn = versionSn;
    }

    public String getVersionAgreeSn() {
        return versionAgreeSn;
    }

    public void setVersionAgreeSn(String versionAgreeSn) {
        this.versionAgreeSn = versionAgreeSn;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }
}
