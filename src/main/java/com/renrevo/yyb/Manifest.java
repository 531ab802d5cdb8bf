/*
 * Holds the name of the app's own push message permission as a constant.
 */
package com.renrevo.yyb;

public final class Manifest
{
    public static final class permission
    {
        public static final String JPUSH_MESSAGE = "com.renrevo.yyb.permission.JPUSH_MESSAGE";
    }
}
