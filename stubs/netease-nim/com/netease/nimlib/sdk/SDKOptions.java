// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.SDKOptions (kept, unused by the in-memory service).
package com.netease.nimlib.sdk;

public class SDKOptions {
    public String sdkStorageRootPath;
    public boolean preloadAttach;
    public boolean asyncInitSDK;
    public boolean useXLog;
    public int thumbnailSize;
}
