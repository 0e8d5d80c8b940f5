package making.mf.com.momo.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;

/**
 * Hold-to-talk button: pressing starts recording the microphone (AMR) into a file in the cache
 * dir, releasing ends it and reports the length in seconds and the file's path. Sliding the finger
 * up off the button and releasing, a recording under one second, or a failed recording is dropped
 * and its file deleted.
 */
public class AudioRecorderButton extends Button {
    /**
     * In milliseconds; a shorter recording is dropped.
     */
    private static final long MIN_DURATION = 1000;

    private AudioFinishRecorderListener listener;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private boolean wantCancel;

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("按住 说话");
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super keeps the pressed state; returning true keeps the MOVE and UP events of the
        // gesture coming here.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only while recording; if the start failed, recorder is null and the text is left
                // alone.
                if (recorder != null) {
                    // getY is relative to the view's top, so this means the finger is more than
                    // 50dp above the button (-100px at density 2).
                    wantCancel = event.getY() < -50 * getResources().getDisplayMetrics().density;
                    setText(wantCancel ? "松开手指，取消发送" : "松开 结束");
                }
                break;
            case MotionEvent.ACTION_UP:
                finishRecording();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the recording and deletes its file.
                reset();
                break;
        }
        return true;
    }

    private void startRecording() {
        // Discards anything left from an earlier press before a new file is made.
        reset();
        file = new File(getContext().getCacheDir(), "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, file, prepare, start. Any
            // failure here leaves nothing recording.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            reset();
            return;
        }
        // Timing starts only once recording has really begun.
        startTime = SystemClock.elapsedRealtime();
        wantCancel = false;
        setText("松开 结束");
    }

    private void finishRecording() {
        if (recorder == null) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - startTime;
        boolean send = !wantCancel && duration >= MIN_DURATION;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing usable was recorded
            send = false;
        }
        recorder.release();
        recorder = null;
        if (send) {
            String path = file.getAbsolutePath();
            // Cleared so a later reset cannot delete the file just handed to the listener.
            file = null;
            setText("按住 说话");
            if (listener != null) {
                // Fractional seconds, e.g. 2500 ms gives 2.5.
                listener.onFinish(duration / 1000f, path);
            }
        } else {
            reset();
        }
    }

    /**
     * Drops any recording in progress (its file is deleted) and shows the idle text again.
     */
    public void reset() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing recorded yet
            }
            recorder.release();
            recorder = null;
        }
        if (file != null) {
            file.delete();
            file = null;
        }
        setText("按住 说话");
    }

    public interface AudioFinishRecorderListener {
        void onFinish(float seconds, String filePath);
    }
}
