package com.lorreria.vidgrid.fragment.adjusttoolbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.model.AudioOverlay;
import com.lorreria.vidgrid.utils.FileUtils;
import com.lorreria.vidgrid.utils.IntentUtils;
import com.lorreria.vidgridfree.R;
import com.lamerman.FileDialog;
import com.belveno.dev.common.app.BaseApp;

import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment for recording or pick up an audio file.
 */
@EFragment(R.layout.fragment_audio)
public class AudioFragment extends AdjustFragment {
    private static final int RC_PICK_AUDIO_FROM_MEDIA = 1;
    private static final int RC_PICK_AUDIO_CUSTOM = 2;

    /**
     * Callbacks for interaction with pick audio or record event.
     */
    public interface AudioCallback {
        void onAudioPicked(AudioOverlay audioOverlay);

        void onStartRecord();

        void onStopRecord();

        void onStartAudioSelect();
    }

    private AudioCallback callback;

    /**
     * UI Controls
     */
    @ViewById(R.id.btnRecord)
    protected TextView btnRecord;
    @ViewById(R.id.textStatus)
    protected TextView textStatus;

    /**
     * Audio Recorder object.
     */
    private MediaRecorder recorder;
    /**
     * Path of recorded audio file
     */
    private String recordedPath;

    /**
     * Update the status text for the current audio overlay.
     */
    @AfterViews
    public void updateStatus() {
        // Nothing is shown until a collage is set. Call this after every onAudioPicked so the text
        // follows the collage's current overlay.
        if (collage != null) {
            if (collage.getAudioOverlay() == null) {
                textStatus.setText(R.string.audio_status_none);
            } else if (collage.getAudioOverlay().isRecorded()) {
                textStatus.setText(R.string.audio_status_recorded);
            } else {
                textStatus.setText(getString(R.string.audio_status_file, collage.getAudioOverlay().getPath()));
            }
        }
    }

    /**
     * Sets callback for Callback for interaction with pick audio or record event.
     *
     * @param callback Callbacks for interaction with pick audio or record event.
     * @return AudioFragment this fragment.
     */
    public AudioFragment withCallback(AudioCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Handler for Click event for UI Controls of fragment.
     *
     * @param v UI Control clicked.
     */
    @Click({R.id.btnLibrary, R.id.btnRecord, R.id.btnReset})
    protected void buttonClick(View v) {
        switch (v.getId()) {
            case R.id.btnLibrary:
                // Select audio from File Explorer.
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Prefer a system picker. When no activity handles ACTION_GET_CONTENT, fall back
                // to the bundled file dialog, which returns its path under "RESULT_PATH".
                if (IntentUtils.isIntentAvailable(getActivity(), intent))
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_audio)), RC_PICK_AUDIO_FROM_MEDIA);
                else {
                    // Fallback. Use custom file browser dialog
                    Intent fileDialogIntent = new Intent(getActivity(), FileDialog.class);
                    fileDialogIntent.putExtra("START_PATH", TheApp.getApp().getPrefs().getStorageDir());
                    startActivityForResult(fileDialogIntent, RC_PICK_AUDIO_CUSTOM);
                }
                // This fires as soon as a picker is launched, before any result arrives.
                if (callback != null)
                    callback.onStartAudioSelect();
                break;
            case R.id.btnRecord:
                // A non-null recorder means a recording is running, so the same button either
                // starts or stops a recording.
                if (recorder == null) {
                    // Listeners hear about the start before the recorder is built, even if
                    // starting then fails.
                    if (callback != null)
                        callback.onStartRecord();
                    startRecordingAudio();
                } else
                    stopRecordingAudio();

                break;
            case R.id.btnReset:
                // A running recording is stopped first. Its stop reports the recorded overlay,
                // which the null pick below then replaces.
                if (recorder != null)
                    stopRecordingAudio();
                callback.onAudioPicked(null);
                updateStatus();
                break;
        }
    }

    /**
     * Handler for Select audio from File Explorer event.
     *
     * @param resultCode Status of operation.
     * @param data       Result from activity.
     */
    @OnActivityResult(RC_PICK_AUDIO_FROM_MEDIA)
    protected void onPickMediaResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The content URI is turned into a file path. The overlay flag false marks the audio
            // as picked rather than recorded.
            String path = FileUtils.getRealPathFromURI(getActivity(), data.getData());
            callback.onAudioPicked(new AudioOverlay(path, false));
            updateStatus();
        }
    }

    /**
     * Handler for pick up audio file using Custom File Explorer event.
     *
     * @param resultCode Status of operation.
     * @param data       Result from activity.
     */
    @OnActivityResult(RC_PICK_AUDIO_CUSTOM)
    protected void onPickCustomResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            //results handling
            String path = data.getExtras().getString("RESULT_PATH");
            callback.onAudioPicked(new AudioOverlay(path, false));
            updateStatus();
        }
    }

    /**
     * Start recording audio.
     */
    private void startRecordingAudio() {
        try {
            // Every recording writes to the same cache file, so a new recording overwrites the
            // last one.
            recordedPath = BaseApp.getBaseApp().getCacheDir() + "/record.3gp";
            recorder = new MediaRecorder();
            // MediaRecorder needs this order: audio source, output format, encoder and output
            // file, then prepare and then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordedPath);
            recorder.prepare();
            recorder.start();
            btnRecord.setText(R.string.stop_recording_audio);
            textStatus.setText(R.string.audio_status_recording);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // failedAudioRecording clears recorder, so the next press of the record button tries
            // to start again rather than stop.
            failedAudioRecording();
        } catch (IOException e) {
            e.printStackTrace();
            failedAudioRecording();
        }
    }

    /**
     * Stop recording and use the recorded audio file.
     */
    private void stopRecordingAudio() {
        recorder.stop();
        recorder.release();
        // Clearing recorder puts the record button back into start mode.
        recorder = null;
        // The overlay flag true makes updateStatus show the recorded status instead of a file
        // path.
        callback.onAudioPicked(new AudioOverlay(recordedPath, true));
        btnRecord.setText(R.string.record_audio);
        updateStatus();
        if (callback != null)
            callback.onStopRecord();
    }

    /**
     * Show warning for failed recording audio.
     */
    private void failedAudioRecording() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(R.string.audio_record_fail);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.create().show();
        recorder.release();
        recorder = null;
    }

    /**
     * live-cycle handler for stop recording when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // A recording still running when the fragment is destroyed is stopped and released, and no
        // overlay is reported for it.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
        }
        super.onDestroy();
    }
}
