/*
 * Callback that reports the amount downloaded against the total file size.
 */
package com.gardevik.gmpp.widget;

/**
 * 进度条目状态接口
 */
public interface DownloadProssesListener {
    public void refleshProcess(long process, int filesize);
}
