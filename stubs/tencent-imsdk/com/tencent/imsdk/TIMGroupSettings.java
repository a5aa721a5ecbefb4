// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMGroupSettings (which member fields to fetch; kept, no effect).
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupSettings {
    private Options memberInfoOptions = new Options();

    public Options getMemberInfoOptions() {
        return memberInfoOptions;
    }

    public void setMemberInfoOptions(Options memberInfoOptions) {
        this.memberInfoOptions = memberInfoOptions;
    }

    public static class Options {
        private List<String> customTags = new ArrayList<>();

        public List<String> getCustomTags() {
            return customTags;
        }

        public void setCustomTags(List<String> customTags) {
            this.customTags = customTags;
        }
    }
}
