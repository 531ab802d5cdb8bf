/*
 * Shows a full-screen WebView page from the app assets and gives its script a bridge named android
 * for push registration, picking or shooting a picture, and uploading pictures. Bridge calls are
 * posted onto the UI thread. Picture requests go through startActivityForResult with code 1 for
 * the camera, 2 for the gallery and 3 for the square crop, and onActivityResult hands the
 * resulting file path back to the page through ImageShow. Uploads run on one thread per file and
 * report through uploadHandler, which calls ImageSubmit once every expected file has answered.
 * whichImg and isOriginal, set by the last pick, carry across these steps.
 */
package com.renrevo.yyb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {

	private WebView myWeb;
	/**
	 * Replaced by each uploadimg call on the UI thread, so its messages and the counters below are
	 * handled only there; upload threads post to it when they finish.
	 */
	private Handler uploadHandler;
	/**
	 * With imgDone: how many indices the current upload batch expects and how many have reported
	 * back; ImageSubmit fires when the two meet.
	 */
	private int imgCount;
	private int imgDone;
	private IWXAPI wxApi;
	// app_id
	private static final String appid = "YOUR_WECHAT_APP_ID";
	/**
	 * Picture slot index the page passed to Imgphoto or Imgcamera; it is echoed back to the page
	 * with each ImageShow and ImageSubmit call.
	 */
	private int whichImg;
	/**
	 * Names returned by the server for the current batch, joined with commas in the order the
	 * uploads finish.
	 */
	private String imgname;
	/**
	 * Flag from the page: with 0 a gallery pick is cropped first and uploaded files are deleted
	 * afterwards; any other value passes the picked file on as it is and keeps it.
	 */
	private int isOriginal;

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		myWeb = new WebView(this);
		WebSettings webSettings = myWeb.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true); // 设置是否开启文件访问，默认支持文件访问。
		// 自动打开窗口(设置 js 是否可以打开 window 新窗口)
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不加载缓存内容
		// 开启 DOM storage API 功能
		webSettings.setAppCacheEnabled(true);
		webSettings.setDomStorageEnabled(true);
	    // 开启 database storate API 功能
		webSettings.setDatabaseEnabled(true);

		// Alerts fall through to the default WebChromeClient handling.
		myWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});


		setContentView(myWeb);
		// The bridge is registered before loadUrl so the page's script finds window.android once
		// the page runs.
		myWeb.addJavascriptInterface(new JSInterface(), "android");
		myWeb.loadUrl("file:///android_asset/yyb/yyb.html");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the push library in step with the activity lifecycle, with the matching call in
		// onPause.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * The page's script calls these methods on a WebView background thread, so each one posts its
	 * work to myWeb to run on the UI thread.
	 */
	final class JSInterface {

		/**
		 * Starts the push service and registers id as the alias with the single tag yyb. The
		 * callback only logs the result code under the alias as tag: 0 logs "1", 6002 logs "2" and
		 * anything else logs "3" as an error.
		 */
		@JavascriptInterface
		public void somesetinfo(final String id) {

			myWeb.post(new Runnable() {
				public void run() {
					JPushInterface.setDebugMode(true);
					JPushInterface.init(MainActivity.this);

					TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					TelephonyMgr.getDeviceId();

					TagAliasCallback mAliasCallback = new TagAliasCallback() {

						@Override
						public void gotResult(int code, String alias, Set<String> tags) {
							switch (code) {
							case 0:
								Log.i(alias, "1");
								break;
							case 6002:
								Log.i(alias, "2");

								break;
							default:
								Log.e(alias, "3");
								break;
							}

						}

					};


					Set<String> tags = new HashSet<String>();
					tags.add("yyb");
					JPushInterface.setAliasAndTags(MainActivity.this, id, tags, mAliasCallback);

				}
			});
		}

		/**
		 * Stores the slot index and crop flag, then opens the gallery picker with request code 2.
		 * Both strings must be decimal integers for parseInt.
		 */
		@JavascriptInterface
		public void Imgphoto(final String id, final String isorig) {
			myWeb.post(new Runnable() {
				public void run() {
					whichImg = Integer.parseInt(id);
					isOriginal = Integer.parseInt(isorig);
					
					Intent innerIntent = new Intent("android.intent.action.PICK", null);
					innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(innerIntent, 2);
				}
			});
		}

		/**
		 * Same as Imgphoto, but launches the camera with request code 1; the camera result is
		 * always cropped, whatever isorig says.
		 */
		@JavascriptInterface
		public void Imgcamera(final String id, final String isorig) {
			myWeb.post(new Runnable() {
				public void run() {
					whichImg = Integer.parseInt(id);
					isOriginal = Integer.parseInt(isorig);
					
					
					Intent innerIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					startActivityForResult(innerIntent, 1);

				}
			});

		}

		/**
		 * imgfiles is a JSON object keyed "0", "1", and so on, with local file paths as values,
		 * e.g. {"0":"/a.jpg","1":"/b.jpg"}; each present key gets its own upload to address.
		 * Resetting the counters and replacing uploadHandler here starts a new batch.
		 */
		@JavascriptInterface
		public void uploadimg(final String imgfiles, final String address) {
			myWeb.post(new Runnable() {
				@Override
				public void run() {
					try {
						imgCount = 0;
						imgDone = 0;
						imgname = "";
						JSONObject jsonimg = new JSONObject(imgfiles);
						uploadHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								// a failed upload or an empty answer leaves its name empty
								String name = msg.obj == null ? "" : msg.obj.toString();
								// Only the answer that brings imgDone up to imgCount closes the
								// list without a trailing comma and calls ImageSubmit. For
								// example, with three files answering a, b, c, the page receives
								// "a,b,c". Names follow finishing order, not key order.
								if (++imgDone == imgCount) {
									imgname += name;
									// server responses are quoted so they cannot break out of the JS string
									myWeb.loadUrl("javascript:ImageSubmit(" + JSONObject.quote(imgname) + ",\"" + whichImg + "\")");
								} else {
									imgname += name + ",";
								}
							}
						};
						// imgCount grows for every index below the key count. The handler is
						// already in place before any upload thread can report.
						for (int i = 0; i < jsonimg.length(); i++) {
							imgCount++;
							if (jsonimg.has("" + i)) {
								uploadFile(address, jsonimg.getString("" + i));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Works on a new thread. It builds a one-part multipart POST whose file field is icon,
	 * re-encodes the picture as a quality-100 JPEG, reads the first response line and sends it to
	 * uploadHandler.
	 */
	private void uploadFile(final String uploadUrl, final String srcPath) {
		Runnable uploadRun = new Runnable() {
			@Override
			public void run() {
				try {
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
					// The upload name is the timestamp, one random digit from 0 to 9, then the
					// source extension from the last dot; a path ending in p.png gives the
					// timestamp, a digit such as 7, and .png. A path with no dot makes
					// substring(-1) throw, which lands in the catch below.
					String newName = sDateFormat.format(new Date(System.currentTimeMillis())) + (new Random()).nextInt(10) + srcPath.substring(srcPath.lastIndexOf("."));

					HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(uploadUrl).openConnection();
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setUseCaches(false);
					httpURLConnection.setReadTimeout(10000);
					httpURLConnection.setConnectTimeout(15000);
					httpURLConnection.setRequestMethod("POST");

					httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
					httpURLConnection.setRequestProperty("Charset", "UTF-8");
					// The boundary has to match the ****** markers written around the part below.
					httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=******");
					DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
					dos.writeBytes("--******" + "\r\n");
					dos.writeBytes("Content-Disposition: form-data; " + "name=\"icon\"; filename=\"" + newName + "\"" + "\r\n");
					dos.writeBytes("\r\n");

					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first decode reads only the picture's size, without loading pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(srcPath, options);
					int sourceHeight = options.outHeight;
					int sourceWidth = options.outWidth;
					File picture = new File(srcPath);
					FileInputStream fis = new FileInputStream(picture);
					int fileSize = fis.available();
					fis.close();
					// Shrink factor in 150000-byte steps of file size. A 450000-byte file gives 3,
					// so a 3000x2000 picture is decoded subsampled and scaled to 1000x666. Files
					// under 150000 bytes give 0 and keep their full size.
					int insamplesize = fileSize / 150000;
					Bitmap bm = null;
					if (insamplesize <= 0) {
						options.inJustDecodeBounds = false;
						options.inSampleSize = 0;
						bm = BitmapFactory.decodeFile(srcPath, options);
						bm = Bitmap.createScaledBitmap(bm, sourceWidth, sourceHeight, true);
					} else {
						options.inJustDecodeBounds = false;
						options.inSampleSize = insamplesize;
						bm = BitmapFactory.decodeFile(srcPath, options);
						bm = Bitmap.createScaledBitmap(bm, sourceWidth / insamplesize, sourceHeight / insamplesize, true);
					}
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The part always carries JPEG bytes, even when the file name keeps another
					// extension.
					bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] datas = bos.toByteArray();
					dos.write(datas);

					dos.writeBytes("\r\n");
					dos.writeBytes("--******--" + "\r\n");
					dos.flush();

					// Only a 200 answer yields a name; any other code leaves result null, which
					// the handler turns into an empty name.
					int code = httpURLConnection.getResponseCode();
					String result = null;
					if (code == 200) {
						InputStream is = httpURLConnection.getInputStream();
						InputStreamReader isr = new InputStreamReader(is, "utf-8");
						BufferedReader br = new BufferedReader(isr);
						result = br.readLine();
						System.out.println("ddss" + result + code);
						is.close();
					}
					dos.close();
					httpURLConnection.disconnect();
					// With isOriginal 0 the source file is deleted once the response has been
					// read, whatever the response code.
					if (isOriginal == 0) {
						new File(srcPath).delete();
					}
					Message msg = uploadHandler.obtainMessage();
					msg.obj = result;
					uploadHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the message is shown as the activity title, set on the UI
					// thread.
					final String error = e.getMessage();
					myWeb.post(new Runnable() {
						public void run() {
							MainActivity.this.setTitle(error);
						}
					});
					// no name for this picture, so that the page still gets its submit
					uploadHandler.sendEmptyMessage(0);
				}

			}
		};
		new Thread(uploadRun).start();
	}

	/**
	 * Dispatches on the request codes used above: 1 camera, 2 gallery, 3 crop. Results other than
	 * RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			FileOutputStream fos = null;
			switch (resultCode) {
			case RESULT_OK:
				// 保存
				String imgurl = getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
				// 取得返回的bitmap
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				// 把bitmap转换成文件
				File mydir = new File(imgurl);
				mydir.mkdirs();

				// Saved pictures are named yyyyMMddHHmmss.jpg under the app's external DCIM
				// directory.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				String str = format.format(date);
				String p = imgurl + "/" + str + ".jpg";
				try {
					fos = new FileOutputStream(p);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						fos.flush();
						fos.close();
						// The saved shot goes to the crop screen at 250x250 pixels, whose result
						// returns with request code 3.
						Uri uricamera = Uri.fromFile(new File(p));
						startPhotoZoom(uricamera, 250);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			default:
				break;
			}

			break;
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				Uri imgpath = data.getData();

				// Reads the picked item's row for its file path in the DATA column, which
				// ImageShow gets when no crop follows.
				Cursor cursor = getContentResolver().query(imgpath, null, null, null, null);
				cursor.moveToFirst();
				cursor.getString(0);
				// 取图片路径
				String fileImgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				cursor.getString(2);
				cursor.getString(3);
				cursor.close();
				// With isOriginal 0 the pick is cropped first; otherwise the page gets the picked
				// file's own path. The slot index reaches the page with a leading space, e.g. "
				// 2".
				if (isOriginal == 0) {
					startPhotoZoom(imgpath, 250);
				} else {
					myWeb.loadUrl("javascript:ImageShow(" + JSONObject.quote(fileImgPath) + ",\" " + whichImg + "\")");
				}
				break;

			default:
				break;
			}
			break;
		case 3:
			FileOutputStream fos2 = null;

			switch (resultCode) {
			case RESULT_OK:
				// The cropped bitmap is saved the same way as a camera shot, and its path is
				// passed to ImageShow.
				String imgurl = getExternalFilesDir(Environment.DIRECTORY_DCIM).getPath();
				// 取得返回的bitmap
				Bitmap newbm = (Bitmap) data.getExtras().get("data");
				// 把bitmap转换成文件
				File mydir = new File(imgurl);
				mydir.mkdirs();

				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				Date date = new Date(System.currentTimeMillis());
				String str = format.format(date);
				String p = imgurl + "/" + str + ".jpg";

				try {
					fos2 = new FileOutputStream(p);
					newbm.compress(Bitmap.CompressFormat.JPEG, 100, fos2);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						fos2.flush();
						fos2.close();

						myWeb.loadUrl("javascript:ImageShow(\"" + p + "\",\" " + whichImg + "\")");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				break;

			default:
				break;
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Asks a crop activity for a square 1:1 crop of size by size pixels, scaled up if needed and
	 * returned as a bitmap in the data extra, which case 3 of onActivityResult reads.
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);// X方向上的比例
		intent.putExtra("aspectY", 1);// Y方向上的比例
		intent.putExtra("outputX", size);// 裁剪区的宽
		intent.putExtra("outputY", size);// 裁剪区的高
		intent.putExtra("return-data", true);
		intent.putExtra("scale", true);
		// 若为false则表示不进行缩放
		intent.putExtra("scaleUpIfNeeded", true);
		// 裁剪区是否保留黑边
		startActivityForResult(intent, 3);
	}

}
