// Stand-in for com.ta.utdid2.a.a.f, the string helper of Alibaba's UTDID SDK (vendor code not in the snapshot):
// the member com.ta.utdid2.b.a.c calls.
package com.ta.utdid2.a.a;

public class f {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
