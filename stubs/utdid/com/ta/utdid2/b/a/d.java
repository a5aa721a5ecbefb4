// Stand-in for com.ta.utdid2.b.a.d, the UTDID SDK's opener of preferences stores in a given folder (vendor code not in
// the snapshot): a(name, mode) returns the store kept in the file <folder>/<name>, read and written as typed properties.
package com.ta.utdid2.b.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class d {
    private final File mDir;

    public d(String dirPath) {
        mDir = new File(dirPath);
    }

    /** Opens the store named {@code name}; {@code mode} is accepted as for Context.getSharedPreferences. */
    public b a(String name, int mode) {
        return new FileStore(new File(mDir, name));
    }

    private static class FileStore implements b {
        private final File mFile;
        private final Map<String, Object> mValues = new HashMap<>();

        FileStore(File file) {
            mFile = file;
            load();
        }

        private synchronized void load() {
            mValues.clear();
            if (!mFile.isFile()) {
                return;
            }
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(mFile)) {
                properties.load(in);
            } catch (IOException e) {
                return;
            }
            for (String key : properties.stringPropertyNames()) {
                Object value = decode(properties.getProperty(key));
                if (value != null) {
                    mValues.put(key, value);
                }
            }
        }

        private synchronized boolean save(Map<String, Object> values) {
            Properties properties = new Properties();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                properties.setProperty(entry.getKey(), encode(entry.getValue()));
            }
            File dir = mFile.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(mFile)) {
                properties.store(out, null);
            } catch (IOException e) {
                return false;
            }
            mValues.clear();
            mValues.putAll(values);
            return true;
        }

        // Each value is kept with a letter naming its type, so getAll() returns the types that were put.
        private static String encode(Object value) {
            if (value instanceof Integer) {
                return "i" + value;
            } else if (value instanceof Long) {
                return "l" + value;
            } else if (value instanceof Float) {
                return "f" + value;
            } else if (value instanceof Boolean) {
                return "b" + value;
            }
            return "s" + value;
        }

        private static Object decode(String text) {
            if (text.isEmpty()) {
                return null;
            }
            String value = text.substring(1);
            try {
                switch (text.charAt(0)) {
                    case 'i':
                        return Integer.valueOf(value);
                    case 'l':
                        return Long.valueOf(value);
                    case 'f':
                        return Float.valueOf(value);
                    case 'b':
                        return Boolean.valueOf(value);
                    case 's':
                        return value;
                    default:
                        return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public synchronized Map<String, ?> getAll() {
            return new HashMap<>(mValues);
        }

        @Override
        public synchronized String getString(String key, String defValue) {
            Object value = mValues.get(key);
            return value instanceof String ? (String) value : defValue;
        }

        @Override
        public synchronized long getLong(String key, long defValue) {
            Object value = mValues.get(key);
            return value instanceof Long ? (Long) value : defValue;
        }

        @Override
        public a_2 a() {
            return new Editor();
        }

        @Override
        public boolean a_5() {
            return mFile.isFile();
        }

        private class Editor implements a_2 {
            private final Map<String, Object> mPut = new HashMap<>();
            private final Set<String> mRemoved = new HashSet<>();
            private boolean mClear;

            private synchronized a_2 put(String key, Object value) {
                mPut.put(key, value);
                mRemoved.remove(key);
                return this;
            }

            @Override
            public a_2 a(String key, String value) {
                if (value == null) {
                    return a(key);
                }
                return put(key, value);
            }

            @Override
            public a_2 a(String key, int value) {
                return put(key, value);
            }

            @Override
            public a_2 a(String key, long value) {
                return put(key, value);
            }

            @Override
            public a_2 a(String key, float value) {
                return put(key, value);
            }

            @Override
            public a_2 a(String key, boolean value) {
                return put(key, value);
            }

            @Override
            public synchronized a_2 a(String key) {
                mPut.remove(key);
                mRemoved.add(key);
                return this;
            }

            @Override
            public synchronized a_2 b() {
                mClear = true;
                return this;
            }

            /** Applies clear, then removals, then puts, and writes the file; the editor starts empty again. */
            @Override
            public boolean commit() {
                Map<String, Object> values;
                synchronized (this) {
                    synchronized (FileStore.this) {
                        values = mClear ? new HashMap<String, Object>() : new HashMap<>(mValues);
                    }
                    for (String key : mRemoved) {
                        values.remove(key);
                    }
                    values.putAll(mPut);
                    mPut.clear();
                    mRemoved.clear();
                    mClear = false;
                }
                return save(values);
            }
        }
    }
}
