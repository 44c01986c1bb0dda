/*
 * Drives one MyPlayer through its states on a background thread by polling the state field, which
 * the sound manager and media callbacks also write. State 0 waits for a start request, 1 starts
 * playback from the beginning at full volume and ends the thread, 3 lowers the volume step by
 * step, and 9 releases the player and notifies the manager. After the loop ends, the thread clears
 * the player's running flag so that startThread can launch a new one.
 */
package com.solrodex.sgp.common;

class PlayerThread extends Thread {
    final SgpSoundManager.MyPlayer  player;
    private boolean stopped = false;
    PlayerThread(SgpSoundManager.MyPlayer _player) {
        super();
        player = _player;
    }
    
    public void run() {
        // Values that no case handles, such as the initial -1, leave the loop spinning until
        // another thread changes the state.
        while (!stopped) {
            switch (player.state) {
            case 0:
                if (player.startRequested) {
                    player.startRequested = false;
                    player.state = 1;
                }
                break;
            case 1:
                // 再生
                player.state = 2;
                player.volume = 1.0f;
                try {
                    player.mediaPlayer.setVolume(player.volume, player.volume);
                    player.mediaPlayer.seekTo(0);
                    player.mediaPlayer.start();
                } catch (Exception e) {
                }
                // The thread exits once playback starts, so a later fadeOut or stop has to start a
                // new thread.
                stopped = true;
                break;
                
            case 2:
                // 再生中
                break;
                
            case 3:
                // フェードアウト中
                player.volume -= 0.1f;
                if (player.volume > 0) {
                    try {
                        player.mediaPlayer.setVolume(player.volume, player.volume);
                    } catch (Exception e) {
                    }
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e) {
                    }
                } else {
                    player.volume = 0;
                    try {
                        player.mediaPlayer.setVolume(player.volume, player.volume);
                    } catch (Exception e) {
                    }
                    player.state = 9;
                }
                break;
                
            case 9:
                // 再生終了
                // 再生完了通知
                player.notifyFinished();
                stopped = true;
                break;
            }

        }
        // startThread checks this flag, so the flag is cleared only after the loop has finished.
        player.running = false;
    }
}
