/*
 * Plays background music and sound effects from raw resources, using one MediaPlayer per sound.
 * The sounds are kept in two lists, selected by type code 1 for BGM and 2 for SE. Each entry runs
 * a short worker thread through a state machine: wait, restart at full volume, fade out, release.
 * On release the thread posts a message to a Handler, which removes released entries and asks the
 * new head of the list to restart. Pause, resume and fade act on the head of a list. Play and
 * resume do nothing while sound is disabled, and the disabled setting is persisted as a
 * ".sound_off" file.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpActivity;
import com.solrodex.sgp.log.SgpLogger;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * BGM、SEサウンド機能の提供
 */
public class SoundManager {
    private final int maxVoices = 4;

    /**
     * プログラム名
     */
    private static final String LOG_TAG = SoundManager.class.getSimpleName();
    private SgpActivity activity = null;
    /**
     * Subtracted at each fade step. Starting from 1.0, about ten steps 4 ms apart bring the volume
     * to zero, so a fade lasts roughly 40 ms plus the setVolume calls.
     */
    private final float volumeStep = 0.1f;
    private List<SoundEntry> bgmList = null;
    private List<SoundEntry> seList = null;
    private boolean enabled = false;
    /**
     * Built with no Looper argument, so it binds to the constructing thread, which must have a
     * Looper. Messages posted from worker threads then run removeFinished on that thread.
     */
    private final Handler handler = new SoundHandler(this);

    /**
     * The message's what field carries the type code (1 or 2) of the list to clean up.
     */
    private static class SoundHandler extends Handler {
        SoundManager manager = null;

        public SoundHandler(SoundManager manager) {
            this.manager = manager;
        }
        @Override
        public void handleMessage(Message msg) {
            // 停止済みのサウンドをリストから取り除く
            manager.removeFinished(msg.what);
        }
    }

    /**
     * Returns false only when ".sound_off" reads back non-empty. A read failure is logged and
     * counts as enabled.
     */
    public boolean isSoundEnabled(Context context) {
        try {
            String uds = SgpUtility.readFile(context, ".sound_off", false);
            if (uds != null && uds.length() > 0) {
                return false;
            }
        } catch (Exception e) {
            SgpLogger.error(LOG_TAG, e.getMessage());
        }
        return true;
    }

    public void stopSe() {
        stopGroup(2);
    }

    public void stopBgm() {
        stopGroup(1);
    }

    public void stopAll() {
        stopBgm();
        stopSe();
    }

    public void playBgm(String label, boolean loop) {
        play(1, label, loop);
    }

    public void pauseBgm() {
        pauseGroup(1);
    }

    public void resumeBgm() {
        resumeGroup(1);
    }

    public void playSe(String label) {
        play(2, label, false);
    }

    /**
     * Only the first entry of the list is paused; entries behind it are left as they are.
     */
    private void pauseGroup(int type) {
        List<SoundEntry> autoPauseList = null;
        switch(type) {
            case 1:
                autoPauseList = bgmList;
                break;
            case 2:
                autoPauseList = seList;
                break;
        }
        if (autoPauseList.size() > 0) {
            if (autoPauseList.get(0).player != null) {
                try {
                    if (autoPauseList.get(0).player.isPlaying()) {
                        autoPauseList.get(0).player.pause();
                    }
                } catch (Exception e1) { }
            }
        }
    }

    private void resumeGroup(int type) {
        // Unlike pauseGroup, resuming is blocked while sound is disabled.
        if (!enabled) return;
        List<SoundEntry> autoResumeList = null;
        switch(type) {
            case 1:
                autoResumeList = bgmList;
                break;
            case 2:
                autoResumeList = seList;
                break;
        }
        if (autoResumeList.size() > 0) {
            if (autoResumeList.get(0).player != null) {
                try {
                    if (!autoResumeList.get(0).player.isPlaying()) {
                        autoResumeList.get(0).player.start();
                    }
                } catch (Exception e1) { }
            }
        }
    }

