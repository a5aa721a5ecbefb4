// Stand-in for the NetEase NIM SDK (not served by Maven Central): com.netease.nimlib.sdk.msg.attachment.ImageAttachment.
// The in-memory server "uploads" by giving url the file's own file:// address.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK, where ImageAttachment extends FileAttachment, this stub implements MsgAttachment
 * directly and holds the file fields itself.
 */
public class ImageAttachment implements MsgAttachment {
    private String path;
    private long size;
    private String md5;
    private String url;
    private String thumbUrl;
    private String extension;
    private int width;
    private int height;

    public ImageAttachment() {
    }

    public ImageAttachment(ImageAttachment other) {
        path = other.path;
        size = other.size;
        md5 = other.md5;
        url = other.url;
        thumbUrl = other.thumbUrl;
        extension = other.extension;
        width = other.width;
        height = other.height;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            if (!send) {
                json.put("path", path);
            }
            json.put("size", size);
            json.put("md5", md5);
            json.put("url", url);
            json.put("ext", extension);
            json.put("w", width);
            json.put("h", height);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
