// Stand-in for com.ta.utdid2.b.a.b, the UTDID SDK's preferences store kept in a folder of its own (vendor code not in
// the snapshot): the members com.ta.utdid2.b.a.c calls. Stores are opened through com.ta.utdid2.b.a.d.
package com.ta.utdid2.b.a;

import java.util.Map;

public interface b {
    Map<String, ?> getAll();

    String getString(String key, String defValue);

    long getLong(String key, long defValue);

    /** Opens an editor; its changes reach the store on commit(). */
    a_2 a();

    /** Whether the store's file is still on disk; false means it was removed and needs writing again. */
    boolean a_5();

    interface a_2 {
        a_2 a(String key, String value);

        a_2 a(String key, int value);

        a_2 a(String key, long value);

        a_2 a(String key, float value);

        a_2 a(String key, boolean value);

        /** Removes the key. */
        a_2 a(String key);

        /** Removes every key. */
        a_2 b();

        boolean commit();
    }
}
