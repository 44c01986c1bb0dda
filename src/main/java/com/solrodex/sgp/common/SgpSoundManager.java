/*
 * Manages sound playback with two queues of MyPlayer objects: channel 1 for BGM and channel 2 for
 * sound effects. play builds a MediaPlayer from a raw resource, queues it and starts a
 * PlayerThread; a new BGM fades out the current head and waits its turn. A player that finishes,
 * fades out or is stopped is released on its own thread, which then posts its channel number to
 * NextHandler. removeFinished then runs on the handler's thread, drops players in state 9 and lets
 * the new head start. A sound on/off flag gates play and resume and is stored in the .sound_off
 * file.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.solrodex.sgp.SgpBaseActivity;
import com.solrodex.sgp.SgpConfig;
import com.solrodex.sgp.SgpUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * サウンドの再生を管理するクラス。
 *
 */
public class SgpSoundManager {
    private SgpBaseActivity         activity            = null;
    private final int   maxStreams  = 4;
    private final float fadeStep    = 0.1f;
    
    /**
     * Moves the cleanup of finished players from the PlayerThread to the thread that built the
     * manager; the message's what field carries the channel number.
     */
    private static class NextHandler extends Handler {
        SgpSoundManager manager = null;
        public NextHandler(SgpSoundManager _manager) {
            manager = _manager;
        }
        @Override
        public void handleMessage(Message msg) {
            manager.removeFinished(msg.what);
            
        }
    }
    private List<MyPlayer>  bgmPlayers  = null;
    private List<MyPlayer>  sePlayers   = null;
    private Handler         handler     = new NextHandler(this);
    
