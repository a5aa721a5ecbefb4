/*
 * Keeps settings in two copies, the app's private SharedPreferences (a_5) and a store opened
 * through a_9 in a directory under external storage (a_6), and keeps them in step. The constructor
 * compares timestamps on both sides, copies the whole newer side over the other and may stamp both
 * with "t2". putString and remove open editors on both sides lazily and apply each change to both,
 * but nothing is saved until commit. commit stamps "t" locally unless f_3 is set, commits, and
 * builds the external copy if it is missing. getString reads the local copy first and falls back
 * to the external one.
 */
package com.ta.utdid2.b.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.ta.utdid2.a.a.f;

import java.io.File;
import java.util.Map;

/**
 *
 * 本地和外存的双备份SharedPreferences
 *
 */
public class c {
    private SharedPreferences a_5          = null;
    private b               a_6       = null;
    private SharedPreferences.Editor a_7          = null;
    private b.a_2            a_8       = null;
    private Context                 mContext             = null;
    private String                  a            = "";                              // 存储文件名
    /**
     * Directory name that a_5(String) joins under the external-storage root to place the external
     * copy.
     */
    private String                  b              = "";
    private d                  a_9        = null;
    private boolean                 c              = false;
    /**
     * d is set when storage is mounted or mounted read-only at construction, and e only when it is
     * fully mounted; e gates opening the external editor in b_4.
     */
    private boolean                 d     = false;
    private boolean                 e     = false;
    /**
     * f_3 makes the constructor sync by the "t2" stamps instead of "t", stops commit from writing
     * "t", and reverses the copy direction when commit creates the external copy.
     */
    private boolean                 f_3            = false;

    public c(Context context, String path, String name, boolean bPrimary, boolean bCompT2) {
        c = bPrimary;
        f_3 = bCompT2;
        a = name;
        b = path;
        mContext = context;
        long t1 = 0;  // 内部存储的时间戳
        long t2 = 0;  // 外部存储的时间戳
        // Without a Context the local store stays null, t1 stays 0 and the external branch below
        // is skipped.
        if (mContext != null) {
            a_5 = mContext.getSharedPreferences(name, 0);
            t1 = a_5.getLong("t", 0);
        }
        String state = null;
        // If the state query throws, the error is only logged and state stays null.
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (f.isEmpty(state)) {
            d = false;
            e = false;
        } else if (state.equals(Environment.MEDIA_MOUNTED)) {
            d = true;
            e = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            d = true;
            e = false;
        } else {
            d = false;
            e = false;
        }
        // The loop body runs at most once; each break leaves early when the Context, directory or
        // external store is missing.
        while (d || e) {
            if (mContext == null || f.isEmpty(b)) {
                break;
            }
            a_9 = a(b);
            if (a_9 == null) {
                break;
            }
            try {
                a_6 = a_9.a(name, 0);
                t2 = a_6.getLong("t", 0);
                // Without f_3 the "t" timestamps decide the direction, and a tie favours local;
                // the overwritten side is fetched again afterwards.
                if (!f_3) {
                    if (t1 > t2) { // 内部存储时间较新，将内容拷贝到外部SharedPreferences
                        a(a_5, a_6);
                        a_6 = a_9.a(name, 0);
                    } else if (t1 < t2) { // 外部存储时间较新，将内容拷贝到内部SharedPreferences
                        a(a_6, a_5);
                        a_5 = mContext.getSharedPreferences(name, 0);
                    } else if (t1 == t2) {
                        a(a_5, a_6);
                        a_6 = a_9.a(name, 0);
                    }
                    break;
                } else {
                    // With f_3 both sides are compared by "t2"; t1 is replaced here before t2 is
                    // read below.
                    t1 = a_5.getLong("t2", 0);
                }

                t2 = a_6.getLong("t2", 0);
                // A zero stamp loses, otherwise the smaller stamp wins, e.g. t1=100, t2=200 copies
                // local over external, while t1=0, t2=200 copies external over local; equal stamps
                // copy local to external.
                if (t1 < t2 && t1 > 0) {
                    a(a_5, a_6);
                    a_6 = a_9.a(name, 0);
                } else if (t1 > t2 && t2 > 0) {
                    a(a_6, a_5);
                    a_5 = mContext.getSharedPreferences(name, 0);
                } else if (t1 == 0 && t2 > 0) {
                    a(a_6, a_5);
                    a_5 = mContext.getSharedPreferences(name, 0);
                } else if (t2 == 0 && t1 > 0) {
                    a(a_5, a_6);
                    a_6 = a_9.a(name, 0);
                } else if (t1 == t2) {
                    a(a_5, a_6);
                    a_6 = a_9.a(name, 0);
                }
            } catch (Exception e) {
            }
            break;
        }
        // Returns when t1 equals t2 and both are non-zero; any difference, or both being zero,
        // goes on to stamping.
        if (!(t1 != t2 || (t1 == 0 && t2 == 0))) {
            return;
        }
        long timeStamp = System.currentTimeMillis();
        // With f_3 the stamp is written only when neither side had a "t2" stamp.
        if ((f_3 && !(f_3 && t1 == 0 && t2 == 0))) {
            return;
        }
        // Both sides get the same "t2" value, so a later construction with f_3 finds equal stamps.
        if (a_5 != null) {
            SharedPreferences.Editor edit = a_5.edit();
            edit.putLong("t2", timeStamp);
            edit.commit();
        }
        try {
            if (a_6 != null) {
                b.a_2 edit = a_6.a();
                edit.a("t2", timeStamp);
                edit.commit();
            }
        } catch (Exception e) {
        }
        return;

    }

