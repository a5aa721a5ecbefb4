// Stand-in for the NetEase NIM SDK (not served by Maven Central) and for the NIM server behind it:
// one in-memory IM service for the whole process. Teams, their members and their message history
// live here; every account has its own view (its copies of the messages, unread counts, recent
// contacts), so what one account sends the other members find when they log in and query.
// The process has one logged-in account, as a device has; observers hear about that account only,
// on the main looper, as the SDK delivers them.
// The public methods below the services are the server's side: what the app's backend (or a test)
// does to the IM server, such as creating a team, adding members, or sending as another account.
package com.netease.nimlib.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;

public final class NimServer {
    /** Result codes, as the SDK's callbacks report them. */
    public static final int CODE_OK = 200;
    public static final int CODE_AUTH_FAILED = 302;
    public static final int CODE_NOT_FOUND = 404;
    public static final int CODE_NOT_IN_TEAM = 802;
    public static final int CODE_TEAM_NOT_FOUND = 803;
    public static final int CODE_MUTED = 806;
    public static final int CODE_NOT_LOGGED_IN = 1000;

    private static final NimServer INSTANCE = new NimServer();

    public static NimServer get() {
        return INSTANCE;
    }

    private static final class MemberRecord {
        final String account;
        String nick;
        Map<String, Object> extension;
        boolean owner;
        boolean inTeam = true;
        boolean mute;
        long joinTime;
        TeamMessageNotifyTypeEnum notifyType = TeamMessageNotifyTypeEnum.All;

        MemberRecord(String account) {
            this.account = account;
        }
    }

    private static final class TeamRecord {
        final String id;
        String name;
        String icon;
        String extServer;
        long createTime;
        boolean allMute;
        final LinkedHashMap<String, MemberRecord> members = new LinkedHashMap<>();
        /** The server's copy of every message sent in the team, oldest first. */
        final List<NimMessageImpl> history = new ArrayList<>();

        TeamRecord(String id) {
            this.id = id;
        }

        MemberRecord member(String account) {
            MemberRecord m = account == null ? null : members.get(account);
            return m != null && m.inTeam ? m : null;
        }

        int memberCount() {
            int n = 0;
            for (MemberRecord m : members.values()) {
                if (m.inTeam) n++;
            }
            return n;
        }
    }

    /** One account's own copy of its sessions, oldest first, and its unread counts. */
    private static final class AccountView {
        final Map<String, List<NimMessageImpl>> sessions = new LinkedHashMap<>();
        final Map<String, Integer> unread = new HashMap<>();

        List<NimMessageImpl> session(String id) {
            List<NimMessageImpl> list = sessions.get(id);
            if (list == null) {
                list = new ArrayList<>();
                sessions.put(id, list);
            }
            return list;
        }
    }

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, TeamRecord> teams = new LinkedHashMap<>();
    private final Map<String, AccountView> views = new HashMap<>();
    private String account;
    private StatusCode status = StatusCode.UNLOGIN;
    private MsgAttachmentParser parser;
    private long lastTime;

    private final List<Observer<StatusCode>> onlineObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<LoginSyncStatus>> syncObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<IMMessage>>> receiveObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<CustomNotification>> notificationObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<RecentContact>>> recentObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<RevokeMsgNotification>> revokeObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<Team>>> teamUpdateObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<Team>> teamRemoveObservers = new CopyOnWriteArrayList<>();

    private final Auth auth = new Auth();
    private final AuthObserve authObserve = new AuthObserve();
    private final Msg msg = new Msg();
    private final MsgObserve msgObserve = new MsgObserve();
    private final Teams teamService = new Teams();
    private final TeamObserve teamObserve = new TeamObserve();

    private NimServer() {
    }

    // ---- client side: what NIMClient and the services call ----

