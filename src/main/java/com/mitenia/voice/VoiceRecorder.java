package com.mitenia.voice;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice message from the microphone as AMR into
 * &lt;external storage&gt;/xnlocalstorage/recordaudio/&lt;name&gt;.amr.
 */
public final class VoiceRecorder {
    private final String name;
    private MediaRecorder recorder;

    public VoiceRecorder(String name) {
        this.name = name;
    }

    /** The file a recording of that name goes to. */
    public String encodePath(String name) {
        return Environment.getExternalStorageDirectory() + "/xnlocalstorage/recordaudio/" + name + ".amr";
    }

    public void start() throws IOException {
        File file = new File(encodePath(name));
        file.getParentFile().mkdirs();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.prepare();
        recorder.start();
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any sound was taken: the file stays empty.
            }
            recorder.release();
            recorder = null;
        }
    }

    /** The loudest sound since the last call, 0 when not recording. */
    public int getAmplitude() {
        return recorder == null ? 0 : recorder.getMaxAmplitude();
    }
}
