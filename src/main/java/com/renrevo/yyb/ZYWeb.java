/*
 * Another WebView activity that loads the same asset page. Its bridge lets the script run the
 * page's changeImage function and keep string key-value pairs in a JSON file under the app's
 * private files directory. setData reads that file, adds or replaces one key and rewrites the
 * whole file, while getData scans the file for one key and returns its value.
 */
package com.renrevo.yyb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.json.JSONObject;

public class ZYWeb extends Activity {
	
	WebView myWeb;
	/**
	 * Set to this activity in onCreate; the bridge uses it to find the files directory.
	 */
	Context context;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		myWeb = new WebView(this);
		myWeb.getSettings().setJavaScriptEnabled(true);
		setContentView(myWeb);
		jsAndroid();
	}

	public void jsAndroid() {
		myWeb.addJavascriptInterface(new JSInterface(), "android");
    	myWeb.loadUrl("file:///android_asset/yyb/yyb.html");

		
	}


	final class JSInterface {
		/**
		 * Posts to the UI thread, because WebView calls must run there, and has the page run its
		 * changeImage function.
		 */
		@JavascriptInterface
		public void androidjs() {
			myWeb.post(new Runnable() {

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					myWeb.loadUrl("javascript:changeImage()");// 执行图片切换

				}
			});
		}
		
		/**
		 * Sets key to value and writes the whole object back; {"a":"1"} with setData("b","2")
		 * becomes {"a":"1","b":"2"}, and a later setData("a","3") replaces a. The file work runs
		 * on the bridge thread without posting.
		 */
		@JavascriptInterface
		public void setData(String key, String value) {
			
			File file = new File(context.getFilesDir().getPath() + File.separator + "dataJson" + File.separator +"data.json");
			String res = null;
			// A missing directory means no data yet, so it is created and the object starts empty.
			// A missing file in an existing directory makes the read fail and also leaves res
			// null.
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
				
			} else {
				try {
					// 读取已保存的数据文件
					FileInputStream in = new FileInputStream(file);			
					//得到数据的大小
					int length = in.available();			
					byte [] buffer = new byte[length];
					//读取数据
					in.read(buffer);			
					res = new String(buffer, "utf-8");
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
			
			PrintStream ps = null;
	        try {
	        	JSONObject jsonObject;
	        	if(res == null) {
	        		jsonObject = new JSONObject();
	        	} else {
	        		jsonObject = new JSONObject(res);
	        	}
	            jsonObject.put(key, value);
	         
	            ps = new PrintStream(new FileOutputStream(file));
	            ps.print(jsonObject.toString());// 往文件里写入字符串
	        } catch (Exception e) {
	            e.printStackTrace();
	         
	        } finally {
	            if (ps != null)
	                ps.close();
	        }
		}
		
		/**
		 * Streams through the stored object and returns the value of key, the last one if it
		 * repeats, or null when the key or the file is missing.
		 */
		@JavascriptInterface
		public String getData(String key) {
			 String r = null;
			    try {
			        FileInputStream fis = new FileInputStream(context.getFilesDir().getPath() + File.separator + "dataJson" + File.separator +"data.json");
			        JsonReader reader = new JsonReader(new InputStreamReader(fis, "utf-8"));
			        reader.beginObject();
			        while (reader.hasNext()) {
			            String tagName = reader.nextName();
			            String tagValue = reader.nextString();
			            if (tagName.equals(key)) {
			                r = tagValue;
			            }
			        }
			        reader.endObject();
			        reader.close();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			    return r;

		}
		
	}

}
