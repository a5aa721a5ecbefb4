/*
 * Records a series of AAC/MPEG-4 audio segments into the cache audio directory, plays them back in
 * sequence, and merges them into one m4a file for export. A lazily built state machine over
 * NORMAL, RECORDING and PLAYING drives the work. Entering a state runs the matching uiState action
 * and the listener properties, then starts recording or playback; entering NORMAL stops whichever
 * is running. mAudioFileList is the shared, ordered list of segments: recording appends to it,
 * playback walks it by index, deletion drops the last entry, and export concatenates all of it.
 * One Timer field serves both recording and playback progress, and its ticks are posted to the
 * main looper every 10 ms.
 */
package com.renrorel.german.ui.media.audio

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.github.piasy.rxandroidaudio.PlayConfig
import com.github.piasy.rxandroidaudio.RxAudioPlayer
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.googlecode.mp4parser.authoring.tracks.AppendTrack
import com.renrorel.german.extension.getAudioInfo
import com.renrorel.german.extension.FileUtils
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.store.FileStore.CacheDirs
import com.renrorel.german.utils.statemachine.StateMachine
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.RandomAccessFile
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * uiState maps a state to a UI action that runs when that state is entered; states with no entry
 * are skipped.
 */
class AudioManager(private val uiState: Map<AudioState, () -> Unit>) {

    // ====== 录音 ======
    private val mAudioRecorder: AudioRecorder by lazy {
        AudioRecorder.getInstance()
    }
    private var recording = false
    val isRecording: Boolean get() = recording

    /**
     * Back-dated by recordedElapsed when a later segment starts, so progress keeps counting across
     * segments instead of restarting at zero.
     */
    private var recordStartTime = 0L
    /**
     * Total milliseconds recorded as of the last stop. Example: a first segment of 3000 ms leaves
     * 3000 here; the next segment, started at T, sets recordStartTime to T-3000.
     */
    private var recordedElapsed = 0L

    private var recordProgressListener: ((Long) -> Unit)? = null

    /** The recording dialog's callbacks (it builds the manager with itself, not with a state map). */
    constructor(dialog: AudioRecordDialog) : this(emptyMap())

    /**
     * These callbacks fire on state entry, after the uiState action for that state.
     */
    var onRecordingStart: (() -> Unit)? = null
    var onRecordingStopped: (() -> Unit)? = null
    var onStartPlay: (() -> Unit)? = null
    var onStateChange: ((AudioState) -> Unit)? = null

    /** Recorded milliseconds, ticking while recording (the dialog enforces its limit with it). */
    var onRecordLimit: ((Long) -> Unit)?
        get() = recordProgressListener
        set(value) { recordProgressListener = value }

    /** Played milliseconds, ticking while playing. */
    var onPlayProgress: ((Long) -> Unit)?
        get() = playProgressListener
        set(value) { playProgressListener = value }

    fun hasRecordings(): Boolean = hasRecordings

    fun setRecordProgressListener(block: (Long) -> Unit) {
        recordProgressListener = block
    }

    // ====== 播放 ======
    private val mRxAudioPlayer: RxAudioPlayer by lazy {
        RxAudioPlayer.getInstance()
    }
    private var playing = false
    val isPlaying: Boolean get() = playing
    /**
     * Becomes true only after prepareRecord succeeds, because a failed prepare returns before the
     * entry is added.
     */
    val hasRecordings: Boolean get() = mAudioFileList.isNotEmpty()

    /**
     * Null means no playback is under way. PLAYING entry uses this to choose between starting from
     * the first segment and resuming.
     */
    var playingPath: String? = null
        private set

    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * The play timer first fires after this delay, and playStartTime is set the same amount ahead,
     * so the first reported progress is near 0.
     */
    private val playbackDelay = 500L
    private var playStartTime = 0L

    /** 停止播放的当前位置，用于恢复播放 */
    private var pausedPosition = 0L

    private var playProgressListener: ((Long) -> Unit)? = null

    fun setPlayProgressListener(block: (Long) -> Unit) {
        playProgressListener = block
    }