    /**
     * For BGM, the current head fades out and the new entry is appended behind it. For SE, a new
     * entry is simply added, so effects overlap.
     */
    private void play(int type, String label, boolean loop) {
        if (!enabled) return;
        List<SoundEntry> soundList = null;
        String typeName = null;
        SoundEntry entry;
        switch(type) {
            case 1:
                soundList = bgmList;
                typeName = "BGM";
                for (SoundEntry e : bgmList) {
                    // Labels are compared exactly. A track still fading out also matches, so
                    // replaying it during its fade is ignored.
                    if (e.label.compareTo(label) == 0) {
                        return;
                    }
                }
                if (soundList.size() > 0) {
                    soundList.get(0).fadeOut();
                }
                break;
            case 2:
                soundList = seList;
                typeName = "SE";
                break;
        }
        entry = new SoundEntry(type, label, loop);
        // A missing raw resource leaves player null. Such an entry is logged and never added to a
        // list.
        if (null == entry.player) {
            SgpLogger.error(LOG_TAG, String.format("サウンドリソース %s が見つかりません。(%s)", label, typeName));
        } else {
            switch(type) {
                case 1:
                    // A new BGM gets a restart request only if nothing was playing. Otherwise its
                    // thread waits in state 0 until the old head is released and removeFinished
                    // calls requestRestart on it. Example: playing "b" over "a" fades "a" for
                    // about 40 ms, and then "b" starts from position 0.
                    if (soundList.size() == 0) {
                        entry.requestRestart();
                    }
                    break;
                case 2:
                    // Sound effects always start at once.
                    entry.requestRestart();
                    break;
            }
            // Added before its thread starts, so the entry is already in the list when a later
            // removal or restart looks for it.
            soundList.add(entry);
            entry.startPlayback();
        }
    }

