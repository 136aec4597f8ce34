/*
 * Records a video from the back camera to an mp4 file on external storage, shows the elapsed time,
 * and, when the user stops or the time limit is reached, uploads the file and returns its path as
 * the activity result. onCreate reads the time limit from the JSON extra and wires up the buttons.
 * The surface callbacks open the camera through CameraUtil, size and start the preview, and close
 * the camera again. startVideo hands the unlocked camera to a MediaRecorder and starts a
 * main-thread timer runnable, which calls stopRecording once the limit is reached. The recorder
 * field doubles as the recording flag: non-null means a recording is running, and onPause and
 * onDestroy stop it without uploading, so the screen gets no result.
 */
package com.taltaza.library;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import fenbetro.android.utils.ActivityBase;
import fenbetro.android.utils.AsyncCompleteListener;
import fenbetro.android.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RecordVideoActivity extends ActivityBase  implements SurfaceHolder.Callback,SensorEventListener {

    public static final String TAG = RecordVideoActivity.class.getName();

    PowerManager.WakeLock m_sleep_lock = null;
    int inc_id;
    String inc_name,survey_date,dong_name,ho_name,chklist_name,filename;
    int local_img_id;

    MediaRecorder recorder;
    SurfaceHolder main_holder;
    SurfaceView surfaceView;


    private int selectedCamera = 0;
    private Camera mCamera = null;
    /**
     * Uptime at which the current recording started; the timer measures from here.
     */
    private long startHTime = 0L;
    private Handler customHandler = new Handler();
    /**
     * Elapsed time of the current recording. timeSwapBuff holds earlier time and is cleared by
     * startVideo, and updatedTime is their sum, which is what the label shows.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    boolean mRecordingVideo = false;
    /**
     * When true, no audio source is set and captureRate is applied. startVideo forces it false
     * when 720p is not available.
     */
    private boolean timeLapse = false;
    private double captureRate = 24.0;

    private String extra_output = null;

    TextView rec_time;
    ImageView rec_button;

    /**
     * -1 matches no display rotation value, so the first sensor event always records the current
     * rotation.
     */
    private int mCurrentDisplayRotation = -1;
    boolean is_debug = false;
    /**
     * Limit in seconds, compared with whole elapsed seconds. The default is 300, five minutes, and
     * it is replaced by "max_time" from the JSON when that key holds an integer.
     */
    int max_time=5*60;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private String json_str;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rec_video2);


        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Lets the screen appear over the lock screen and turns the display on when the activity
        // is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        Intent intent = getIntent();
        selectedCamera = Camera.CameraInfo.CAMERA_FACING_BACK;

        json_str =  intent.getStringExtra(NativeBridge.PARAM_JSON_STR);

        try {
            JSONObject obj = new JSONObject(json_str);

            // Nested try, so a missing or non-integer "max_time" keeps the default and parsing
            // continues.
            try {
                max_time=obj.getInt("max_time");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG,"inc_id.max_time = "+max_time);


            filename= String.format(
                    "test",
                    inc_name,
                    survey_date,
                    dong_name,
                    ho_name,
                    chklist_name);
            // Strips every run of characters other than letters, digits and underscore so the name
            // can be used as a file name, e.g. "a b-c" becomes "abc".
            filename=filename.replaceAll("\\W+","");
            Log.d(TAG,"filename = "+filename);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Chosen here so a path exists before any recording; startVideo picks a fresh free name
        // for each recording.
        extra_output=getFilePath();

        Log.d(TAG,"selectedCamera.1 = "+selectedCamera+"/"+extra_output+"/"+json_str);

        surfaceView = findViewById(R.id.surfaceView);

        main_holder = surfaceView.getHolder();
        main_holder.addCallback(this);
        // Needed only on old Android versions; later ones set this type themselves.
        main_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        Button recordBtn = findViewById(R.id.recordBtn);
        Button recordStopBtn = findViewById(R.id.recordStopBtn);

        Button playBtn = findViewById(R.id.playBtn);
        Button playStopBtn = findViewById(R.id.playStopBtn);

        rec_time = findViewById(R.id.rec_time);

        rec_button = findViewById(R.id.rec_button);

        // Toggle: a non-null recorder means a recording is running, so the same button either
        // stops and uploads, or starts.
        rec_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recorder != null) {
                    Log.d(TAG,"stop btn.0");
                    stopRecording(true);
                } else
                {
                    startVideo();
                }
            }
        });



        recordBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                startVideo();
            }
        });

        // click for stop recording
        recordStopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Log.d(TAG,"stop btn");
                stopRecording(true);
            }
        });
        playBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        playStopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Creates the video folder if needed and returns the first name not yet taken: filename.mp4,
     * then filename(2).mp4, filename(3).mp4 and so on. For example, with test.mp4 and test(2).mp4
     * present it returns test(3).mp4. Once count passes 999 the loop stops and returns the last
     * tried path even if that file exists.
     */
    private String getFilePath() {
        String DIR_NAME="voda/video";
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/"+DIR_NAME);
        /** Creating the directory where to save the video */
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        String filetype="mp4";
        int count=1;
        File file = new File(mediaStorageDir, filename+"."+filetype);
        while(file.exists())
        {
            count++;
            String filename2 = String.format("%s(%d).%s", filename, count, filetype);
            file = new File(mediaStorageDir, filename2);

            if(count>999) break;
        }
        Log.d(TAG, "video.temp = " + file.getAbsolutePath());
        Log.d(TAG,"local_img_id = "+local_img_id);
        FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        return file.getAbsolutePath();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"stop btn.1");
        // Passes false, so closing the screen keeps the file but neither uploads it nor sets a
        // result. This does nothing if onPause already released the recorder.
        stopRecording(false);
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG,"stop btn.2");
        // Stops the recording first, while the camera is still open. Without upload the activity
        // is not finished here, so it stays open with no result.
        stopRecording(false);

        super.onPause();
        mSensorManager.unregisterListener(this);

        Log.d(TAG, "1.V Pause");
        // Releases the camera for other apps; surfaceCreated reopens it when the surface is
        // created again.
        CameraUtil.safeCameraClose();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if(m_sleep_lock!=null && m_sleep_lock.isHeld())
        {
            m_sleep_lock.release();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The listener is active only between onResume and onPause, matching the unregister call
        // in onPause.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        Log.d(TAG,"selectedCamera.2 = "+selectedCamera);
        // This is always the back camera, set in onCreate. mCamera is kept for preview sizing,
        // while startVideo reads CameraUtil.getCamera directly.
        CameraUtil.safeCameraOpen(selectedCamera);
        mCamera = CameraUtil.getCamera();
        try {
            // A failure to set the focus mode is only logged; surfaceChanged still starts the
            // preview.
            startContinuousAutoFocus();
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                Log.d(TAG, "1.V error");
                CameraUtil.safeCameraClose();
                Log.d(TAG, "exception setting parameters");
            }
        }
    }

    /**
     * Returns the supported preview size with the largest area that fits within width and height
     * in both dimensions, or null if none fits. For 1920x1080 with sizes 2560x1440, 1920x1080 and
     * 1280x720, 2560x1440 is too big and 1920x1080 beats 1280x720 by area.
     */
    private Camera.Size getBestPreviewSize(int width, int height) {
        Camera.Size result = null;
        Camera.Parameters params = mCamera.getParameters();
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea > resultArea) {
                        result = size;
                    }
                }
            }
        }
        return result;
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {

        // Runs after surfaceCreated has opened the camera, and again on each size change, with the
        // surface's pixel size, so the preview never exceeds the view.
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.getSupportedPreviewSizes();
        Camera.Size pSize = getBestPreviewSize(w, h);

         parameters.setPreviewSize(pSize.width, pSize.height);
        mCamera.setParameters(parameters);
        try {
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(TAG, "1.Video capture: surfaceDestroyed");
        // The camera is released as soon as the surface is gone, since the preview has nowhere to
        // draw.
        CameraUtil.safeCameraClose();
    }

    private void startVideo() {
        Log.d(TAG, "1.VideoCaptureProbe: Recording video start");

        // Stopping the preview and unlocking the camera hands it over to MediaRecorder; setCamera
        // needs an unlocked camera.
        CameraUtil.getCamera().stopPreview();
        CameraUtil.getCamera().unlock();

        recorder = new MediaRecorder();
        recorder.setCamera(CameraUtil.getCamera());
        CamcorderProfile camProfile;
        // Tries 720p and falls back to the device's lowest profile. The fallback also turns
        // time-lapse off, so audio is recorded.
        int videoQuality = CamcorderProfile.QUALITY_720P;
        if (CamcorderProfile.hasProfile(CameraUtil.getCameraId(), videoQuality)) {
            Log.d(TAG, "VideoCaptureProbe.q: using camcorder profile ");
            camProfile = CamcorderProfile.get(CameraUtil.getCameraId(),
                    videoQuality);
        } else {
            Log.d(TAG, "VideoCaptureProbe.q: profile unavailable, using LOW");
            camProfile = CamcorderProfile.get(CameraUtil.getCameraId(),
                    CamcorderProfile.QUALITY_LOW);
            timeLapse = false;
        }
        // The sources must be set before setProfile, which then applies the output format,
        // encoders and frame size from the profile.
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        if (!timeLapse) {
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        }

        recorder.setProfile(camProfile);
        // timeLapse starts false, so normally audio is recorded at the profile's own frame rate.
        if (timeLapse)
            recorder.setCaptureRate(captureRate);

        // The output file must be set before prepare. Each recording gets a free name of its own
        // and a timer that starts from zero.
        extra_output=getFilePath();
        timeSwapBuff = 0L;
        recorder.setOutputFile(extra_output);

        try {
            // Recording to the same surface keeps the picture visible while the recorder owns the
            // camera.
            recorder.setPreviewDisplay(main_holder.getSurface());
            recorder.prepare();
        } catch (IOException e) {
            CameraUtil.safeCameraClose();

            Log.d(TAG,"startVideo: Failed.");
            e.printStackTrace();
            // Nothing can be recorded with the camera closed: the screen ends with no result.
            recorder.release();
            recorder = null;
            finish();
            return;
        }
        recorder.start();
        mRecordingVideo = true;

        // The clock starts only after recorder.start. A zero delay queues the first tick on the
        // main thread at once.
        startHTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerRunnable, 0);
        rec_button.setImageResource(R.drawable.rec_stop);
    }

    /**
     * Ends the recording, scans the file and, if is_upload stays true, uploads it and finishes
     * with a result. It returns at once when nothing is recording, so the calls from onPause,
     * onDestroy and the timer do nothing after the first.
     */
    public void stopRecording(boolean is_upload) {
        Log.d(TAG,"stopRecording : "+is_upload);

        if(recorder==null) return;

        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped before anything was recorded: the file is no video, so it is neither kept
            // nor uploaded.
            Log.d(TAG, "stopRecording: no video. " + e);
            new File(extra_output).delete();
            is_upload = false;
        }
        // Adds this session's time to timeSwapBuff. startVideo sets it back to zero for the next
        // recording.
        timeSwapBuff += timeInMilliseconds;
        // The timer re-posts itself before checking the limit, so removing the pending tick here
        // is what ends the loop.
        customHandler.removeCallbacks(updateTimerRunnable);

        // Setting recorder to null marks that no recording is running, for the button toggle and
        // for later calls.
        recorder.reset();
        recorder.release();
        recorder = null;

        Log.d(TAG, "VideoCaptureProbe: Recording video stop");

        // The media scanner broadcast lets the new file appear in media apps. It is also sent when
        // the file was deleted above.
        Intent intent =
                new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.parse("file://" + extra_output);
        intent.setData(uri);
        this.sendBroadcast(intent);


        // Only this branch sets a result and finishes; otherwise the activity stays open.
        if(is_upload==true)
        {
            Log.d(TAG, "this.extra_output = " + extra_output);

            try {
                // The upload runs on a new thread so network I/O stays off the main thread. Its
                // outcome is only logged, and the activity finishes without waiting for it.
                new Thread(new Runnable() {
                    public void run()
                    {
                        Map<String, String> postParam = new HashMap<String, String>();
                        // Posts the file to getServer_url() plus "/img_upload" with no extra form
                        // fields.
                        HttpUtils.HttpFileUpload( getServer_url()+"/img_upload", extra_output,postParam, null, new AsyncCompleteListener() {
                            public void onComplete(boolean is_ok, String retval) {
                                Log.d(TAG, "img upload complete receiver 호출");
                            }
                        });

                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The result carries the caller's JSON string back with the file path; "is_upload" is
            // always true here.
            Intent returnIntent = new Intent();
            returnIntent.putExtra(NativeBridge.PARAM_JSON_STR,json_str);
            returnIntent.putExtra("output",extra_output);
            returnIntent.putExtra("is_upload",is_upload);
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    /**
     * Runs on the main thread through customHandler and re-posts itself with no delay, so the
     * label refreshes on every pass of the message loop. For example, 125000 ms elapsed gives secs
     * 125, mins 2 and display_secs 5, shown as 02:05.
     */
    private Runnable updateTimerRunnable = new Runnable() {
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            int display_secs = secs % 60;
            if(rec_time!=null)
                rec_time.setText(String.format("%02d", mins) + ":"
                        + String.format("%02d", display_secs));
            // Posted before the limit check. When stopRecording runs below, its removeCallbacks
            // drops this post.
            customHandler.postDelayed(this, 0);
            // With the default max_time of 300, recording stops and uploads once the label reads
            // 05:00.
            if(secs>=max_time) {
                Log.d(TAG, "stop btn.4");
                stopRecording(true);
            }

        }
    };

    /**
     * Prefers continuous-picture over continuous-video. It returns false and leaves the parameters
     * unchanged when neither is supported.
     */
    boolean startContinuousAutoFocus() {

        Camera.Parameters camPara = CameraUtil.getCamera().getParameters();
        List<String> focusModes = camPara.getSupportedFocusModes();
        String CAF_PICTURE = "continuous-picture";
        String CAF_VIDEO = "continuous-video";
        String mode = focusModes.contains(CAF_PICTURE) ? CAF_PICTURE : focusModes.contains(CAF_VIDEO) ? CAF_VIDEO : "" ; // Set the current mode if supported.
        if (!mode.equals("")) {
            camPara.setFocusMode(mode);
            CameraUtil.getCamera().setParameters(camPara);
            return true;
        } else
            return false;
    }


    Camera.AutoFocusCallback mAutoFocus = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer events only trigger a check of the display rotation. Only a change is
        // stored and logged.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (mCurrentDisplayRotation == rotation) {
            return;
        }

        mCurrentDisplayRotation = rotation;

        Log.d(TAG, "rotation = "+ rotation);


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
