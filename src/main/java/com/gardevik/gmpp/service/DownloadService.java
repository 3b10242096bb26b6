/*
 * Downloads files in the background, one worker thread per start request, keyed by the position
 * extra. onStart saves the request extras and starts a thread that asks the server for a download
 * key with getDownloadString and then streams the file with download. It also records the thread,
 * target file and a run flag in static maps under that position. download writes the body to the
 * file path and broadcasts start, progress, done or failure intents whose actions are picked by
 * the type extra. cancelItemDownload and onDestroys clear run flags that the read loop checks
 * between chunks, and when the last thread entry is removed the service stops itself through
 * stopService.
 */
package com.gardevik.gmpp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.gardevik.gmpp.bean.Constants;
import com.gardevik.gmpp.util.ActivityManagerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {

	private final String TAG = "IM";
	private String mFileType;

	public int mPosition;// 以view的角度 导出一个视图在ListView中的位置

	/**
	 * Static, so the three maps are shared by every instance; download removes a position's thread
	 * entry when it ends, and an empty map is the signal to stop the service.
	 */
	private static Map<Integer, Thread> mThreads = new ConcurrentHashMap<Integer, Thread>();// 以ListView的位置为关键字likey的线程任务
	/**
	 * Read by getDownloadString, the read loop and the done check; setting a position's flag to
	 * false makes them skip further work and broadcasts for it.
	 */
	private static Map<Integer, Boolean> mIsRuns = new ConcurrentHashMap<Integer, Boolean>();// 以ListView的位置为关键字likey的标志任务是否取消
	/**
	 * Target file of each position, used by cancelItemDownload and onDestroys to delete partial
	 * output.
	 */
	private static Map<Integer, File> mFiles = new ConcurrentHashMap<Integer, File>();// 以ListView的位置为关键字likey的文件
	private Intent mIntent;
	/**
	 * "file0" to "file3" each select their own broadcast actions; anything else, including the
	 * empty default set in onStart, uses the TalkActivity actions.
	 */
	private String type;// 只用来标记 是哪个类使用的service(是发送、接收还是附件下载)

	private String packageID;// 接收包的ID(接收列表,点击文件下载时使用)
	private String folderID;
	private String fileCount;

	/**
	 * Each start overwrites the instance fields below, and running threads read type, mFileType,
	 * packageID, folderID and fileCount when they broadcast, so those reflect the latest start.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {// 粘性重启时没有intent, 也就没有要下载的文件
			stopSelf();
			return;
		}
		// Registered so other code can reach this instance; stopService removes the entry again.
		ActivityManagerUtil.putObject("DownloadService", this);

		mIntent = intent;
		mFileType = intent.getStringExtra("filetype");// 标识哪种文件类型NetFoldertype或者Personaltype
		mPosition = intent.getIntExtra("position", 0);// 标识viewitem position
		type = intent.getStringExtra("type");// 标识哪个类调用的DownloadService
		if (type == null) {
			type = "";
		}
		packageID = intent.getStringExtra("packageID");
		folderID = intent.getStringExtra("folderID");
		fileCount = intent.getStringExtra("fileCount");

		// The filepath extra is required: new File throws NullPointerException when it is missing.
		String filepath = mIntent.getStringExtra("filepath");
		final File file = new File(filepath);
		// Copied into a final local so the thread keeps this start's position even after a later
		// start changes mPosition.
		final int position = mPosition;
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// A null key, from a failed or cancelled key request, makes download return at
				// once after dropping the thread entry.
				String key = getDownloadString(intent.getIntExtra("FileID", 0),
						position);
				download(
						intent.getIntExtra("FileID", 0),
						intent.getStringExtra("ViewGuid"),
						key == null ? null : "0600" + key, // 下载用的key
						intent.getStringExtra("EditGuid"), intent.getIntExtra(
								"Del", 0), intent.getStringExtra("filepath"),
						position);
				Looper.myLooper().quit();// 下载已结束, loop()随即返回, 线程结束
				Looper.loop();
			}
		};
		thread.start();
		// A second start with the same position replaces the earlier thread, file and flag
		// entries.
		mThreads.put(mPosition, thread);
		mFiles.put(mPosition, file);
		mIsRuns.put(mPosition, true);
	}

	/**
	 * 向服务器请求下载用的key，失败时发送failure广播
	 */
	public String getDownloadString(int fileID, int position) {
		HttpURLConnection urlConn;
		String actionUrl = null;
		StringBuffer actionNetUrl = new StringBuffer();
		String responseStr = null;
		int responseCode = 0;
		try {
			// The key request passes act=13, algo=0600 and the file id; the caller prefixes the
			// returned key with that same 0600.
			actionNetUrl
					.append(Constants.fileServeraddress
							+ "/Services/FileService/urlDownload.ashx?act=13&algo=0600&FileID="
							+ fileID);

			actionUrl = actionNetUrl.toString();

			Log.i("IM", "actionUrl = " + actionUrl);

			URL url = new URL(actionUrl);

			urlConn = (HttpURLConnection) MultiPartFormOutputStream
					.createConnection(url, "GET", null);

			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");

			urlConn.setConnectTimeout(10 * 1000);

			responseCode = urlConn.getResponseCode();
			Log.i("IM", "responseCode = " + responseCode);
			// The whole body is returned, with the trailing newline that convertStreamToString
			// adds after each line.
			if (responseCode == HttpURLConnection.HTTP_OK && mIsRuns.get(position)) {
				responseStr = convertStreamToString(urlConn.getInputStream());
				return responseStr;
			} else if (responseCode > 200 && mIsRuns.get(position)) {
				Intent intent = new Intent();
				intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
				intent.putExtra("type", Constants.DOWNLOADSERVICE);
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Boolean.TRUE.equals treats a position with no entry, already cleared by onDestroys,
			// as not running, without unboxing null.
			if (Boolean.TRUE.equals(mIsRuns.get(position))) {
				Intent intent = new Intent();
				intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
				intent.putExtra("type", Constants.DOWNLOADSERVICE);
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		}
		return null;
	}

	/**
	 * Appends "\n" after each line, so a body "abc" becomes "abc\n" and CRLF line ends come out as
	 * "\n"; on a read error the text gathered so far is returned, and the stream is closed in
	 * every case.
	 */
	public String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public void download(int fileID, String viewGuid, String key,
			String editGuid, int del, String filepath, int position) {
		// Early exit for a missing key or a cancelled position: the thread entry is dropped and
		// the service stops once none remain.
		if (key == null || !mIsRuns.get(position)) {
			mThreads.remove(position);
			if (mThreads.isEmpty()) {
				this.stopService(mIntent);
			}
			return;
		}
		HttpURLConnection urlConn;
		String actionUrl = null;
		StringBuffer actionNetUrl = new StringBuffer();
		int responseCode = 0;

		try {
			actionNetUrl.append(Constants.fileServeraddress
					+ "/Services/FileService/urlDownload.ashx?");
			actionNetUrl.append("FileID=" + fileID);
			actionNetUrl.append("&ViewGuid=" + viewGuid);
			actionNetUrl.append("&Key=" + key);

			actionUrl = actionNetUrl.toString();

			Log.i("IM", "actionUrl = " + actionUrl);

			URL url = new URL(actionUrl);

			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("GET");
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");

			urlConn.setChunkedStreamingMode(512 * 1024);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.connect();
			urlConn.setConnectTimeout(10 * 1000);

			responseCode = urlConn.getResponseCode();
			Log.i("IM", "responseCode = " + responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK && mIsRuns.get(position)) {
				Intent intent = new Intent();
				/** 获得输入流 */
				InputStream in = urlConn.getInputStream(); // 转动下载图片流的转轴，将网络里的文件，映像成流
				// 获得文件长度
				int totalsize = urlConn.getContentLength();
				intent.putExtra("totalsize", totalsize);
				intent.putExtra("position", position);
				// For type "file1" the action ends in Start1; this intent object is reused for the
				// progress and done broadcasts, so extras put here stay on it.
				if (this.type.equals("file0")) {
					intent.setAction("com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.Start0");
				} else if (this.type.equals("file1")) {
					intent.setAction("com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.Start1");
				} else if (this.type.equals("file2")) {
					intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.Start2");
				} else if (this.type.equals("file3")) {
					intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.Start3");
				} else {
					intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Start");
				}
				sendBroadcast(intent);

				/** 设置保存路径 */
				File netfile = new File(filepath);
				if (!netfile.getParentFile().exists()) {
					netfile.getParentFile().mkdirs();
				}
				/** 获得文件输出流 */
				FileOutputStream out = new FileOutputStream(netfile);
				/** 缓存空间100KB */
				final int MAX_BUFFER_SIZE = 1024 * 100;

				int read = 0;

				byte[] buffer = new byte[MAX_BUFFER_SIZE];// 100KB存储空间，缓存centent信息

				Log.i("IM", "start receive file");

				// While the user is not logged in nothing is read: the file is created empty and
				// closed, and no done broadcast follows because that check also needs the login
				// state.
				if (Constants.currentLoginState) {
					// 给出信封，让转动流的转轴，把流中的数据，填充到信封上。
					while ((read = in.read(buffer)) != -1 && isRun && this.mIsRuns.get(position)) {
						// 把填充好信封拆开，结果读出的有效数据，写到本地文件中
						out.write(buffer, 0, read);

						if (this.type.equals("file0")) {
							intent.setAction("com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.Progress0");
						} else if (this.type.equals("file1")) {
							intent.setAction("com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.Progress1");
						} else if (this.type.equals("file2")) {
							intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.Progress2");
						} else if (this.type.equals("file3")) {
							intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.Progress3");
						} else {
							intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Progress");
						}
						if (!destroyed && this.mIsRuns.get(position)) {
							// The file's length on disk after the write, so listeners see
							// cumulative bytes, for example 102400 after one full buffer.
							intent.putExtra("size", (int) netfile.length());
							intent.putExtra("fileID", fileID);
							intent.putExtra("position", position);
							sendBroadcast(intent);
						}

					}
					// 一定要加flush(). 必须刷新缓存区
					// 否则最后一部分数据没有写入文件里面去
					out.flush();
				}
				Log.i("IM", "stop receive file");
				Log.i("IM", "netfile = " + netfile.length());
				in.close(); // 将流关闭，打烊
				out.close();// 将文件流关闭，打烊

				// Done is sent only when the download was neither destroyed nor cancelled and the
				// user is still logged in; it carries the request details so the listener can
				// locate the file and its package.
				if (isRun && Constants.currentLoginState && this.mIsRuns.get(position)) {
					if (this.type.equals("file0")) {
						intent.setAction("com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.Done0");
					} else if (this.type.equals("file1")) {
						intent.setAction("com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.Done1");
					} else if (this.type.equals("file2")) {
						intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.Done2");
					} else if (this.type.equals("file3")) {
						intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.Done3");
					} else {
						intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Done");
					}

					intent.putExtra("type", Constants.DOWNLOADSERVICE);
					intent.putExtra("filepath", netfile.getPath());
					intent.putExtra("filetype", mFileType);
					intent.putExtra("fileID", fileID);
					intent.putExtra("viewGuid", viewGuid);
					intent.putExtra("packageID", packageID);// 接收包的ID(接收列表
					// ,点击文件下载时使用)
					intent.putExtra("folderID", folderID);
					intent.putExtra("fileCount", fileCount);
					intent.putExtra("position", position);
					sendBroadcast(intent);
				}

			} else if (responseCode > 200 && this.mIsRuns.get(position)) {
				sendFailure(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (isRun && Boolean.TRUE.equals(this.mIsRuns.get(position))) {// 网络错误: 删除不完整的文件, 发送failure广播
				// The partial file is deleted only when the download was still wanted; after
				// cancel or destroy it was already deleted there.
				new File(filepath).delete();
				sendFailure(position);
			}
		} finally {
			// After onDestroys the maps are already cleared, so the first download to finish only
			// resets destroyed; later ones take the normal branch and stop the service once the
			// thread map is empty.
			if (!destroyed) {
				mThreads.remove(position);
				if (mThreads.isEmpty()) {
					this.stopService(mIntent);
				}
			} else {
				destroyed = false;
			}
		}
	}

	// 下载失败: 按使用者类型发送failure广播
	private void sendFailure(int position) {
		// For type "file2" the action ends in failure2; filetype and position let the listener
		// find the list item.
		Intent intent = new Intent();
		if (this.type.equals("file0")) {
			intent.setAction("com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.failure0");
		} else if (this.type.equals("file1")) {
			intent.setAction("com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.failure1");
		} else if (this.type.equals("file2")) {
			intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.failure2");
		} else if (this.type.equals("file3")) {
			intent.setAction("com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.failure3");
		} else {
			intent.setAction("com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure");
		}
		intent.putExtra("type", Constants.DOWNLOADSERVICE);
		intent.putExtra("filetype", mFileType);
		intent.putExtra("position", position);
		sendBroadcast(intent);
	}

	/**
	 * Acts only on positions with a run flag: clearing it stops the read loop after its current
	 * chunk and suppresses done, and the file is deleted right away; the thread entry is removed
	 * later by download's finally block.
	 */
	public void cancelItemDownload(int position) {
		if (mIsRuns != null && mFiles != null) {
			if (mIsRuns.get(position) != null) {
				mIsRuns.put(position, false);

				File file = mFiles.get(position);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Walks integer keys from 0 up to the map size minus one, clearing the flag of each key
	 * present.
	 */
	private void cancelAllDownload() {
		if (mIsRuns != null) {
			int size = mIsRuns.size();
			for (int i = 0; i < size; i++) {
				if (mIsRuns.get(i) != null) {
					mIsRuns.put(i, false);
				}
			}
		}
	}

	@Override
	public boolean stopService(Intent name) {
		ActivityManagerUtil.remove("DownloadService");
		return super.stopService(name);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	boolean destroyed;
	/**
	 * Cleared only by onDestroys and never set back, so every later read loop and done check on
	 * this instance stops too.
	 */
	private boolean isRun = true;

	/**
	 * Flags are set first so running loops stop and skip broadcasts; then each tracked file is
	 * deleted and its thread interrupted, the maps are cleared, the request fields reset and the
	 * service stopped.
	 */
	public void onDestroys() {
		destroyed = true;
		this.isRun = false;
		try {
			if (mThreads != null && !mThreads.isEmpty()) {
				for (Map.Entry<Integer, Thread> entry : mThreads.entrySet()) {
					int key = entry.getKey();
					Thread value = entry.getValue();

					File file = mFiles.get(key);
					if (file.exists()) {
						file.delete();
					}
					value.interrupt();
				}
			}
			this.cancelAllDownload();
			if (mIsRuns != null) {
				mIsRuns.clear();
			}

			if (mThreads != null) {
				mThreads.clear();
			}

			if (mFiles != null) {
				mFiles.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFileType = null;
		mPosition = 0;
		type = null;
		packageID = null;
		folderID = null;
		fileCount = null;

		this.stopService(mIntent);
	}

}