    private void stopGroup(int type) {
        List<SoundEntry> soundList = null;
        switch(type) {
            case 1:
                soundList = bgmList;
                break;
            case 2:
                soundList = seList;
                break;
        }
        // The head fades out and all others stop at once. The list is cleared immediately, so the
        // removals these entries post later find nothing to remove.
        int count = soundList.size();
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                soundList.get(i).fadeOut();
            } else {
                soundList.get(i).stopNow();
            }
        }
        soundList.clear();
    }

    private void releasePlayer(SoundEntry entry) {
        if (null != entry) {
            // Marked 9 first so that removeFinished drops the entry even if a later step fails.
            entry.state = 9;
            if (entry.player != null) {
                try {
                    if (entry.player.isPlaying()) {
                        entry.player.stop();
                    }
                } catch (Exception e) { }
                // Listeners are detached before reset and release so that no completion callback
                // arrives for a released player.
                entry.player.setOnCompletionListener(null);
                entry.player.setOnPreparedListener(null);
                try {
                    entry.player.reset();
                } catch (Exception e) { }
                entry.player.release();
                entry.player = null;
            }
        }
    }

    public synchronized void removeFinished(int type) {
        List<SoundEntry> soundList = null;
        switch(type) {
            case 1:
                soundList = bgmList;
                break;
            case 2:
                soundList = seList;
                break;
        }
        // Runs backwards so that removing by index does not skip the element after a removed one.
        for (int i = soundList.size() - 1; i >= 0; i--) {
            if (soundList.get(i).state == 9) {
                soundList.remove(i);
            }
        }
        if (soundList.size() > 0) {
            // requestRestart sets the flag only when state is 0 or below. A head that is already
            // playing (state 2) is therefore untouched, and a waiting head starts.
            soundList.get(0).requestRestart();
        }
    }

    public boolean setSoundEnabled(Context context, boolean param, boolean save) {
        // The file is read only in the constructor; after that this field alone decides whether
        // play and resume run.
        enabled = param;
        if (!param) {
            stopSe();
            stopBgm();
        }
        if (save) {
            try {
                // When save is true, enabling deletes ".sound_off" and disabling writes "1" into
                // it, which isSoundEnabled reads back at the next construction.
                if (enabled) {
                    SgpUtility.deleteFile(context, ".sound_off", false);
                } else {
                    SgpUtility.writeFile(context, ".sound_off", false, "1");
                }
            } catch (Exception e) {
                SgpLogger.error(LOG_TAG, e.getMessage());
            }
        }
        return param;
    }

    /**
     * Inner, non-static class: it uses the outer activity, handler, volumeStep and releasePlayer.
     */
    private class SoundEntry {
        /**
         * サウンド種別（BGM / SE）
         */
        int type = 0;

        /**
         * リソース名称
         */
        String label = null;

        /**
         * 音声プレイヤー
         */
        MediaPlayer player = null;

        /**
         * 音量
         */
        float volume = 1.0f;

        /**
         * 再生の状態<br/>
         *   <ul>
         *     <li> 0 再生待機中</li>
         *     <li> 1 新規開始（通常再生再開）</li>
         *     <li> 2 再開始済（再開始通知待ち）</li>
         *     <li> 3 フェードアウト</li>
         *     <li> 9 停止済</li>
         *   </ul>
         */
        volatile int state = -1;

        /**
         * Written by requestRestart on the handler thread and read by the worker thread. It is
         * volatile so that the worker's polling loop sees the change.
         */
        volatile boolean restartPending = false;

        /**
         * Stops a second worker from starting while one is still looping. fadeOut or stopNow
         * called during that time only change state, and the running thread picks the new state
         * up.
         */
        private boolean running = false;

        public SoundEntry(int type, String label, boolean loop) {
            this.type = type;
            this.label = label;
            int soundId = activity.getSgpApplication().getResourceConfig().getResourceId(label, "raw");
            if (soundId > 0) {
                // MediaPlayer.create returns a player that is already prepared, or null.
                this.player = MediaPlayer.create(activity, soundId);
                if (SgpVersionUtil.isLollipopAndOver()) {
                    final AudioAttributes audioAttributes = new AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    player.setAudioAttributes(audioAttributes);

                    SgpLogger.error(LOG_TAG, "setAudioAttributes");
                } else {
                    SgpLogger.error(LOG_TAG, "setAudioStreamType");
                    this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                // With looping on, the completion listener below does not fire, so a looping track
                // ends only through fadeOut or stopNow.
                this.player.setLooping(loop);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        volume = 0f;
                        state = 0;          // サウンド再生準備OK
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // A non-looping sound that ends is released and removed from its list.
                        stopNow();          // 再生を終えたプレイヤーは解放する
                    }
                });
                state = 0;          // MediaPlayer.create は準備済みのプレイヤーを返す
            }
        }

        private void releaseAndRemove() {
            releasePlayer(this);
            // Release happens on the worker thread. List removal is posted to the handler, keyed
            // by type, so that the lists are changed only on the handler's thread.
            handler.sendEmptyMessage(this.type);
        }

        public void requestRestart() {
            if (state <= 0) {
                restartPending = true;
            }
        }

        public void fadeOut() {
            state = 3;
            startThread();
        }

        public void stopNow() {
            state = 9;
            startThread();
        }

        public void startPlayback() {
            startThread();
        }

        public void startThread() {
            if (running) return;
            running = true;

            // Loops until a terminal case sets finished. State 0 polls restartPending without
            // sleeping until the request arrives.
            Thread t = new Thread() {
                private boolean finished = false;

                @Override
                public void run() {
                    while(!finished){
                        switch(state) {
                            case 0:     // 再生待機中＝再開始要求があればリスタートへ
                                if (restartPending) {
                                    restartPending = false;
                                    state = 1;      // リスタート
                                }
                                break;
                            case 1:     // リスタート
                                state = 2;
                                // Volume is reset to full and playback is rewound to 0, so a
                                // restart always plays from the beginning at full volume.
                                volume = 1.0f;
                                try {
                                    player.setVolume(volume, volume);
                                    player.seekTo(0);
                                    player.start();
                                } catch(Exception e) {}
                                finished = true;
                                break;
                            case 2:     // リスタート中（完了待ち）
                                break;
                            case 3:     // フェードアウト中
                                // Each pass lowers the volume by volumeStep and sleeps 4 ms. When
                                // the volume reaches zero, it is set to exactly 0 and state moves
                                // to 9, so the next pass releases the player.
                                volume = volume - volumeStep;
                                if (volume > 0f) {
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch(Exception e) {}
                                    try { Thread.sleep(4); } catch(InterruptedException ee) { }
                                } else {
                                    volume = 0f;
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch(Exception e) {}
                                    state = 9;
                                }
                                break;
                            case 9:     // リソース解放
                                releaseAndRemove();
                                finished = true;
                                break;
                        }
                    }
                    // Cleared when the loop exits, so a later fadeOut or stopNow on a playing
                    // entry (state 2) can start a new thread.
                    running = false;
                }
            };
            t.start();
        }
    }


    public SoundManager(SgpActivity activity) {
        this.enabled = false;
        this.activity = activity;
        // The enabled setting is read from the ".sound_off" file through the activity as context.
        enabled = isSoundEnabled(activity);
        bgmList = new ArrayList<SoundEntry>();
        seList = new ArrayList<SoundEntry>();
    }
}
