// Stand-in for Tencent IMSDK (the served jar needs native code that cannot load on a JVM) and for
// the IM server behind it: groups, their members and messages, in memory for the whole process.
// One user is logged in at a time, as on a device; listeners hear what other users do, and every
// callback runs on the main looper. A live room's group is made by the app's backend when the live
// starts; here the first join makes it (or the backend side calls createGroup).
// The public methods below the client calls are the server's side, for the backend stand-in and tests.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Handler;
import android.os.Looper;

public final class TimServer {
    public static final int ERR_INVALID_USER = 6017;
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_BAD_SIG = 70001;
    public static final int ERR_NOT_MEMBER = 10007;
    public static final int ERR_NO_GROUP = 10010;
    public static final int ERR_ALREADY_MEMBER = 10013;

    private static final TimServer INSTANCE = new TimServer();

    public static TimServer get() {
        return INSTANCE;
    }

    private static final class Group {
        /** user -> name card */
        final LinkedHashMap<String, String> members = new LinkedHashMap<>();
        final List<TIMMessage> history = new ArrayList<>();
    }

    private final Map<String, String> sigs = new HashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private TIMUserConfig userConfig = new TIMUserConfig();
    private String user;

    private TimServer() {
    }

    // ---- client side ----

    synchronized void login(String identifier, String userSig, TIMCallBack callback) {
        if (identifier == null || identifier.isEmpty()) {
            error(callback, ERR_INVALID_USER, "invalid identifier");
            return;
        }
        String known = sigs.get(identifier);
        if (known != null && !known.equals(userSig)) {
            error(callback, ERR_BAD_SIG, "userSig invalid");
            return;
        }
        user = identifier;
        success(callback);
    }

    synchronized void logout(TIMCallBack callback) {
        user = null;
        success(callback);
    }

    synchronized int loginStatus() {
        return user != null ? 1 : 3;
    }

    synchronized String loginUser() {
        return user;
    }

    void addMessageListener(TIMMessageListener listener) {
        if (!messageListeners.contains(listener)) messageListeners.add(listener);
    }

    synchronized TIMUserConfig userConfig() {
        return userConfig;
    }