    /**
     * Caches the store in a_9, which commit reuses to fetch a_6 again; returns null when no
     * directory could be formed.
     */
    private d a(String dirName) {
        File dir = a_5(dirName);
        if (dir != null) {
            a_9 = new d(dir.getAbsolutePath());
            return a_9;
        }
        return null;
    }

    /**
     * 外存的目录
     * @param name 目录名
     * @return 外存的目录
     */
    private File a_5(String name) {
        // A null storage root yields null, which stops the external copy from being set up.
        File externalDir = Environment.getExternalStorageDirectory();
        File dir = null;
        if (externalDir != null) {
            dir = new File(String.format("%s%s%s", externalDir.getAbsolutePath(), File.separator, name));
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;

    }

    /**
     * Copies every String, Integer, Long, Float and Boolean entry from local to the external
     * editor and commits once; other value types are skipped, and a null side or editor makes it
     * do nothing.
     */
    private void a(SharedPreferences localPrefs, b externalPrefs) {
        if (localPrefs == null || externalPrefs == null) {
            return;
        }
        b.a_2 external = externalPrefs.a();
        if (external == null) {
            return;
        }
        external.b();
        Map<String, ?> all = localPrefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            if (val instanceof String) {
                external.a(key, (String) val);
            } else if (val instanceof Integer) {
                external.a(key, (Integer) val);
            } else if (val instanceof Long) {
                external.a(key, (Long) val);
            } else if (val instanceof Float) {
                external.a(key, (Float) val);
            } else if (val instanceof Boolean) {
                external.a(key, (Boolean) val);
            }
        }
        external.commit();
    }

    /**
     * Clears the local preferences before refilling them from the external side, so keys absent
     * there are dropped locally.
     */
    private void a(b externalPrefs, SharedPreferences localPrefs) {
        if (externalPrefs == null || localPrefs == null) {
            return;
        }

        SharedPreferences.Editor local = localPrefs.edit();
        if (local == null) {
            return;
        }
        local.clear();
        Map<String, ?> all = externalPrefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            if (val instanceof String) {
                local.putString(key, (String) val);
            } else if (val instanceof Integer) {
                local.putInt(key, (Integer) val);
            } else if (val instanceof Long) {
                local.putLong(key, (Long) val);
            } else if (val instanceof Float) {
                local.putFloat(key, (Float) val);
            } else if (val instanceof Boolean) {
                local.putBoolean(key, (Boolean) val);
            }
        }
        local.commit();
    }

    /**
     * Returns what a_6.a_5() reports; when that is false it forces commit(), which fetches both
     * stores again.
     */
    private boolean b() {
        boolean result = false;
        if (a_6 != null) {
            result = a_6.a_5();
            if (!result) {
                commit();
            }
        }
        return result;
    }

    /**
     * Editors are reused across calls; the external one opens only if storage was writable at
     * construction.
     */
    private void b_4() {
        if (a_7 == null && a_5 != null) {
            a_7 = a_5.edit();
        }
        if (e && a_8 == null && a_6 != null) {
            a_8 = a_6.a();
        }
        b();
    }

    public void putString(String key, String value) {
        // The reserved "t" key is refused so callers cannot overwrite the timestamp commit writes.
        if (!f.isEmpty(key) && !key.equals("t")) {
            b_4();
            if (a_7 != null) {
                a_7.putString(key, value);
            }
            if (a_8 != null) {
                a_8.a(key, value);
            }
        }
    }

    public void remove(String key) {
        if (!f.isEmpty(key) && !key.equals("t")) {
            b_4();
            if (a_7 != null) {
                a_7.remove(key);
            }
            if (a_8 != null) {
                a_8.a(key);
            }
        }
    }

    /**
     * Returns false if either editor's commit fails; the external editor is committed only when
     * storage is mounted and a_6 already existed.
     */
    public boolean commit() {
        boolean result = true;
        long timestamp = System.currentTimeMillis();
        if (a_7 != null) {
            if (!f_3 && a_5 != null) {
                a_7.putLong("t", timestamp);
            }
            if (!a_7.commit()) {
                result = false;
            }
        }
        if (a_5 != null && mContext != null) {
            a_5 = mContext.getSharedPreferences(a, 0);
        }
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        while (!f.isEmpty(state)) {
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                // With no external copy yet, one is created and synced from local (or, with f_3,
                // local is synced from it), and an editor is kept for later writes.
                if (a_6 == null) {
                    d store = a(b);
                    if (store != null) {
                        a_6 = store.a(a, 0);
                        if (!f_3) {
                            a(a_5, a_6);
                        } else {
                            a(a_6, a_5);
                        }
                        a_8 = a_6.a();
                    }
                } else if (a_8 != null) {
                    if (!a_8.commit()) {
                        result = false;
                    }
                }
            }
            // a_6 is fetched again through the cached a_9, also on read-only media when a copy
            // already exists.
            if (state.equals(Environment.MEDIA_MOUNTED) || (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && a_6 != null)) {
                try {
                    if (a_9 != null) {
                        a_6 = a_9.a(a, 0);
                    }
                } catch (Exception e) {
                }
            }
            break;
        }
        return result;
    }

    /**
     * b() may commit pending edits first; a local value that f.isEmpty accepts falls through to
     * the external copy, and with neither store open "" is returned instead of null.
     */
    public String getString(String key) {
        b();
        String value = null;
        if (a_5 != null) {
            value = a_5.getString(key, "");
            if (!f.isEmpty(value)) {
                return value;
            }
        }
        if (a_6 != null) {
            value = a_6.getString(key, "");
            return value;
        }
        return "";
    }

}
