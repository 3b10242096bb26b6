/*
 * Plain holder for one page's name and address, both null until set.
 */
package com.gardevik.gmpp.widget;

/**
 * 多窗口列表中的一个网页: 名称和地址
 */
public class WebviewItem {

    private String webName;

    private String webUrl;

    public String getWebName() {
        return webName;
    }

    public void setWebName(String webName) {
        this.webName = webName;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
