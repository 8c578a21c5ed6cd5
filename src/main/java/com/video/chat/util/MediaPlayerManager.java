/*
 * Plays one asset on a loop through a MediaPlayer that is created lazily: the first play builds
 * and prepares it asynchronously, and later calls resume it. The flags isPrepared and isPause are
 * shared between the public methods and the player's callbacks, so a pause that arrives before
 * preparation finishes still takes effect. After release or a playback error the player field is
 * null, and the next play builds a new player from the descriptor it is given.
 */
package com.video.chat.util;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class MediaPlayerManager {

    private MediaPlayer mediaPlayer;
    private boolean isPrepared = false;
    private boolean isPause = false;

    private void initMediaPlayerAndPlay(AssetFileDescriptor afd) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setOnPreparedListener(mediaPlayer -> {
                isPrepared = true;
                if(mediaPlayer != null && !isPause){
                    mediaPlayer.start();
                }
            });
            // Releasing and nulling the player here lets the next play rebuild it from scratch.
            mediaPlayer.setOnErrorListener((mediaPlayer, i, i1) -> {
                isPrepared = false;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                this.mediaPlayer = null;
                return false;
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play(AssetFileDescriptor afd) {
        isPause = false;
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying() && isPrepared) {
                mediaPlayer.start();
            }
        } else {
            initMediaPlayerAndPlay(afd);
        }
    }

    public void setVolume(float volume) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // A volume outside (0, 1], including 0, is ignored, and so is any call made while the
            // player is not playing.
            if (volume > 0.0f && volume <= 1.0f) {
                mediaPlayer.setVolume(volume, volume);
            }
        }
    }

    public void pause(){
        // A pause during preparation is recorded, so the prepared callback does not start the player.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        isPause = true;
    }

    public void release(){
       if(mediaPlayer != null) {
           if (mediaPlayer.isPlaying()) {
               mediaPlayer.stop();
           }
           mediaPlayer.release();
           mediaPlayer = null;
       }
       isPrepared = false;
    }


}
