package making.mf.com.widget.audio;

import android.media.MediaPlayer;

/**
 * One shared MediaPlayer for voice messages: play starts a local path or URL (stopping whatever
 * played before), stop ends playback, release frees the player.
 */
public class AudioPlayer {
    private static MediaPlayer player;

    /**
     * The listener is called when the clip ends; as MediaPlayer does after an error, it is also
     * called when the clip cannot be played.
     */
    public static void play(String path, final MediaPlayer.OnCompletionListener listener) {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            // reset stops the previous clip and returns the player to idle, so setDataSource may
            // be called again.
            player.reset();
        }
        player.setOnCompletionListener(listener);
        // prepareAsync does not block; playback starts only once preparing is done.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (Exception e) {
            // The listener is called here too, so callers always get an end for each play.
            player.reset();
            listener.onCompletion(player);
        }
    }

    public static void stop() {
        if (player != null) {
            player.reset();
        }
    }

    public static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
