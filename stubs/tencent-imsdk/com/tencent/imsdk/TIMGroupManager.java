// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM): com.tencent.imsdk.TIMGroupManager.
package com.tencent.imsdk;

public class TIMGroupManager {
    private static final TIMGroupManager INSTANCE = new TIMGroupManager();

    public static TIMGroupManager getInstance() {
        return INSTANCE;
    }

    public void applyJoinGroup(String groupId, String reason, TIMCallBack callback) {
        // Drops the reason; the real SDK sends it along.
        TimServer.get().join(groupId, callback);
    }

    public void quitGroup(String groupId, TIMCallBack callback) {
        TimServer.get().quit(groupId, callback);
    }

    public void modifyMemberInfo(ModifyMemberInfoParam param, TIMCallBack callback) {
        // Sets any member's card; the real service lets only admins set others'.
        TimServer.get().setNameCard(param.getGroupId(), param.getIdentifier(), param.getNameCard(), callback);
    }

    public static class ModifyMemberInfoParam {
        private final String groupId;
        private final String identifier;
        private String nameCard;

        public ModifyMemberInfoParam(String groupId, String identifier) {
            this.groupId = groupId;
            this.identifier = identifier;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getNameCard() {
            return nameCard;
        }

        public void setNameCard(String nameCard) {
            this.nameCard = nameCard;
        }
    }
}
