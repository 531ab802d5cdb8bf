/*
 * Robolectric tests drive MainActivity by calling its JavaScript bridge "android" directly, as the
 * page would, and then check what the activity does in answer: the activity it starts for a
 * result, the JPEGs it writes to its DCIM folder, what it logs, and the javascript: URL it loads
 * back into the WebView. Most helpers idle the main looper before they read a result, because the
 * activity posts that work to it. Picked images are served by the providers registered under the
 * authorities "media" and "photos". Uploads go to a local HTTP server on a free port.
 */
package com.renrevo.yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import upload.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The WebView must be the first child of the content view; any other view there makes the cast
	 * throw ClassCastException.
	 */
	static WebView webOf(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What both activities show at start: the page, with JavaScript and the given bridge named android. */
	static void assertShowsPage(Activity activity, Class<?> bridge) {
		WebView web = webOf(activity);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/yyb/yyb.html", shadowOf(web).getLastLoadedUrl());
		// isInstance is false for null as well, so this also fails when nothing is registered
		// under "android".
		assertTrue(bridge.isInstance(shadowOf(web).getJavascriptInterface("android")));
	}

	/**
	 * Resolves the activity from the package manager's launch intent instead of naming
	 * MainActivity, so the manifest must declare MainActivity as the launcher or the cast fails;
	 * setup runs create, start and resume.
	 */
	private MainActivity start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.renrevo.yyb");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return (MainActivity) Robolectric.buildActivity(started, launch).setup().get();
	}

	/**
	 * Tests call the registered object on the test thread, as the page's JavaScript would.
	 */
	private static MainActivity.JSInterface bridge(MainActivity activity) {
		return (MainActivity.JSInterface) shadowOf(webOf(activity)).getJavascriptInterface("android");
	}

	@Test
	public void launcherStartsThePageWithItsBridge() throws Exception {
		MainActivity activity = start();
		assertShowsPage(activity, MainActivity.JSInterface.class);
		// The activity loads javascript:ImageShow(...) URLs, so the page must define that
		// function.
		try (InputStream page = activity.getAssets().open("yyb/yyb.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("function ImageShow("));
		}
	}

	@Test
	public void pushRegistrationLogsSuccessUnderTheId() throws Exception {
		bridge(start()).somesetinfo("u42");
		// The log entry is expected only after the looper runs what the activity posted.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("u42").get(0);
		assertEquals(Log.INFO, item.type);
		assertEquals("1", item.msg);
	}

	/** The media store as the test plays it: each uri's row names the file at the uri's path. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "_data", "title", "mime_type" });
			cursor.addRow(new Object[] { "1", uri.getPath(), "picture", "image/jpeg" });
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** A gallery whose rows name the file in another column than the media store's. */
	public static class Photos extends Media {
		/**
		 * With _data in the third column, an activity that read the second column by position
		 * would get "picture", so this provider checks that the column is looked up by name.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "title", "_data", "mime_type" });
			cursor.addRow(new Object[] { "1", "picture", uri.getPath(), "image/jpeg" });
			return cursor;
		}
	}

	/**
	 * A 16 by 16 opaque bitmap, used as the "data" extra of camera and crop results and as the
	 * content of test files.
	 */
	private static Bitmap bitmap() {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		return bitmap;
	}

	/**
	 * Writes PNG, so a JPEG found later shows that the activity re-encoded the picture and did not
	 * copy its bytes.
	 */
	private static File picture(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Idles first so that loadUrl calls the activity posted have run before the URL is read.
	 */
	private static String url(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webOf(activity)).getLastLoadedUrl();
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), idling the looper on each pass; on timeout
	 * it returns quietly and the caller's assertions report the failure.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Pops the next activity started for a result; if there is none, started is null and reading
	 * its intent throws. The request codes seen are 1 for the camera, 2 for a pick and 3 for a
	 * crop.
	 */
	private static ShadowActivity.IntentForResult started(MainActivity activity, String action, int request) {
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(request, started.requestCode);
		return started;
	}

	/**
	 * Tests take element 0 as the one file the activity has just saved.
	 */
	private static File[] dcim(MainActivity activity) {
		return activity.getExternalFilesDir(Environment.DIRECTORY_DCIM).listFiles();
	}

	/**
	 * Checks only the JPEG start-of-image marker, FF D8.
	 */
	private static boolean jpeg(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return bytes.length > 2 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8;
	}

	@Test
	public void galleryPickOfAnOriginalShowsItsPath() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		MainActivity activity = start();
		File file = picture(new File(activity.getCacheDir(), "picked.png"));
		// With the second argument "1", the pick result is shown without a crop.
		bridge(activity).Imgphoto("1", "1");
		ShadowActivity.IntentForResult pick = started(activity, Intent.ACTION_PICK, 2);
		assertEquals("image/*", pick.intent.getType());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media" + file.getPath())));
		// The path goes in quoted, and the first argument follows after a space: "1" becomes " 1".
		String shown = "javascript:ImageShow(" + JSONObject.quote(file.getPath()) + ",\" 1\")";
		assertEquals(shown, url(activity));

		bridge(activity).Imgphoto("1", "1");
		// A cancelled pick starts nothing and loads no new URL, so the page still shows the last
		// picture.
		shadowOf(activity).receiveResult(started(activity, Intent.ACTION_PICK, 2).intent, Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(shown, url(activity));

		Robolectric.buildContentProvider(Photos.class).create("photos");
		// The first argument "4" shows up as " 4" in the second argument of ImageShow.
		bridge(activity).Imgphoto("4", "1");
		shadowOf(activity).receiveResult(started(activity, Intent.ACTION_PICK, 2).intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos" + file.getPath())));
		assertEquals("javascript:ImageShow(" + JSONObject.quote(file.getPath()) + ",\" 4\")", url(activity));
	}

	@Test
	public void galleryPickToCropShowsTheCroppedJpeg() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		MainActivity activity = start();
		Uri uri = Uri.parse("content://media" + picture(new File(activity.getCacheDir(), "picked.png")).getPath());
		// With the second argument "0", a picked image is sent to crop with request 3 instead of
		// being shown.
		bridge(activity).Imgphoto("2", "0");
		shadowOf(activity).receiveResult(started(activity, Intent.ACTION_PICK, 2).intent, Activity.RESULT_OK, new Intent().setData(uri));
		ShadowActivity.IntentForResult crop = started(activity, "com.android.camera.action.CROP", 3);
		assertEquals(uri, crop.intent.getData());
		assertEquals(250, crop.intent.getIntExtra("outputX", 0));
		assertEquals(250, crop.intent.getIntExtra("outputY", 0));
		assertTrue(crop.intent.getBooleanExtra("return-data", false));
		// The crop's bitmap comes back in the "data" extra, and the activity saves it as a JPEG in
		// DCIM before showing it.
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		File cropped = dcim(activity)[0];
		assertTrue(jpeg(cropped));
		assertEquals("javascript:ImageShow(\"" + cropped.getPath() + "\",\" 2\")", url(activity));
	}

	@Test
	public void cameraPictureIsSavedAndCropped() throws Exception {
		MainActivity activity = start();
		bridge(activity).Imgcamera("0", "0");
		// The camera's bitmap is saved as a JPEG in DCIM, and that file's uri is what gets
		// cropped.
		shadowOf(activity).receiveResult(started(activity, "android.media.action.IMAGE_CAPTURE", 1).intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap()));
		File taken = dcim(activity)[0];
		assertTrue(jpeg(taken));
		assertEquals(Uri.fromFile(taken), started(activity, "com.android.camera.action.CROP", 3).intent.getData());
	}

	private static List<String> upload(MainActivity activity, String isorig, HttpServer server, File... files) throws Exception {
		try {
			// Type "3" is expected back as the last argument of ImageSubmit; isorig decides
			// whether the sources are deleted after the upload.
			bridge(activity).Imgphoto("3", isorig);
			JSONObject json = new JSONObject();
			for (int i = 0; i < files.length; i++) {
				// Keys are the indexes "0", "1", …, each mapped to a file path.
				json.put("" + i, files[i].getPath());
			}
			// Clears the last URL so that an ImageSubmit left by an earlier upload cannot end the
			// wait early.
			webOf(activity).loadUrl("about:blank");
			bridge(activity).uploadimg(json.toString(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
			await(() -> url(activity).startsWith("javascript:ImageSubmit("));
		} finally {
			// Stops the server even when the wait throws, so its port is released.
			server.stop(0);
		}
		String url = url(activity);
		// Takes the text between the first two quotes, e.g. ImageSubmit("a.jpg,b.jpg","3") gives
		// a.jpg,b.jpg; an empty name splits to the list [""].
		String names = url.substring("javascript:ImageSubmit(\"".length(), url.indexOf('"', "javascript:ImageSubmit(\"".length()));
		assertTrue(url, url.endsWith(",\"3\")"));
		return Arrays.asList(names.split(","));
	}

	@Test
	public void uploadSendsJpegsAndDeletesOnlyWhatIsNotOriginal() throws Exception {
		MainActivity activity = start();
		File dir = Files.createTempDirectory("received").toFile();
		File one = picture(new File(activity.getCacheDir(), "one.png"));
		File two = picture(new File(activity.getCacheDir(), "two.png"));
		// With isorig "1", both PNG sources must stay, and the server must have received JPEGs.
		List<String> names = upload(activity, "1", UploadServer.start(0, dir), one, two);
		assertEquals(2, names.size());
		for (String name : names) {
			assertTrue(name, jpeg(new File(dir, name)));
		}
		assertTrue(one.exists() && two.exists());

		// With isorig "0", the sources are deleted after the upload.
		upload(activity, "0", UploadServer.start(0, dir), one, two);
		assertTrue(!one.exists() && !two.exists());
	}

	@Test
	public void failedUploadShowsItsErrorAndStillSubmits() throws Exception {
		final Throwable[] crash = new Throwable[1];
		// Catches exceptions thrown on any thread, so a crash in the upload's background work
		// fails the check below instead of passing unseen.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		MainActivity activity = start();
		File one = picture(new File(activity.getCacheDir(), "one.png"));
		HttpServer closed = UploadServer.start(0, activity.getCacheDir());
		// Once stopped, the port has no listener, so connecting is refused.
		closed.stop(0);
		assertEquals(Arrays.asList(""), upload(activity, "1", closed, one));
		assertEquals(null, crash[0]);
		// The connection error's message ends up as the activity's title.
		assertEquals("Connection refused", activity.getTitle().toString());

		// a server that answers with an error: the page gets an empty name for the picture
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Reads the whole body before answering 500 with no response body (length -1), so the
		// client finishes sending.
		failing.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		assertEquals(Arrays.asList(""), upload(activity, "1", failing, one));
	}
}
