// Stand-in for the WeChat SDK's IWXAPI, which MainActivity only declares a field of.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
}
