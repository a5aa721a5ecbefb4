// Stand-in for Aliyun mobile push (alicloud-android-push, not served by Maven Central): com.alibaba.sdk.android.push.AndroidPopupActivity,
// the screen a system notification opens; it hands the intent's title, summary and other string
// extras to onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.os.Bundle;

public abstract class AndroidPopupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Map<String, String> extraMap = new HashMap<>();
        String title = null;
        String summary = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (!(value instanceof String)) continue;
                if (key.equals("title")) title = (String) value;
                else if (key.equals("summary")) summary = (String) value;
                else extraMap.put(key, (String) value);
            }
        }
        onSysNoticeOpened(title, summary, extraMap);
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