    // ===== 合并录音 =====
    private var resetPending = false
    /**
     * A fresh UUID for each export, used as the merged file's name.
     */
    private var mergeName: String? = null

    /**
     * Equality covers all three fields. startRecording creates each entry with duration and size
     * 0, and stopRecording later fills in duration.
     */
    class Audio(val path: String, var duration: Long, val size: Long) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Audio) return false
            return this.path == other.path && this.duration == other.duration && this.size == other.size
        }

        override fun hashCode(): Int {
            var result = path.hashCode()
            result = 31 * result + duration.hashCode()
            result = 31 * result + size.hashCode()
            return result
        }

        override fun toString(): String {
            return "Audio(path=$path, duration=$duration, size=$size)"
        }
    }

    private val mAudioFileList: ArrayList<Audio> by lazy {
        ArrayList<Audio>()
    }

    // ====== 状态机 ======
    val stateMachine: StateMachine<AudioState, AudioTransition> by lazy {
        val sm = StateMachine<AudioState, AudioTransition>()

        // Stopping the recorder or pausing the player first means no recorder or player is left
        // running after any return to NORMAL. onRecordingStopped fires on every entry into NORMAL,
        // including after playback.
        sm.onEnter(AudioState.NORMAL) {
            if (isRecording) {
                stopRecording()
            }
            if (isPlaying) {
                // Pausing keeps playingPath, so the next PLAYING entry resumes instead of
                // restarting.
                pausePlayback()
            }
            uiState[AudioState.NORMAL]?.invoke()
            onRecordingStopped?.invoke()
            onStateChange?.invoke(AudioState.NORMAL)
        }

        sm.onEnter(AudioState.PLAYING) {
            uiState[AudioState.PLAYING]?.invoke()
            onStartPlay?.invoke()
            onStateChange?.invoke(AudioState.PLAYING)
            if (playingPath.isNullOrEmpty()) {
                // 首次播放 - 从开头播放
                if (mAudioFileList.isNotEmpty()) {
                    // Example: entering at 1000 sets playStartTime to 1500; the timer first fires
                    // at 1500 and reports about 0 ms.
                    playStartTime = System.currentTimeMillis() + playbackDelay
                    timer = Timer()
                    timerTask = object : TimerTask() {
                        override fun run() {
                            if (isPlaying) {
                                // TimerTask runs on the timer's own thread; posting to the main
                                // looper lets the listener update views.
                                Handler(Looper.getMainLooper()).post {
                                    playProgressListener?.invoke(System.currentTimeMillis() - playStartTime)
                                }
                            }
                        }
                    }
                    timer?.schedule(timerTask, playbackDelay, 10L)
                    // Only the first segment starts here; onComplete in playFile chains the rest.
                    playFile(File(mAudioFileList[0].path))
                }
            } else {
                // 从暂停位置恢复播放
                resumePlayback()
            }
        }

        sm.onEnter(AudioState.RECORDING) {
            uiState[AudioState.RECORDING]?.invoke()
            onRecordingStart?.invoke()
            onStateChange?.invoke(AudioState.RECORDING)
            startRecording()
        }

        // NORMAL -> PLAYING
        sm.addTransition(AudioTransition.TAP_PLAY_BUTTON, AudioState.NORMAL, AudioState.PLAYING)
        // PLAYING -> NORMAL
        sm.addTransition(AudioTransition.TAP_PLAY_BUTTON, AudioState.PLAYING, AudioState.NORMAL)
        // NORMAL -> RECORDING
        sm.addTransition(AudioTransition.TAP_RECORD_BUTTON, AudioState.NORMAL, AudioState.RECORDING)
        // RECORDING -> NORMAL
        sm.addTransition(AudioTransition.TAP_RECORD_BUTTON, AudioState.RECORDING, AudioState.NORMAL)
        // RECORDING -> NORMAL
        sm.addTransition(AudioTransition.FORCE_FINISH_RECORD, AudioState.RECORDING, AudioState.NORMAL)
        // PLAYING -> NORMAL
        sm.addTransition(AudioTransition.PLAY_TO_END, AudioState.PLAYING, AudioState.NORMAL)
        // NORMAL -> NORMAL
        sm.addTransition(AudioTransition.TOP_DELETE_BUTTON, AudioState.NORMAL, AudioState.NORMAL)
        sm
    }

    // ==================== 录音操作 ====================
    private fun startRecording() {
        // Clearing the path makes the next play start from the first segment, so the new recording
        // is included.
        playingPath = null
        recording = true
        val cacheDir = CacheDirs.audioDir()
        // Names follow the list size. Example: with two segments the new file is "3.m4a"; after
        // deleteLastRecording the removed name is reused.
        val name = (mAudioFileList.size + 1).toString() + ".m4a"
        val mAudioFile = File(cacheDir, name)
        try {
            mAudioRecorder.prepareRecord(MediaRecorder.AudioSource.MIC, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, mAudioFile)
        } catch (e: Exception) {
            // On a failed prepare no entry is added and no timer starts.
            e.printStackTrace()
            recording = false
            return
        }
        // 添加到音频文件列表
        mAudioFileList.add(Audio(mAudioFile.absolutePath, 0L, 0L))
        // 开始录音
        mAudioRecorder.startRecord()
        // 录音开始时间
        recordStartTime = if (mAudioFileList.size == 1) {
            System.currentTimeMillis()
        } else {
            System.currentTimeMillis() - recordedElapsed
        }
        // Both recording and playback store their timer in this one field, so any earlier timer is
        // cancelled before it is replaced.
        timer?.cancel()
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                if (isRecording) {
                    Handler(Looper.getMainLooper()).post {
                        recordProgressListener?.invoke(System.currentTimeMillis() - recordStartTime)
                    }
                }
            }
        }
        timer?.schedule(timerTask, 0, 10L)
    }

    private fun stopRecording() {
        // The recorder's progress() value, scaled by 1000, becomes the segment's duration in
        // milliseconds.
        mAudioFileList.lastOrNull()?.let {
            it.duration = (mAudioRecorder.progress() * 1000).toLong()
        }
        // Because recordStartTime was back-dated, this is cumulative. Example: 3000 prior, restart
        // at 10000 (start 7000), stop at 12000, giving 5000.
        recordedElapsed = System.currentTimeMillis() - recordStartTime
        timer?.cancel()
        mAudioRecorder.stopRecord()
        recording = false
    }

    // ==================== 播放操作 ====================

    private fun playFile(file: File) {
        // Set before subscribing so the progress timer's isPlaying check passes.
        playing = true
        playingPath = file.absolutePath
        mRxAudioPlayer.play(PlayConfig.file(file).looping(false).build())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<Boolean> {
                override fun onNext(t: Boolean) {
                }

                // Any player error ends the whole sequence, not just the current segment.
                override fun onError(throwable: Throwable) {
                    stopPlayback()
                }

                override fun onSubscribe(disposable: Disposable) {
                }

                override fun onComplete() {
                    // 播放下一个文件
                    mAudioFileList.find { it.path == playingPath }?.let {
                        val currentIndex = mAudioFileList.indexOf(it)
                        if (currentIndex + 1 < mAudioFileList.size) {
                            playFile(File(mAudioFileList[currentIndex + 1].path))
                        } else {
                            // 播放结束
                            stopPlayback()
                        }
                    } ?: run {
                        // If the path is no longer in the list, for instance after a deletion,
                        // playback ends.
                        stopPlayback()
                    }
                }
            })
    }

    /** 暂停播放，保存当前位置 */
    private fun pausePlayback() {
        if (playing) {
            playing = false
            // Measured from playStartTime, which is not reset per file, so this is the position
            // across all segments. Example: start at 1500, pause at 4500, giving 3000.
            pausedPosition = System.currentTimeMillis() - playStartTime
            playingPath?.let {
                mRxAudioPlayer.pause()
            }
        }
    }

    /** 从暂停位置恢复播放 */
    private fun resumePlayback() {
        if (!playing) {
            playing = true
            // With no playingPath only the flag changes and nothing resumes.
            if (playingPath != null) {
                // Example: resuming at 9000 with 3000 paused gives playStartTime 6000, so progress
                // continues at 3000.
                playStartTime = System.currentTimeMillis() - pausedPosition
                mRxAudioPlayer.resume()
            }
        }
    }

    /** 删除最后一段录音，返回删除的时长（毫秒），null 表示无录音 */
    fun deleteLastRecording(): Long? {
        // An empty list returns null without touching playback.
        val last = mAudioFileList.lastOrNull() ?: return null
        val deletedDuration = last.duration
        File(last.path).delete()
        mAudioFileList.remove(last)
        // This also clears playingPath and posts PLAY_TO_END.
        stopPlayback()
        // 更新 gap（注意：这里时长单位是毫秒）
        recordStartTime = System.currentTimeMillis() - recordedElapsed + last.duration
        recordedElapsed = System.currentTimeMillis() - recordStartTime
        return deletedDuration
    }

    /**
     * Resets every flag and clears playingPath, so the next PLAYING entry starts from the first
     * segment. The transition is posted to the main looper rather than triggered inline.
     */
    fun stopPlayback() {
        timer?.cancel()
        recording = false
        playing = false
        playingPath = null
        Handler(Looper.getMainLooper()).post {
            stateMachine.trigger(AudioTransition.PLAY_TO_END)
        }
    }

    /** 导出合并音频 */
    fun exportAttachment(): AttachmentAudio? {
        if (mAudioFileList.isNotEmpty()) {
            // A new name for each call, so repeated exports write separate files.
            mergeName = UUID.randomUUID().toString()
            val paths = mAudioFileList.map {
                it.path
            }
            val mergedFile = File(CacheDirs.audioDir(), "$mergeName.m4a")
            val audioFile = try {
                mergeAudioFiles(
                    paths,
                    mergedFile
                )
            } catch (e: Exception) {
                // Any merge failure yields null; mergeAudioFiles has already deleted partial
                // output.
                return null
            }
            return audioFile.getAudioInfo()
        }
        return null
    }

    /** 清除所有录音数据 */
    fun clearRecordings() {
        // stopRecording runs whether or not a recording is active.
        stopRecording()
        recording = false
        playing = false
        resetPending = false
        // Deletes the whole audio cache directory, including merged files that exportAttachment
        // wrote there.
        CacheDirs.audioDir()?.let {
            FileUtils.deleteRecursively(it)
        }
        mAudioFileList.clear()
    }

    /**
     * Parses each input as an MP4, gathers their sound tracks in list order, concatenates them
     * into one AppendTrack, and writes the result with DefaultMp4Builder.
     */
    private fun mergeAudioFiles(inputPaths: List<String>, outputFile: File): File {
        try {
            val movies = inputPaths.map {
                MovieCreator.build(it)
            }
            val finalMovie = Movie().apply {
                ArrayList<Track>().apply {
                    for (movie in movies) {
                        for (track in movie.tracks) {
                            // "soun" is the MP4 handler type for audio tracks; tracks of any other
                            // type are dropped.
                            if (track.handler == "soun") {
                                add(track)
                            }
                        }
                    }
                }.toTypedArray().let {
                    addTrack(AppendTrack(*it))
                }
            }
            val outputContainer = DefaultMp4Builder().build(finalMovie)
            // use closes the channel even when writing throws, so the catch block can delete the
            // file.
            RandomAccessFile(outputFile, "rw").channel.use { rafChannel ->
                outputContainer.writeContainer(rafChannel)
            }
        } catch (e: Exception) {
            // On failure the exception is printed, any partial output is removed, and the
            // exception is rethrown to the caller.
            e.printStackTrace()
            outputFile.delete()
            throw e
        }
        return outputFile
    }

    // ====== 状态枚举 ======
    enum class AudioState {
        NORMAL,
        RECORDING,
        PLAYING
    }

    /**
     * Only the pairs registered in stateMachine are valid. For example, TAP_PLAY_BUTTON has no
     * transition from RECORDING, and TOP_DELETE_BUTTON only loops NORMAL back to NORMAL.
     */
    enum class AudioTransition {
        TAP_RECORD_BUTTON,
        TAP_PLAY_BUTTON,
        TOP_DELETE_BUTTON,
        FORCE_FINISH_RECORD,
        PLAY_TO_END
    }
}
