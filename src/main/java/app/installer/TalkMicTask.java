/*
 * The talk microphone thread: records 8 kHz mono 16-bit audio, encodes each 160 samples (20 ms)
 * as a mu-law frame and hands it to sink, until the recorder is stopped. A microphone that cannot
 * be opened or read ends the thread early; done runs at the end either way. The AudioRecord is
 * kept in the recorder (under its lock) so that closing the recorder stops it.
 */
package app.installer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.installer.util.InstallUtils;

import kotlin.jvm.functions.Function1;

public final class TalkMicTask implements Runnable {
    public final AudioRecorder recorder;
    public final Function1 sink;
    public final Runnable done;
    public final int kind;

    public TalkMicTask(AudioRecorder recorder, Function1 sink, Runnable done, int kind) {
        this.recorder = recorder;
        this.sink = sink;
        this.done = done;
        this.kind = kind;
    }

    @Override
    public final void run() {
        AudioRecord record = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            synchronized (recorder.lock) {
                if (recorder.stopped) {
                    return;
                }
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 3200));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    return;
                }
                record.startRecording();
                recorder.audioRecord = record;
            }
            short[] samples = new short[160];
            while (!recorder.stopped) {
                int filled = 0;
                while (filled < samples.length && !recorder.stopped) {
                    int read = record.read(samples, filled, samples.length - filled);
                    if (read <= 0) {
                        return;
                    }
                    filled += read;
                }
                if (filled == samples.length) {
                    sink.invoke(InstallUtils.encodePcmFrame(samples));
                }
            }
        } catch (RuntimeException e) {
            // A refused or missing microphone ends the talk through done.
        } finally {
            synchronized (recorder.lock) {
                recorder.audioRecord = null;
            }
            if (record != null) {
                try {
                    record.stop();
                } catch (RuntimeException ignored) {
                }
                record.release();
            }
            done.run();
        }
    }
}