    synchronized void join(String groupId, TIMCallBack callback) {
        if (user == null) {
            error(callback, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        Group group = group(groupId);
        if (group.members.containsKey(user)) {
            error(callback, ERR_ALREADY_MEMBER, "already group member");
            return;
        }
        group.members.put(user, "");
        success(callback);
    }

    synchronized void quit(String groupId, TIMCallBack callback) {
        if (user == null) {
            error(callback, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        Group group = groups.get(groupId);
        if (group == null || group.members.remove(user) == null) {
            error(callback, ERR_NOT_MEMBER, "not a group member");
            return;
        }
        success(callback);
    }

    synchronized void setNameCard(String groupId, String identifier, String nameCard, TIMCallBack callback) {
        if (user == null) {
            error(callback, ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        Group group = groups.get(groupId);
        if (group == null || !group.members.containsKey(identifier)) {
            error(callback, ERR_NOT_MEMBER, "not a group member");
            return;
        }
        group.members.put(identifier, nameCard == null ? "" : nameCard);
        success(callback);
    }

    synchronized void send(TIMConversation conversation, final TIMMessage msg, final TIMValueCallBack<? super TIMMessage> callback) {
        final int code;
        Group group = groups.get(conversation.getPeer());
        if (user == null) code = ERR_NOT_LOGGED_IN;
        else if (group == null) code = ERR_NO_GROUP;
        else if (!group.members.containsKey(user)) code = ERR_NOT_MEMBER;
        else code = 0;
        if (code != 0) {
            if (callback != null) post(() -> callback.onError(code, "send failed"));
            return;
        }
        stamp(msg, user, group.members.get(user), conversation);
        group.history.add(msg.copyFor(""));
        if (callback != null) post(() -> callback.onSuccess(msg));
    }

    // ---- server side ----

    /** Forgets users, groups, messages and listeners, and logs out. */
    public synchronized void reset() {
        sigs.clear();
        groups.clear();
        messageListeners.clear();
        userConfig = new TIMUserConfig();
        user = null;
    }

    /** Gives a user its sig; a user never registered logs in with any sig. */
    public synchronized void registerUser(String identifier, String userSig) {
        sigs.put(identifier, userSig);
    }

    public synchronized void createGroup(String groupId) {
        group(groupId);
    }

    /** Another user joins a group; the logged-in user, if a member, gets a Join tip. */
    public synchronized void addMember(String groupId, String member, String nameCard) {
        Group group = group(groupId);
        group.members.put(member, nameCard == null ? "" : nameCard);
        tip(group, groupId, TIMGroupTipsType.Join, member);
    }

    /** A user leaves (or is kicked from) a group; the logged-in user, if it was a member, gets the tip. */
    public synchronized void removeMember(String groupId, String member, boolean kicked) {
        Group group = groups.get(groupId);
        if (group == null) return;
        boolean told = user != null && group.members.containsKey(user);
        group.members.remove(member);
        if (told) {
            tellTip(new TIMGroupTipsElem(kicked ? TIMGroupTipsType.Kick : TIMGroupTipsType.Quit, groupId,
                    new ArrayList<>(Collections.singletonList(member))));
        }
    }

    /** Another member sends a message; the logged-in user, if a member, receives it. Returns the sent message, or null. */
    public synchronized TIMMessage sendFrom(String from, String groupId, TIMElem... elems) {
        Group group = groups.get(groupId);
        if (group == null || !group.members.containsKey(from)) return null;
        TIMMessage msg = new TIMMessage();
        for (TIMElem e : elems) msg.addElement(e);
        stamp(msg, from, group.members.get(from), new TIMConversation(TIMConversationType.Group, groupId));
        group.history.add(msg.copyFor(""));
        if (user != null && !user.equals(from) && group.members.containsKey(user)) {
            final List<TIMMessage> batch = new ArrayList<>(Arrays.asList(msg.copyFor(user)));
            post(() -> {
                for (TIMMessageListener l : messageListeners) l.onNewMessages(batch);
            });
        }
        return msg;
    }

    /** The server logs the user out (another device logged in). */
    public synchronized void forceOffline(String identifier) {
        if (identifier != null && identifier.equals(user)) {
            user = null;
            final TIMUserStatusListener l = userConfig.getUserStatusListener();
            if (l != null) post(l::onForceOffline);
        }
    }

    /** A group's messages, oldest first (for tests). */
    public synchronized List<TIMMessage> historyOf(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? new ArrayList<TIMMessage>() : new ArrayList<>(group.history);
    }

    /** A group's members and name cards (for tests). */
    public synchronized Map<String, String> membersOf(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? new HashMap<String, String>() : new LinkedHashMap<>(group.members);
    }

    // ---- internals ----

    private Group group(String groupId) {
        Group group = groups.get(groupId);
        if (group == null) {
            group = new Group();
            groups.put(groupId, group);
        }
        return group;
    }

    private static void stamp(TIMMessage msg, String sender, String nameCard, TIMConversation conversation) {
        msg.msgId = UUID.randomUUID().toString();
        msg.sender = sender;
        msg.senderNickname = nameCard;
        msg.senderGroupMemberProfile = new TIMGroupMemberInfo(sender, nameCard);
        msg.self = true;
        msg.timestamp = System.currentTimeMillis() / 1000;
        msg.conversation = conversation;
    }

    private void tip(Group group, String groupId, TIMGroupTipsType type, String member) {
        if (user != null && !user.equals(member) && group.members.containsKey(user)) {
            tellTip(new TIMGroupTipsElem(type, groupId, new ArrayList<>(Collections.singletonList(member))));
        }
    }

    private void tellTip(final TIMGroupTipsElem elem) {
        final TIMGroupEventListener l = userConfig.getGroupEventListener();
        if (l != null) post(() -> l.onGroupTipsEvent(elem));
    }

    private static void success(final TIMCallBack callback) {
        if (callback != null) post(callback::onSuccess);
    }

    private static void error(final TIMCallBack callback, final int code, final String desc) {
        if (callback != null) post(() -> callback.onError(code, desc));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
