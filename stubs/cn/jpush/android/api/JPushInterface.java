// Stand-in for the push service's client SDK, which no registry here serves: the calls that
// MainActivity makes, with no push service behind them. setAliasAndTags answers the callback
// with the alias and tags it was given, code 0 once init was called and -1 before.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	private static boolean inited;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
		inited = true;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		callback.gotResult(inited ? 0 : -1, alias, tags);
	}
}
