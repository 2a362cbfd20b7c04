/*
 * Downloads an update APK in the background and can resume, keeping progress in a sidecar file
 * named after the APK plus ".cfg". doInBackground first asks the server for the full length and
 * reconciles it with any partial file and sidecar. It then requests the rest with a Range header
 * and appends it, publishing percentages to the notification manager. onPostExecute offers the
 * finished APK for install, or stores total and offset in the sidecar so that a later run
 * continues.
 */
package com.jalvedex.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalvedex.Papaya;
import com.jalvedex.analytics.GATrackWrapper;
import com.jalvedex.db.PPYCheckinEventDB;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.view.OverlayCustomDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PPYUpdateDownloadTask extends AsyncTask<Integer, Integer, String> {

	/**
	 * When true, a finished download is logged as an ad event and sent straight to the installer
	 * with no confirmation dialog.
	 */
	private boolean download_from_checkin_ad = false;
	private int aid;
	private int pos;
	private String imgurl;
	
	public PPYUpdateDownloadTask(Context context, String urlstr,
			String apkpath, PPYUpdateNotificationManager nm, boolean from_checkin_ad, int pda_id, int pda_pos, String img) {
		this.context = context;
		this.urlstr = urlstr;
		this.file = new File(apkpath);
		this.cfgfile = new File(apkpath + ".cfg");
		this.nm = nm;
		total = 0;
		offset = 0;
		download_from_checkin_ad = from_checkin_ad;
		pos = pda_pos;
		aid = pda_id;
		imgurl = img;
	}

	private Context context;
	private String urlstr;
	private File file;
	private File cfgfile;
	private PPYUpdateNotificationManager nm;
	/**
	 * Boxed, so onPostExecute compares them with equals. Both stay 0 when the first request fails,
	 * which onPostExecute treats as nothing to save.
	 */
	private Integer total;
	private Integer offset;
	private boolean ispause;

	/**
	 * Hands the APK to the system installer through ACTION_VIEW with the APK MIME type;
	 * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an activity.
	 */
	private void openFile() {
		try {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			LogUtils.e("Update Service failed to open file:%s", e.toString());
		}
	}

	/**
	 * Little-endian: 300 (0x12C) becomes bytes 0x2C, 0x01, 0, 0. bytesToInt reverses this and
	 * masks each byte to undo sign extension.
	 */
	public static byte[] intToByte(int i) {
		byte[] bt = new byte[4];
		bt[0] = (byte) (0xff & i);
		bt[1] = (byte) ((0xff00 & i) >> 8);
		bt[2] = (byte) ((0xff0000 & i) >> 16);
		bt[3] = (byte) ((0xff000000 & i) >> 24);
		return bt;
	}

	public static int bytesToInt(byte[] bytes) {
		int addr = bytes[0] & 0xFF;
		addr |= ((bytes[1] << 8) & 0xFF00);
		addr |= ((bytes[2] << 16) & 0xFF0000);
		addr |= ((bytes[3] << 24) & 0xFF000000);
		return addr;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Integer... params) {
		HttpURLConnection con;
		int length;
		try {
			URL url = new URL(urlstr);
			con = (HttpURLConnection) url.openConnection();
			con.connect();
			int code = con.getResponseCode();
			LogUtils.i("getResponseCode : %d", code);
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtils.e("Update Service response code:%d  url:%s",
						con.getResponseCode(), urlstr);
				con.disconnect();
				return null;
			}
			// Only the length is taken from this first request; getContentLength gives -1 when the
			// server sends none.
			length = con.getContentLength();
			con.disconnect();
		} catch (Exception e) {
			LogUtils.e("PPYUpdateDownloadTask http connection : %s", e.toString());
			return null;
		}
		try {
			// The sidecar holds total and then offset as two 4-byte ints. A changed server length,
			// or a file size other than the saved offset, restarts the download from zero.
			if (file.exists() && cfgfile.exists()) {
				FileInputStream fis = new FileInputStream(cfgfile);
				byte[] buf = new byte[4];
				fis.read(buf, 0, 4);
				total = PPYUpdateDownloadTask.bytesToInt(buf);
				fis.read(buf, 0, 4);
				offset = PPYUpdateDownloadTask.bytesToInt(buf);
				fis.close();
				if (total != length) {
					file.delete();
					file.createNewFile();
					total = length;
					offset = 0;

				} else {
					FileInputStream fis1 = new FileInputStream(file);
					// available() on a fresh file stream is used as the file's size.
					int offset_f = fis1.available();
					fis1.close();
					if (offset_f != offset) {
						offset = 0;
						file.delete();
						file.createNewFile();
						total = length;
					}
				}

			} else if (file.exists() && (!cfgfile.exists())) {
				// A file with no sidecar counts as complete when its size equals the server
				// length, and offset equal to total then makes onPostExecute finish it.
				FileInputStream fis = new FileInputStream(file);
				int size = fis.available();
				fis.close();
				if (size == length) {
					total = offset = length;
					return null;
				} else {
					file.delete();
					file.createNewFile();
					offset = 0;
					total = length;
				}
			} else {
				// Anything else starts fresh with an empty file and sidecar.
				if (file.exists()) {
					file.delete();
				}
				if (cfgfile.exists()) {
					cfgfile.delete();
				}
				file.createNewFile();
				cfgfile.createNewFile();
				total = length;
				offset = 0;
			}
		} catch (Exception e) {
			LogUtils.e("PPYUpdateDownloadTask file init : %s", e.toString());
			return null;
		}
		LogUtils.d("Update Service downloading total:%d offset:%d", total,
				offset);
		try {
			URL url = new URL(urlstr);
			con = (HttpURLConnection) url.openConnection();
			// Asks for bytes from offset to the end; only a 206 Partial Content reply is appended
			// to the file.
			String sProperty = "bytes=" + offset + "-";
			con.setRequestProperty("RANGE", sProperty);
			con.connect();
			int statuscode = con.getResponseCode();
			LogUtils.i("status code : %d", statuscode);
			LogUtils.i("offset:%d\ttotal:%d", offset, total);
			if (statuscode == 206) {
				InputStream is = con.getInputStream();
				FileOutputStream fos = new FileOutputStream(file, true);
				byte[] buf = new byte[10240];
				int num_read = 0;
				while ((num_read = is.read(buf)) > 0) {
					offset += num_read;
					fos.write(buf, 0, num_read);
					fos.flush();
					// Example: offset 5120 of total 10240 publishes 50. The pause flag is read
					// after each chunk, so cancelTask takes effect within one 10240-byte buffer.
					publishProgress((offset * 100) / total);
					if (ispause) {
						break;
					}
				}
				con.disconnect();
				fos.close();
				is.close();
				return null;
			} else {
				LogUtils.e("PPYUpdateDownloadTask service doesn't support redownload");
				con.disconnect();
			}
		} catch (Exception e) {
			LogUtils.e("PPYUpdateDownloadTask downloading : %s", e.toString());
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		nm.updateNotify(progress[0]);
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(String result) {
		LogUtils.d("Update Service onPostExecute total:%d offset:%d", total,
				offset);
		nm.cancelNotify();

		// Complete: the install is offered, then the sidecar is removed since there is nothing
		// left to resume.
		if (total != 0 && offset.equals(total)) {
			LogUtils.d("Update Service APK has downloaded");
			try {
				if (file.exists()){
					onFinished();
				}
			} catch (Exception e) {
				LogUtils.e("Update Service error on finished:%s", e.toString());
			}
			if (cfgfile.exists()) {
				cfgfile.delete();
			}
		} else if (total != 0) {
			// Partial: progress is saved so the next run's Range request starts at offset.
			try {
				LogUtils.d(
						"Update Service ready to write to config file total:%d offset:%d",
						total, offset);
				FileOutputStream fos = new FileOutputStream(cfgfile);
				fos.write(PPYUpdateDownloadTask.intToByte(total), 0, 4);
				fos.write(PPYUpdateDownloadTask.intToByte(offset), 0, 4);
				fos.flush();
				fos.close();

			} catch (Exception e) {
				LogUtils.e("Update Service failed to write config file : %s",
						e.toString());
			}
		}
		super.onPostExecute(result);
	}

	public void cancelTask() {
		ispause = true;

	}

	/**
	 * Normal updates ask first through an overlay dialog and track the choice, while ad downloads
	 * are tracked and opened at once.
	 */
	private void onFinished() {
		if (!download_from_checkin_ad) {
			OverlayCustomDialog.Builder customBuilder = new OverlayCustomDialog.Builder(
					context);
			customBuilder.setTitle(Papaya.getString("update_title"));
			customBuilder.setMessage(Papaya.getString("update_message"));
			customBuilder.setIcon(Papaya.getDrawable("alert_icon_check"));
			customBuilder
					.setNegativeButton(
							Papaya.getString("update_button_negative"),
							new OverlayCustomDialog.OnClickListener() {
								@Override
								public void onClick(
										OverlayCustomDialog dialog, int which) {
									dialog.hide();
									GATrackWrapper.trackEvent(
											"client_ggnes_update",
											"alert_install", "cancel", 1);
								}
							})
					.setPositiveButton(
							Papaya.getString("update_button_positive"),
							new OverlayCustomDialog.OnClickListener() {
								@Override
								public void onClick(
										OverlayCustomDialog dialog, int which) {
									dialog.hide();
									GATrackWrapper.trackEvent(
											"client_ggnes_update",
											"alert_install", "install", 1);
									openFile();
								}
							});

			OverlayCustomDialog dialog = customBuilder.create();
			dialog.show();
		} else {
			PPYCheckinEventDB db = PPYCheckinEventDB.getDBInstance();
			db.trackFloatingAdEvent("checkin_ad_download_done", aid, pos, urlstr, imgurl);
			openFile();
		}
	}
}