    /**
     * Represents one queued sound. Its state is -1 until prepared, 0 when ready, 1 while starting,
     * 2 while playing, 3 while fading out and 9 when finished. state and startRequested are
     * volatile because PlayerThread reads them while other threads write them.
     */
    class MyPlayer {
        int         channel         = 0;
        String      name            = null;
        MediaPlayer mediaPlayer     = null;
        float       volume          = 1.0f;
        volatile int     state           = -1;
        volatile boolean startRequested  = false;
        boolean     running         = false;
        public MyPlayer(int _channel, String _name, boolean loop) {
            channel = _channel;
            name    = _name;
            // A resource ID of 0 or less leaves mediaPlayer null, which play treats as a missing
            // resource.
            int resID = activity.getAppBean().getConfig().getResourceId(name, "raw");
            if (resID > 0) {
                mediaPlayer = MediaPlayer.create(activity, resID);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(loop);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        volume = 0.0f;
                        state = 0;      // 準備完了
                    }
                    
                });
                // Non-looping players reach completion and switch to state 9, so their thread
                // releases them and the queue moves on; looping BGM ends only by fadeOut or stop.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        stop();         // 再生を終えたプレイヤーは解放する
                    }
                });
            }
        }
        
        /**
         * Runs on the PlayerThread. The player is released here, but its removal from the list is
         * posted to the handler, so the list changes only inside synchronized manager methods.
         */
        final void notifyFinished() {
            releasePlayer(this);
            handler.sendEmptyMessage(channel);
        }
        
        public void play() {
            startThread();
        }
        public void requestStart() {
            // Only a player that has not started yet (state -1 or 0) accepts a request, so
            // removeFinished never restarts a player that is playing or fading.
            if (state <= 0) {
                startRequested = true;
            }
        }
        public void fadeOut() {
            state = 3;
            startThread();
        }
        public void stop() {
            state = 9;
            startThread();
        }
        public void startThread() {
            // running keeps at most one thread per player through this method; if a thread is
            // still looping, fadeOut and stop only change the state it polls.
            if (!running) {
                running = true;
                Thread thr = new PlayerThread(this);
                thr.start();
            }
        }
    }
    
    private boolean soundOn = false;
    public SgpSoundManager(SgpBaseActivity _activity) {
        activity = _activity;
        soundOn = loadSoundEnabled(activity);
        bgmPlayers = new ArrayList<MyPlayer> ();
        sePlayers = new ArrayList<MyPlayer> ();
    }
    
    /**
     * @param _channel	1ならBGM、2なら効果音
     */
    private synchronized void play(int _channel, String _name, boolean loop) {
        // With sound off, requests are dropped rather than queued.
        if (!soundOn) {
            return;
        }
        List<MyPlayer> playList = null;
        String logType = null;
        switch (_channel) {
        case 1:     // BGM
            playList = bgmPlayers;
            logType = "BGM";
            // 再生中の曲の再生停止
            Iterator<MyPlayer> it = playList.iterator();
            while (it.hasNext()) {
                MyPlayer now = it.next();
                // A BGM whose name matches any queued player, playing or waiting, is ignored.
                if (now.name.compareTo(_name) == 0) {
                    // 同じ曲はすでに再生中
                    return;
                }
            }
            // Only the head fades out. For example, with A playing, playBgm(B) fades A and queues
            // B unstarted; B starts when A's finish message reaches removeFinished.
            if (playList.size() > 0) {
                playList.get(0).fadeOut();
            }
            break;
        case 2:     // SE
            playList = sePlayers;
            logType = "SE";
            break;
        }
        MyPlayer resPlayer = new MyPlayer(_channel, _name, loop);
        // A missing resource shows a message only in debug configuration; nothing is queued.
        if (resPlayer.mediaPlayer == null) {
            if (activity.getAppBean().getConfig().isDebug()) {
                String msg = String.format("サウンドリソース %s が見つかりません。(%s)", _name, logType);
                SgpUtility.showMessage(activity, msg);
            }
            return;
        }
        switch (_channel) {
        case 1:     // BGM
            // A BGM starts at once only when the queue is empty, otherwise it waits for
            // removeFinished. Sound effects always request a start, so several can overlap.
            if (playList.size() == 0) {
                resPlayer.requestStart();
            }
            break;
        case 2:     // SE
            resPlayer.requestStart();
            break;
        }
        playList.add(resPlayer);
        // The thread starts even without a request and polls until requestStart sets the flag.
        resPlayer.play();
    }
    
    
    private void releasePlayer(MyPlayer myPlayer) {
        if (myPlayer != null) {
            // State 9 is set first so removeFinished can drop this player. Errors from stop and
            // reset are swallowed so that release still runs.
            myPlayer.state = 9;
            if (myPlayer.mediaPlayer != null) {
                try {
                    if (myPlayer.mediaPlayer.isPlaying()) {
                        myPlayer.mediaPlayer.stop();
                    }
                } catch (Exception e) {
                }
                // Listeners are cleared so that a late callback cannot act on the released player.
                myPlayer.mediaPlayer.setOnCompletionListener(null);
                myPlayer.mediaPlayer.setOnPreparedListener(null);
                try {
                    myPlayer.mediaPlayer.reset();
                } catch (Exception e) {
                }
                myPlayer.mediaPlayer.release();
                myPlayer.mediaPlayer = null;
            }
        }
    }
    
    private synchronized void stopChannel(int _channel) {
        List<MyPlayer> playList = null;
        switch (_channel) {
        case 1:
            playList = bgmPlayers;
            break;
        case 2:
            playList = sePlayers;
            break;
        }
        // The head fades out and the rest stop at once. The list is cleared immediately, so later
        // finish messages from these players find nothing to remove.
        int len = playList.size();
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                playList.get(i).fadeOut();
            } else {
                playList.get(i).stop();
            }
        }
        playList.clear();
    }
    
    private void pauseChannel(int _channel) {
        List<MyPlayer> playList = null;
        switch (_channel) {
        case 1:
            playList = bgmPlayers;
            break;
        case 2:
            playList = sePlayers;
            break;
        }
        // Only the head player is paused; waiting BGM or other overlapping effects are left as
        // they are.
        if (playList.size() > 0) {
            if (playList.get(0).mediaPlayer != null) {
                try {
                    if (playList.get(0).mediaPlayer.isPlaying()) {
                        playList.get(0).mediaPlayer.pause();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
    
    private void resumeChannel(int _channel) {
        // Resuming is refused while sound is off, and only a head player that is not already
        // playing is started.
        if (!soundOn) {
            return;
        }
        List<MyPlayer> playList = null;
        switch (_channel) {
        case 1:
            playList = bgmPlayers;
            break;
        case 2:
            playList = sePlayers;
            break;
        }
        if (playList.size() > 0) {
            if (playList.get(0).mediaPlayer != null) {
                try {
                    if (!playList.get(0).mediaPlayer.isPlaying()) {
                        playList.get(0).mediaPlayer.start();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void stopAll() {
        stopBgm();
        stopSe();
    }
    
    // その場で実行しないスレッド内からのメッセージ通知処理
    public synchronized void removeFinished(int channel) {
        List<MyPlayer> playList = null;
        switch (channel) {
        case 1:
            playList = bgmPlayers;
            break;
        case 2:
            playList = sePlayers;
            break;
        }
        // 再生終了したプレイヤーを除去
        for (int i = playList.size() - 1; i >= 0; i--) {
            MyPlayer now = playList.get(i);
            if (now.state == 9) {
                playList.remove(i);
            }
        }
        
        if (playList.size() > 0) {
            playList.get(0).requestStart();
        }
        
    }
    
    public void playSe(String _soundId) {
        play(2, _soundId, false);
    }
    public void playBgm(String _soundId, boolean loop) {
        play(1, _soundId, loop);
    }
    
    public boolean loadSoundEnabled(Context context) {
        try {
            // Any non-empty content in .sound_off means off; a null or empty result, or a read
            // error (which is logged), means on.
            String value = SgpUtility.readFile(context, ".sound_off", false);
            if (value != null && value.length() > 0) {
                return false;
            }
        } catch (Exception e) {
            SgpConfig.getInstance(context).logError("SgpSoundManager", e.getMessage());
        }
        return true;
    }
    public boolean setSoundEnabled(Context context, boolean willOn, boolean fileStore) {
        // The in-memory flag changes even when the file update fails, and the method always
        // returns willOn.
        soundOn = willOn;
        // Switching off stops effects and BGM at once; switching on starts nothing by itself.
        if (!soundOn) {
            // OFFになる場合
            stopSe();       //  SEを止める
            stopBgm();      //  BGMを止める
        }
        try {
            // With fileStore false, the change lasts only for this manager and the file stays as
            // it was.
            if (fileStore) {
                if (willOn) {
                    SgpUtility.deleteFile(context, ".sound_off", false);       //  ファイルは消す
                } else {
                    SgpUtility.writeFile(context, ".sound_off", false, "1");
                }
            }
        } catch (Exception e) {
            SgpConfig.getInstance(context).logError("SgpSoundManager", e.getMessage());
        }
        return willOn;
    }
    
    public void stopBgm() {
        stopChannel(1);
    }
    public void pauseBgm() {
        pauseChannel(1);
    }
    public void resumeBgm() {
        resumeChannel(1);
    }

    public void stopSe() {
        stopChannel(2);
    }
    
}
