// Stand-in for Tencent's interactive whiteboard com.tencent.teduboard.TEduBoardController (not served
// by Maven Central, and native). Nothing is drawn or synced: the controller keeps the files added to
// it and their page positions, gives a blank view to show, and tells its callbacks, on the main
// looper, that it initialised, synced its (empty) history, added files and went to boards.
package com.tencent.teduboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class TEduBoardController {
    /** The whiteboard file every board starts with. */
    public static final String DEFAULT_FILE = "#DEFAULT";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TEduBoardCallback> callbacks = new ArrayList<>();
    private final Map<String, TEduBoardFileInfo> files = new LinkedHashMap<>();
    private final View renderView;
    private String currentFile = DEFAULT_FILE;
    private boolean drawEnable = true;
    private boolean dataSyncEnable = true;
    private int fileCount;

    public TEduBoardController(Context context) {
        renderView = new FrameLayout(context);
        TEduBoardFileInfo blank = new TEduBoardFileInfo();
        blank.fileId = DEFAULT_FILE;
        blank.pageCount = 1;
        files.put(DEFAULT_FILE, blank);
    }

    /**
     * Ignores authParam, roomId and initParam and never fails, so both callbacks always follow on
     * the main looper; the real controller signs in to the room with these and can report
     * onTEBError instead.
     */
    public void init(TEduBoardAuthParam authParam, int roomId, TEduBoardInitParam initParam) {
        handler.post(() -> {
            for (TEduBoardCallback c : new ArrayList<>(callbacks)) c.onTEBInit();
            for (TEduBoardCallback c : new ArrayList<>(callbacks)) c.onTEBHistroyDataSyncCompleted();
        });
    }

    public void addCallback(TEduBoardCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(TEduBoardCallback callback) {
        callbacks.remove(callback);
    }

    public View getBoardRenderView() {
        return renderView;
    }

    public boolean getDrawEnable() {
        return drawEnable;
    }

    /**
     * Only stores the flag; the real controller also stops or allows drawing on its view.
     */
    public void setDrawEnable(boolean drawEnable) {
        this.drawEnable = drawEnable;
    }

    public boolean isDataSyncEnable() {
        return dataSyncEnable;
    }

    /**
     * Only stores the flag; the real controller also stops or resumes syncing board data with the
     * room.
     */
    public void setDataSyncEnable(boolean dataSyncEnable) {
        this.dataSyncEnable = dataSyncEnable;
    }

    public String getCurrentFile() {
        return currentFile;
    }

    /** The file's info, or null for an unknown id. */
    public TEduBoardFileInfo getFileInfo(String fileId) {
        return fileId == null ? null : files.get(fileId);
    }

    /** Adds a transcoded file and switches to its first page; returns its id. */
    public String addTranscodeFile(TEduBoardTranscodeFileResult result) {
        final TEduBoardFileInfo info = new TEduBoardFileInfo();
        info.fileId = "file" + (++fileCount);
        info.title = result.title;
        info.downloadUrl = result.url;
        info.pageCount = Math.max(result.pages, 1);
        files.put(info.fileId, info);
        currentFile = info.fileId;
        handler.post(() -> {
            for (TEduBoardCallback c : new ArrayList<>(callbacks)) c.onTEBAddTranscodeFile(info.fileId);
            for (TEduBoardCallback c : new ArrayList<>(callbacks)) c.onTEBGotoBoard(boardId(info), info.fileId);
        });
        return info.fileId;
    }

    public void nextBoard() {
        step(1);
    }

    public void prevBoard() {
        step(-1);
    }

    private void step(int delta) {
        final TEduBoardFileInfo info = files.get(currentFile);
        int page = info.pageIndex + delta;
        if (page < 0 || page >= info.pageCount) return;
        info.pageIndex = page;
        handler.post(() -> {
            for (TEduBoardCallback c : new ArrayList<>(callbacks)) c.onTEBGotoBoard(boardId(info), info.fileId);
        });
    }

    private static String boardId(TEduBoardFileInfo info) {
        return info.fileId + "#" + info.pageIndex;
    }

    public static class TEduBoardAuthParam {
        public int sdkAppId;
        public String userId;
        public String userSig;

        public TEduBoardAuthParam(int sdkAppId, String userId, String userSig) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
            this.userSig = userSig;
        }
    }

    public static class TEduBoardInitParam {
    }

    public static class TEduBoardTranscodeFileResult {
        public String title;
        public String resolution;
        public String url;
        public int pages;
    }

    public static class TEduBoardFileInfo {
        public String fileId;
        public String title;
        public String downloadUrl;
        public int pageIndex;
        public int pageCount;
    }

    public interface TEduBoardCallback {
        void onTEBError(int code, String msg);

        void onTEBWarning(int code, String msg);

        void onTEBInit();

        void onTEBHistroyDataSyncCompleted();

        void onTEBSyncData(String data);

        void onTEBUndoStatusChanged(boolean canUndo);

        void onTEBRedoStatusChanged(boolean canRedo);

        void onTEBImageStatusChanged(String boardId, String url, int status);

        void onTEBSetBackgroundImage(String url);

        void onTEBAddImageElement(String url);

        void onTEBBackgroundH5StatusChanged(String boardId, String url, int status);

        void onTEBAddBoard(List<String> boardIds, String fileId);

        void onTEBDeleteBoard(List<String> boardIds, String fileId);

        void onTEBGotoBoard(String boardId, String fileId);

        void onTEBGotoStep(int currentStep, int totalStep);

        void onTEBAddTranscodeFile(String fileId);

        void onTEBDeleteFile(String fileId);

        void onTEBSwitchFile(String fileId);

        void onTEBFileUploadProgress(String path, int currentBytes, int totalBytes, int uploadSpeed, float percent);

        void onTEBFileUploadStatus(String path, int status, int errorCode, String errorMsg);

        void onTEBFileTranscodeProgress(String path, String errorCode, String errorMsg, TEduBoardTranscodeFileResult result);

        void onTEBH5FileStatusChanged(String fileId, int status);

        void onTEBVideoStatusChanged(String fileId, int status, float progress, float duration);
    }
}