    public synchronized void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        if (loginInfo == null || isEmpty(loginInfo.getAccount())) {
            return;
        }
        if (!tokenAccepted(loginInfo)) {
            status = StatusCode.PWD_ERROR;
            tellLater(onlineObservers, status);
            return;
        }
        logIn(loginInfo.getAccount());
    }

    /**
     * Serves only these six interfaces and throws for any other class, whereas
     * NIMClient.getService also serves the SDK's other services, such as UserService.
     */
    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> clazz) {
        Object s;
        if (clazz == AuthService.class) s = auth;
        else if (clazz == AuthServiceObserver.class) s = authObserve;
        else if (clazz == MsgService.class) s = msg;
        else if (clazz == MsgServiceObserve.class) s = msgObserve;
        else if (clazz == TeamService.class) s = teamService;
        else if (clazz == TeamServiceObserver.class) s = teamObserve;
        else throw new IllegalArgumentException("no NIM stand-in service " + clazz.getName());
        return (T) s;
    }

    public synchronized StatusCode status() {
        return status;
    }

    /** The logged-in account, or null. */
    public synchronized String account() {
        return account;
    }

    public synchronized NimMessageImpl newOutgoing(String sessionId, SessionTypeEnum sessionType, MsgTypeEnum type) {
        return new NimMessageImpl(newUuid(), sessionId, sessionType, account == null ? "" : account, nextTime(), type);
    }

    public static String md5Of(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private final class Auth implements AuthService {
        @Override
        public InvocationFuture<LoginInfo> login(LoginInfo info) {
            synchronized (NimServer.this) {
                if (info == null || isEmpty(info.getAccount()) || isEmpty(info.getToken()) || !tokenAccepted(info)) {
                    return failed(CODE_AUTH_FAILED);
                }
                logIn(info.getAccount());
                return succeeded(info);
            }
        }

        @Override
        public void logout() {
            synchronized (NimServer.this) {
                account = null;
                status = StatusCode.UNLOGIN;
            }
        }
    }

    private final class AuthObserve implements AuthServiceObserver {
        @Override
        public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
            observe(onlineObservers, observer, register);
        }

        @Override
        public void observeLoginSyncDataStatus(Observer<LoginSyncStatus> observer, boolean register) {
            observe(syncObservers, observer, register);
        }
    }

    private final class Msg implements MsgService {
        @Override
        public void registerCustomAttachmentParser(MsgAttachmentParser p) {
            synchronized (NimServer.this) {
                parser = p;
            }
        }

        @Override
        public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
            synchronized (NimServer.this) {
                NimMessageImpl m = (NimMessageImpl) message;
                int code = canSend(m.getSessionId());
                if (code != CODE_OK) {
                    m.setStatus(MsgStatusEnum.fail);
                    if (account != null) {
                        put(view(account).session(m.getSessionId()), m.copy());
                    }
                    return failed(code);
                }
                if (m.getAttachment() instanceof ImageAttachment) {
                    ImageAttachment image = (ImageAttachment) m.getAttachment();
                    if (image.getUrl() == null && image.getPath() != null) {
                        image.setUrl(Uri.fromFile(new File(image.getPath())).toString());
                        image.setThumbUrl(image.getUrl());
                    }
                }
                m.setStatus(MsgStatusEnum.success);
                deliver(teams.get(m.getSessionId()), m);
                tellRecent(m.getSessionId());
                return succeeded(null);
            }
        }

        /**
         * Neither the sender, the caller's role nor the message's age is checked, so the logged-in
         * account can recall any stored team message. The NIM server limits recall by time and
         * lets only the sender or team managers recall.
         */
        @Override
        public InvocationFuture<Void> revokeMessage(IMMessage message) {
            synchronized (NimServer.this) {
                if (account == null) return failed(CODE_NOT_LOGGED_IN);
                if (message == null || !revoke(message.getSessionId(), message.getUuid())) {
                    return failed(CODE_NOT_FOUND);
                }
                tellRecent(message.getSessionId());
                return succeeded(null);
            }
        }

        @Override
        public InvocationFuture<Void> saveMessageToLocalEx(IMMessage message, boolean notify, long time) {
            synchronized (NimServer.this) {
                if (account == null) return failed(CODE_NOT_LOGGED_IN);
                NimMessageImpl m = ((NimMessageImpl) message).copy();
                if (time > 0) m.setTime(time);
                put(view(account).session(m.getSessionId()), m);
                if (notify) {
                    tellLater(receiveObservers, Collections.<IMMessage>singletonList(m.copy()));
                }
                tellRecent(m.getSessionId());
                return succeeded(null);
            }
        }

        @Override
        public void updateIMMessage(IMMessage message) {
            synchronized (NimServer.this) {
                if (account == null || message == null) return;
                NimMessageImpl stored = find(view(account).session(message.getSessionId()), message.getUuid());
                if (stored != null) {
                    stored.setStatus(message.getStatus());
                    stored.setAttachment(message.getAttachment());
                    Map<String, Object> ext = message.getLocalExtension();
                    stored.setLocalExtension(ext == null ? null : new HashMap<>(ext));
                }
            }
        }

        @Override
        public void deleteChattingHistory(IMMessage message) {
            synchronized (NimServer.this) {
                if (account == null || message == null) return;
                remove(view(account).session(message.getSessionId()), message.getUuid());
            }
        }

        @Override
        public void clearChattingHistory(String sessionId, SessionTypeEnum sessionType) {
            synchronized (NimServer.this) {
                if (account == null) return;
                view(account).session(sessionId).clear();
                view(account).unread.remove(sessionId);
            }
        }

        /**
         * direction is ignored and older messages are always read; the SDK's QUERY_NEW has no
         * counterpart here.
         */
        @Override
        public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
            synchronized (NimServer.this) {
                if (account == null || anchor == null) return succeeded(new ArrayList<IMMessage>());
                List<IMMessage> result = older(view(account).session(anchor.getSessionId()), anchor, 0, limit);
                if (asc) Collections.reverse(result);
                return succeeded(result);
            }
        }

        /**
         * direction is ignored here too, as in queryMessageListEx.
         */
        @Override
        public InvocationFuture<List<IMMessage>> pullMessageHistoryEx(IMMessage anchor, long toTime, int limit, QueryDirectionEnum direction, boolean persist) {
            synchronized (NimServer.this) {
                if (account == null) return failed(CODE_NOT_LOGGED_IN);
                TeamRecord team = anchor == null ? null : teams.get(anchor.getSessionId());
                if (team == null) return failed(CODE_TEAM_NOT_FOUND);
                List<NimMessageImpl> own = view(account).session(team.id);
                List<IMMessage> result = new ArrayList<>();
                for (IMMessage serverCopy : older(team.history, anchor, toTime, limit)) {
                    NimMessageImpl mine = find(own, serverCopy.getUuid());
                    if (mine == null) {
                        mine = copyFor((NimMessageImpl) serverCopy, account);
                        if (persist) put(own, mine);
                    }
                    result.add(mine.copy());
                }
                return succeeded(result);
            }
        }

        @Override
        public List<RecentContact> queryRecentContactsBlock() {
            synchronized (NimServer.this) {
                List<RecentContact> result = new ArrayList<>();
                if (account == null) return result;
                for (String sessionId : view(account).sessions.keySet()) {
                    RecentContact contact = recent(sessionId);
                    if (contact != null) result.add(contact);
                }
                Collections.sort(result, (a, b) -> Long.compare(b.getTime(), a.getTime()));
                return result;
            }
        }

        @Override
        public void clearUnreadCount(String sessionId, SessionTypeEnum sessionType) {
            synchronized (NimServer.this) {
                if (account == null) return;
                view(account).unread.remove(sessionId);
                tellRecent(sessionId);
            }
        }
    }

    private final class MsgObserve implements MsgServiceObserve {
        @Override
        public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
            observe(receiveObservers, observer, register);
        }

        @Override
        public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
            observe(notificationObservers, observer, register);
        }

        @Override
        public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
            observe(recentObservers, observer, register);
        }

        @Override
        public void observeRevokeMessage(Observer<RevokeMsgNotification> observer, boolean register) {
            observe(revokeObservers, observer, register);
        }
    }

    private final class Teams implements TeamService {
        /**
         * type is ignored and every team the logged-in account is in is returned, whereas the SDK
         * filters by type. Every team here is advanced anyway.
         */
        @Override
        public InvocationFuture<List<Team>> queryTeamListByType(TeamTypeEnum type) {
            synchronized (NimServer.this) {
                List<Team> result = new ArrayList<>();
                for (TeamRecord team : teams.values()) {
                    if (team.member(account) != null) result.add(snapshot(team));
                }
                return succeeded(result);
            }
        }

        @Override
        public InvocationFuture<Team> queryTeam(String teamId) {
            synchronized (NimServer.this) {
                Team team = queryTeamBlock(teamId);
                return team == null ? NimServer.<Team>failed(CODE_TEAM_NOT_FOUND) : succeeded(team);
            }
        }

        @Override
        public Team queryTeamBlock(String teamId) {
            synchronized (NimServer.this) {
                TeamRecord team = teams.get(teamId);
                return team == null ? null : snapshot(team);
            }
        }

        @Override
        public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
            synchronized (NimServer.this) {
                TeamRecord team = teams.get(teamId);
                if (team == null) return failed(CODE_TEAM_NOT_FOUND);
                List<TeamMember> result = new ArrayList<>();
                for (MemberRecord m : team.members.values()) {
                    if (m.inTeam) result.add(snapshot(team, m));
                }
                return succeeded(result);
            }
        }

        @Override
        public InvocationFuture<TeamMember> queryTeamMember(String teamId, String account) {
            synchronized (NimServer.this) {
                TeamMember member = queryTeamMemberBlock(teamId, account);
                return member == null ? NimServer.<TeamMember>failed(CODE_NOT_FOUND) : succeeded(member);
            }
        }

        @Override
        public TeamMember queryTeamMemberBlock(String teamId, String account) {
            synchronized (NimServer.this) {
                TeamRecord team = teams.get(teamId);
                MemberRecord m = team == null || account == null ? null : team.members.get(account);
                return m == null ? null : snapshot(team, m);
            }
        }

        @Override
        public InvocationFuture<Void> muteTeam(String teamId, TeamMessageNotifyTypeEnum notifyType) {
            synchronized (NimServer.this) {
                TeamRecord team = teams.get(teamId);
                if (team == null) return failed(CODE_TEAM_NOT_FOUND);
                MemberRecord self = team.member(account);
                if (self == null) return failed(CODE_NOT_IN_TEAM);
                self.notifyType = notifyType;
                tellLater(teamUpdateObservers, Collections.singletonList(snapshot(team)));
                return succeeded(null);
            }
        }

        /**
         * No role is checked: any caller, logged in or not, can mute any member still in the team.
         * On the NIM server only the owner and managers may.
         */
        @Override
        public InvocationFuture<Void> muteTeamMember(String teamId, String account, boolean mute) {
            synchronized (NimServer.this) {
                TeamRecord team = teams.get(teamId);
                if (team == null) return failed(CODE_TEAM_NOT_FOUND);
                MemberRecord m = team.member(account);
                if (m == null) return failed(CODE_NOT_IN_TEAM);
                m.mute = mute;
                return succeeded(null);
            }
        }

        /**
         * A login is the only check; the caller's role is not looked at. On the NIM server only
         * the owner or managers may mute the whole team.
         */
        @Override
        public InvocationFuture<Void> muteAllTeamMember(String teamId, boolean mute) {
            synchronized (NimServer.this) {
                if (NimServer.this.account == null) return failed(CODE_NOT_LOGGED_IN);
                int code = muteAll(teamId, NimServer.this.account, mute);
                return code == CODE_OK ? NimServer.<Void>succeeded(null) : NimServer.<Void>failed(code);
            }
        }
    }

    private final class TeamObserve implements TeamServiceObserver {
        @Override
        public void observeTeamUpdate(Observer<List<Team>> observer, boolean register) {
            observe(teamUpdateObservers, observer, register);
        }

        @Override
        public void observeTeamRemove(Observer<Team> observer, boolean register) {
            observe(teamRemoveObservers, observer, register);
        }
    }

    // ---- server side: what the app's backend or a test does to the IM server ----

    /** Forgets every account, team, message and observer, and logs out. */
    public synchronized void reset() {
        tokens.clear();
        teams.clear();
        views.clear();
        account = null;
        status = StatusCode.UNLOGIN;
        parser = null;
        onlineObservers.clear();
        syncObservers.clear();
        receiveObservers.clear();
        notificationObservers.clear();
        recentObservers.clear();
        revokeObservers.clear();
        teamUpdateObservers.clear();
        teamRemoveObservers.clear();
    }

    /** Gives an account its token; an account never registered logs in with any token. */
    public synchronized void registerAccount(String account, String token) {
        tokens.put(account, token);
    }

    /** Creates a team (an advanced team) with its owner as first member; an existing team is left as it is. */
    public synchronized Team createTeam(String teamId, String name, String icon, String extServer, String owner, String ownerNick, Map<String, Object> ownerExtension) {
        TeamRecord team = teams.get(teamId);
        if (team == null) {
            team = new TeamRecord(teamId);
            team.name = name;
            team.icon = icon;
            team.extServer = extServer;
            team.createTime = nextTime();
            teams.put(teamId, team);
            MemberRecord m = join(team, owner, ownerNick, ownerExtension);
            m.owner = true;
            tellTeamUpdate(team);
        }
        return snapshot(team);
    }

    /** Changes name, icon or server extension (null leaves a field as it is). */
    public synchronized void updateTeam(String teamId, String name, String icon, String extServer) {
        TeamRecord team = requireTeam(teamId);
        if (name != null) team.name = name;
        if (icon != null) team.icon = icon;
        if (extServer != null) team.extServer = extServer;
        // Only the update observers hear of this change. No UpdateTeam notification message
        // reaches the members, as it does on the NIM server.
        tellTeamUpdate(team);
    }

    /** Adds (or re-adds) a member and sends the team an InviteMember notification carrying notifyExtension. */
    public synchronized void addTeamMember(String teamId, String member, String nick, Map<String, Object> extension, Map<String, Object> notifyExtension) {
        TeamRecord team = requireTeam(teamId);
        join(team, member, nick, extension);
        ArrayList<String> targets = new ArrayList<>(Collections.singletonList(member));
        notifyTeam(team, ownerOf(team), new MemberChangeAttachment(NotificationType.InviteMember, targets, notifyExtension));
        tellTeamUpdate(team);
    }

    /** Removes a member, sends the team (and the member) a KickMember notification carrying notifyExtension. */
    public synchronized void removeTeamMember(String teamId, String member, Map<String, Object> notifyExtension) {
        TeamRecord team = requireTeam(teamId);
        MemberRecord m = team.member(member);
        if (m == null) return;
        ArrayList<String> targets = new ArrayList<>(Collections.singletonList(member));
        notifyTeam(team, ownerOf(team), new MemberChangeAttachment(NotificationType.KickMember, targets, notifyExtension));
        m.inTeam = false;
        if (member.equals(account)) {
            tellLater(teamRemoveObservers, snapshot(team));
        } else {
            tellTeamUpdate(team);
        }
    }

    /** Dismisses a team: its members lose it. */
    public synchronized void dismissTeam(String teamId) {
        // No notification message is delivered, though the SDK's NotificationType has DismissTeam
        // for this event. Members' stored sessions are left in their views.
        TeamRecord team = teams.remove(teamId);
        if (team != null && team.member(account) != null) {
            Team last = snapshot(team);
            tellLater(teamRemoveObservers, last);
        }
    }

    /** Sets a member's own mute flag, as a team manager does. */
    public synchronized void muteTeamMember(String teamId, String member, boolean mute) {
        MemberRecord m = requireTeam(teamId).member(member);
        if (m != null) m.mute = mute;
    }

    /** Mutes or unmutes the whole team (the owner may still speak) and tells the team by an UpdateTeam notification. */
    public synchronized int muteAll(String teamId, String operator, boolean mute) {
        TeamRecord team = teams.get(teamId);
        if (team == null) return CODE_TEAM_NOT_FOUND;
        team.allMute = mute;
        Map<TeamFieldEnum, Object> fields = new HashMap<>();
        fields.put(TeamFieldEnum.AllMute, mute ? TeamAllMuteModeEnum.MuteNormal : TeamAllMuteModeEnum.Cancel);
        notifyTeam(team, operator, new UpdateTeamAttachment(fields));
        tellTeamUpdate(team);
        return CODE_OK;
    }

    /** A text message sent by another account (a team member) into a team; returns it, or null if it may not send. */
    public synchronized IMMessage sendTextFrom(String from, String teamId, String text, Map<String, Object> remoteExtension) {
        NimMessageImpl m = new NimMessageImpl(newUuid(), teamId, SessionTypeEnum.Team, from, nextTime(), MsgTypeEnum.text);
        m.setContent(text);
        m.setRemoteExtension(remoteExtension == null ? null : new HashMap<>(remoteExtension));
        return sendFrom(m);
    }

    /** A custom message sent by another account; the attachment is read by the parser the app registered. */
    public synchronized IMMessage sendCustomFrom(String from, String teamId, String attachmentJson) {
        NimMessageImpl m = new NimMessageImpl(newUuid(), teamId, SessionTypeEnum.Team, from, nextTime(), MsgTypeEnum.custom);
        m.setAttachment(parser == null ? null : parser.parse(attachmentJson));
        return sendFrom(m);
    }

    /** A pass-through notification to one account; only the logged-in account hears it. */
    public synchronized void sendCustomNotification(String from, String to, String content) {
        if (to != null && to.equals(account)) {
            tellLater(notificationObservers, new CustomNotification(from, content));
        }
    }

    /** Another account (the sender or a manager) recalls a message. */
    public synchronized boolean revokeFrom(String revoker, String teamId, String uuid) {
        NimMessageImpl mine = account == null ? null : find(view(account).session(teamId), uuid);
        if (!revoke(teamId, uuid)) return false;
        if (mine != null) {
            tellLater(revokeObservers, new RevokeMsgNotification(mine, revoker));
            tellRecent(teamId);
        }
        return true;
    }

    /** Logs an account out from the server's side, e.g. StatusCode.KICKOUT or KICK_BY_OTHER_CLIENT. */
    public synchronized void kick(String member, StatusCode code) {
        if (member != null && member.equals(account)) {
            account = null;
            status = code;
            tellLater(onlineObservers, code);
        }
    }

    /** An account's own copy of a session, oldest first (for tests). */
    public synchronized List<IMMessage> messagesOf(String member, String sessionId) {
        List<IMMessage> result = new ArrayList<>();
        AccountView v = views.get(member);
        if (v != null && v.sessions.containsKey(sessionId)) {
            for (NimMessageImpl m : v.sessions.get(sessionId)) result.add(m.copy());
        }
        return result;
    }

    // ---- internals (called with the lock held) ----

    private boolean tokenAccepted(LoginInfo info) {
        String known = tokens.get(info.getAccount());
        // An account with no token entry passes with any token. The NIM server refuses an account
        // it does not know.
        return known == null || known.equals(info.getToken());
    }

    private void logIn(String acc) {
        account = acc;
        status = StatusCode.LOGINED;
        // after the login callback, as the SDK reports: online, then the data sync
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> handler.post(() -> {
            for (Observer<StatusCode> o : onlineObservers) o.onEvent(StatusCode.LOGINED);
            for (Observer<LoginSyncStatus> o : syncObservers) o.onEvent(LoginSyncStatus.BEGIN_SYNC);
            for (Observer<LoginSyncStatus> o : syncObservers) o.onEvent(LoginSyncStatus.SYNC_COMPLETED);
        }));
    }

    private int canSend(String sessionId) {
        if (account == null || status != StatusCode.LOGINED) return CODE_NOT_LOGGED_IN;
        TeamRecord team = teams.get(sessionId);
        if (team == null) return CODE_TEAM_NOT_FOUND;
        MemberRecord self = team.member(account);
        if (self == null) return CODE_NOT_IN_TEAM;
        if (self.mute || (team.allMute && !self.owner)) return CODE_MUTED;
        return CODE_OK;
    }

    private IMMessage sendFrom(NimMessageImpl m) {
        TeamRecord team = requireTeam(m.getSessionId());
        MemberRecord sender = team.member(m.getFromAccount());
        if (sender == null || sender.mute || (team.allMute && !sender.owner)) return null;
        m.setStatus(MsgStatusEnum.success);
        deliver(team, m);
        return m.copy();
    }

    private void notifyTeam(TeamRecord team, String operator, NotificationAttachment attachment) {
        NimMessageImpl m = new NimMessageImpl(newUuid(), team.id, SessionTypeEnum.Team, operator, nextTime(), MsgTypeEnum.notification);
        m.setAttachment(attachment);
        m.setStatus(MsgStatusEnum.success);
        deliver(team, m);
        // the operator's own client is told of team notifications too
        if (operator != null && operator.equals(account)) {
            NimMessageImpl mine = find(view(account).session(team.id), m.getUuid());
            if (mine != null) tellLater(receiveObservers, Collections.<IMMessage>singletonList(mine.copy()));
        }
    }

    /** Stores a sent message on the server and in every member's view; the logged-in account hears of others' messages. */
    private void deliver(TeamRecord team, NimMessageImpl m) {
        NimMessageImpl serverCopy = m.copy();
        serverCopy.setLocalExtension(null);
        remove(team.history, m.getUuid());
        team.history.add(serverCopy);
        for (MemberRecord member : team.members.values()) {
            if (!member.inTeam) continue;
            AccountView v = view(member.account);
            boolean own = member.account.equals(m.getFromAccount());
            NimMessageImpl copy = own ? m.copy() : copyFor(serverCopy, member.account);
            put(v.session(team.id), copy);
            if (!own && m.getMsgType() != MsgTypeEnum.notification) {
                Integer n = v.unread.get(team.id);
                v.unread.put(team.id, n == null ? 1 : n + 1);
            }
            if (!own && member.account.equals(account)) {
                tellLater(receiveObservers, Collections.<IMMessage>singletonList(copy.copy()));
                tellRecent(team.id);
            }
        }
    }

    /** The server's copy as another account receives it: incoming, no local extension, its own attachment object. */
    private NimMessageImpl copyFor(NimMessageImpl serverCopy, String viewer) {
        NimMessageImpl c = serverCopy.copy();
        c.setLocalExtension(null);
        c.setDirect(viewer.equals(serverCopy.getFromAccount()) ? MsgDirectionEnum.Out : MsgDirectionEnum.In);
        MsgAttachment a = c.getAttachment();
        if (a != null && !(a instanceof ImageAttachment) && !(a instanceof NotificationAttachment) && parser != null) {
            MsgAttachment parsed = parser.parse(a.toJson(false));
            if (parsed != null) c.setAttachment(parsed);
        }
        return c;
    }

    private boolean revoke(String sessionId, String uuid) {
        TeamRecord team = teams.get(sessionId);
        if (team == null || !remove(team.history, uuid)) return false;
        for (AccountView v : views.values()) {
            List<NimMessageImpl> list = v.sessions.get(sessionId);
            if (list != null) remove(list, uuid);
        }
        return true;
    }

    /** Up to limit messages before the anchor, newest first, none older than toTime (0: no bound). */
    private static List<IMMessage> older(List<NimMessageImpl> list, IMMessage anchor, long toTime, int limit) {
        int end = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUuid().equals(anchor.getUuid())) end = i;
        }
        if (end < 0) {
            end = list.size();
            if (anchor.getTime() > 0) {
                while (end > 0 && list.get(end - 1).getTime() >= anchor.getTime()) end--;
            }
        }
        List<IMMessage> result = new ArrayList<>();
        for (int i = end - 1; i >= 0 && result.size() < limit; i--) {
            NimMessageImpl m = list.get(i);
            if (toTime > 0 && m.getTime() < toTime) break;
            result.add(m.copy());
        }
        return result;
    }

    private RecentContact recent(String sessionId) {
        AccountView v = view(account);
        List<NimMessageImpl> list = v.sessions.get(sessionId);
        if (list == null || list.isEmpty()) return null;
        final NimMessageImpl last = list.get(list.size() - 1);
        Integer unread = v.unread.get(sessionId);
        final int unreadCount = unread == null ? 0 : unread;
        return new RecentContact() {
            @Override public String getContactId() { return last.getSessionId(); }
            @Override public SessionTypeEnum getSessionType() { return last.getSessionType(); }
            @Override public int getUnreadCount() { return unreadCount; }
            @Override public long getTime() { return last.getTime(); }
            @Override public String getRecentMessageId() { return last.getUuid(); }
            @Override public String getContent() { return last.getContent(); }
            @Override public MsgTypeEnum getMsgType() { return last.getMsgType(); }
            @Override public MsgAttachment getAttachment() { return last.getAttachment(); }
            // Always null in this stub; the SDK returns whatever extension was set on the contact
            // through its setter.
            @Override public Map<String, Object> getExtension() { return null; }
        };
    }

    private void tellRecent(String sessionId) {
        if (account == null) return;
        RecentContact contact = recent(sessionId);
        if (contact != null) tellLater(recentObservers, Collections.singletonList(contact));
    }

    private void tellTeamUpdate(TeamRecord team) {
        if (team.member(account) != null) {
            tellLater(teamUpdateObservers, Collections.singletonList(snapshot(team)));
        }
    }

    private Team snapshot(TeamRecord team) {
        final String id = team.id;
        final String name = team.name;
        final String icon = team.icon;
        final String extServer = team.extServer;
        final long createTime = team.createTime;
        final int memberCount = team.memberCount();
        final boolean allMute = team.allMute;
        MemberRecord self = team.member(account);
        final boolean myTeam = self != null;
        final TeamMessageNotifyTypeEnum notifyType = self == null ? TeamMessageNotifyTypeEnum.All : self.notifyType;
        return new Team() {
            @Override public String getId() { return id; }
            @Override public String getName() { return name; }
            @Override public String getIcon() { return icon; }
            // Fixed to Advanced for every team, where the SDK also reports Normal teams.
            @Override public TeamTypeEnum getType() { return TeamTypeEnum.Advanced; }
            @Override public String getExtServer() { return extServer; }
            @Override public long getCreateTime() { return createTime; }
            @Override public int getMemberCount() { return memberCount; }
            @Override public boolean isAllMute() { return allMute; }
            @Override public boolean isMyTeam() { return myTeam; }
            @Override public TeamMessageNotifyTypeEnum getMessageNotifyType() { return notifyType; }
        };
    }

    private static TeamMember snapshot(TeamRecord team, MemberRecord m) {
        final String tid = team.id;
        final String acc = m.account;
        final String nick = m.nick == null ? "" : m.nick;
        final boolean mute = m.mute;
        final boolean inTeam = m.inTeam;
        final long joinTime = m.joinTime;
        final Map<String, Object> extension = m.extension == null ? new HashMap<String, Object>() : new HashMap<>(m.extension);
        return new TeamMember() {
            @Override public String getTid() { return tid; }
            @Override public String getAccount() { return acc; }
            @Override public String getTeamNick() { return nick; }
            @Override public boolean isMute() { return mute; }
            @Override public boolean isInTeam() { return inTeam; }
            @Override public long getJoinTime() { return joinTime; }
            @Override public Map<String, Object> getExtension() { return extension; }
        };
    }

    private MemberRecord join(TeamRecord team, String member, String nick, Map<String, Object> extension) {
        MemberRecord m = team.members.get(member);
        if (m == null) {
            m = new MemberRecord(member);
            team.members.put(member, m);
        }
        m.nick = nick;
        m.extension = extension == null ? null : new HashMap<>(extension);
        m.inTeam = true;
        m.mute = false;
        m.joinTime = nextTime();
        return m;
    }

    private static String ownerOf(TeamRecord team) {
        for (MemberRecord m : team.members.values()) {
            if (m.owner) return m.account;
        }
        return null;
    }

    private TeamRecord requireTeam(String teamId) {
        TeamRecord team = teams.get(teamId);
        if (team == null) throw new IllegalArgumentException("no team " + teamId);
        return team;
    }

    private AccountView view(String acc) {
        AccountView v = views.get(acc);
        if (v == null) {
            v = new AccountView();
            views.put(acc, v);
        }
        return v;
    }

    private static NimMessageImpl find(List<NimMessageImpl> list, String uuid) {
        for (NimMessageImpl m : list) {
            if (m.getUuid().equals(uuid)) return m;
        }
        return null;
    }

    private static boolean remove(List<NimMessageImpl> list, String uuid) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUuid().equals(uuid)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Replaces the message of the same uuid, or inserts it in time order. */
    private static void put(List<NimMessageImpl> list, NimMessageImpl m) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUuid().equals(m.getUuid())) {
                list.set(i, m);
                return;
            }
        }
        int at = list.size();
        while (at > 0 && list.get(at - 1).getTime() > m.getTime()) at--;
        list.add(at, m);
    }

    private long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static String newUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static <T> void observe(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        if (register) {
            if (!observers.contains(observer)) observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    /** Tells the observers registered when the main looper runs it. */
    private static <T> void tellLater(final List<Observer<T>> observers, final T event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Observer<T> o : observers) o.onEvent(event);
        });
    }

    private static <T> InvocationFuture<T> succeeded(T result) {
        return new Result<>(CODE_OK, result);
    }

    private static <T> InvocationFuture<T> failed(int code) {
        return new Result<>(code, null);
    }

    /** A call already done on the server; its callback runs on the main looper. */
    private static final class Result<T> implements InvocationFuture<T> {
        private final int code;
        private final T result;

        Result(int code, T result) {
            this.code = code;
            this.result = result;
        }

        @Override
        public void setCallback(final RequestCallback<T> callback) {
            if (callback == null) return;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (code == CODE_OK) callback.onSuccess(result);
                else callback.onFailed(code);
            });
        }
    }
}
