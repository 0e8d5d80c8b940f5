/*
 * Presents an incoming video call screen. It plays a muted video from the intent's URL on a
 * SurfaceView while a SoundPool loops a ringtone, and it offers refuse and accept buttons.
 * Playback follows the surface lifecycle: surfaceCreated starts it, and surfaceDestroyed records
 * resumePosition and pauses. When the surface returns, playVideo seeks back to that position.
 * Accepting only opens a dialog that leads to PayActivity and closes the screen; refusing just
 * finishes.
 */
package making.mf.com.momo.acts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import making.mf.com.build.core.UserSession;
import making.mf.com.momo.R;

public class CallActivity extends BaseActivity {
    private String videoUrl;
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * resumePosition is where playback picks up after the surface is rebuilt. duration is the clip
     * length in ms from the last prepare; it is zeroed on pause so onStart does not restart a
     * paused clip. soundStreamId is 0 until the ringtone load starts; it then holds the load id,
     * and the playing stream's id once loading completes.
     */
    private int soundStreamId = 0, resumePosition = 0, duration = 0;
    private SurfaceView surfaceView;

    /**
     * Returns without doing anything while the player is playing. Otherwise it rebuilds the player
     * from scratch: reset, muted output on the ring stream, source and display, then a blocking
     * prepare.
     */
    private void playVideo() {
        boolean isPlaying = mediaPlayer.isPlaying();
        try {
            if (!isPlaying) {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.setDisplay(surfaceView.getHolder());
                mediaPlayer.prepare();
                duration = mediaPlayer.getDuration();
                // Example: after a pause at 4000 ms in a 10000 ms clip, it seeks to 4000 and
                // plays. After completion, resumePosition equals duration, so it only seeks to the
                // end and stays still.
                if (resumePosition < duration) {
                    mediaPlayer.seekTo(resumePosition);
                    mediaPlayer.start();
                } else
                    mediaPlayer.seekTo(resumePosition);
                // The ringtone is loaded once. It starts when loading completes and loops (-1) at
                // 0.8 volume until completion or onDestroy stops it.
                if (soundStreamId == 0) {
                    soundStreamId = soundPool.load(this, R.raw.ring, 1);
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            soundStreamId = soundPool.play(sampleId, 0.8f, 0.8f, 1, -1, 1f);
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_call);
        // Logs a showcall analytics event tagged with the current user id.
        MobclickAgent.onEvent(this, "showcall", UserSession.getInstance().getUserId());
        if (getIntent().hasExtra("Action_VUrl"))
            videoUrl = getIntent().getStringExtra("Action_VUrl");
        if (getIntent().hasExtra("Action_VName"))
            ((TextView) findViewById(R.id.tv_call_name)).setText(getIntent().getStringExtra("Action_VName"));

        // One stream at a time on the ring channel, the same stream type the player uses.
        soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        surfaceView = (SurfaceView) findViewById(R.id.sfv_call);
        // Push-buffer surfaces are what MediaPlayer rendering needs on pre-Honeycomb Android;
        // newer releases ignore this setting.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Without a video URL nothing plays and the ringtone is never loaded.
                if (!TextUtils.isEmpty(videoUrl)) {
                    try {
                        playVideo();
                        UserSession.getInstance().saveNoticeConfig(CallActivity.this);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceholder) {

                // Records where to resume and zeroes duration, so onStart cannot restart playback
                // before the surface is back and the player is prepared again.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    resumePosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    duration = 0;
                }
            }
        });

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mediaplayer, int width, int height) {

                // Keeps the full surface width and sets the height that matches the video's aspect
                // ratio, with a top margin of one third of the spare height. Example: a 1080x1920
                // surface with 640x480 video gives newH 810 and a top margin of 370.
                if (width > 0 && height > 0) {
                    int w = surfaceView.getWidth();
                    int h = surfaceView.getHeight();
                    int newH = w * height / width;
                    // Only shrinks. A video whose height-to-width ratio is at least the surface's
                    // keeps the original layout.
                    if (h > newH) {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newH);
                        params.setMargins(0, (h - newH) / 3, 0, 0);
                        surfaceView.setLayoutParams(params);
                    }
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaplayer) {
                // Stops the ring together with the video and marks the clip finished by setting
                // resumePosition to duration. Later playVideo and onStart calls therefore do not
                // replay it.
                if (soundPool != null) {
                    soundPool.stop(soundStreamId);
                    resumePosition = duration;
                }
            }

        });

        findViewById(R.id.tv_call_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tv_call_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting never connects anything. The dialog's only button opens the pay screen
                // with source tag callact and closes this screen.
                new AlertDialog.Builder(CallActivity.this)
                        .setTitle("充值棒棒糖才能接受Ta的视频邀请")
                        .setPositiveButton("立即开通", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PayActivity.start(CallActivity.this, 0, 0, "callact");
                                finish();
                            }
                        }).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release frees the player and the sound pool; neither may be used after this.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (soundPool != null) {
            soundPool.stop(soundStreamId);
            soundPool.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only when a prepared clip (non-zero duration) has not reached its end.
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && duration > resumePosition)
            mediaPlayer.start();
    }

}
