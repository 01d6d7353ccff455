/*
 * Square camera preview that applies the current effect to frames and records them to a video. The
 * preview callback throttles and crops frames and hands them to an effect pool. That pool draws
 * each result into the shared bitmap and, while recording, passes it to a save pool that writes a
 * numbered JPEG, while the frame's number and time go onto frameQueue. AudioThread reads the
 * microphone into audioQueue, and RecordAudioThread creates and starts the FFmpeg recorder and
 * drains that queue. When recording stops, queued frames are read back from disk, timestamped
 * against startTime and encoded; song audio may then be added before the recorder is released.
 */
package com.evnenex.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evnenex.R;
import com.evnenex.activity.MainActivity;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.helper.EvnenexFrame;
import com.evnenex.helper.PhotoFactory;
import com.evnenex.helper.RecorderViewHelper;
import com.evnenex.util.CameraUtil;
import com.evnenex.util.EffectsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_highgui;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class RecorderView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Shared camera, opened by CameraUtil and dropped by releaseCamera; null means no camera is
     * held.
     */
    public static Camera mCamera;
    /**
     * Static like mCamera, so start and stop of the preview are each issued only once whichever
     * instance calls them.
     */
    private static boolean isPreviewOn = false;
    /**
     * Cropped square frame, overwritten by every accepted preview frame; the callback clones it
     * before handing it on.
     */
    public static opencv_core.IplImage yuvimage;
    public static opencv_core.IplImage yuvimageFull;

    /**
     * Created on RecordAudioThread and used and released on the thread that stops recording, hence
     * volatile.
     */
    public volatile FFmpegFrameRecorder recorder;
    public static final int SAMPLE_AUDIO_RATE_IN_HZ = 44100;

    /**
     * Effect output that onDraw paints and savePhoto saves; effect tasks on any pool thread write
     * into it.
     */
    public static Bitmap bitmapToshow;
    private SurfaceHolder mHolder;

    //Thread variables
    private long lastFrameTime;
    /**
     * Renders effects; both pools are replaced in getPreviewCallBack and in recordFromTmpImages.
     */
    private ExecutorService effectPool;
    /**
     * Writes recorded frames as JPEG files.
     */
    private ExecutorService frameSavePool;

    // Recording flags
    public boolean recording = false;
    /**
     * While true, microphone data is dropped and no frames are saved.
     */
    public boolean pause = false;
    /**
     * Set while the video is encoded; the callback accepts no frames and onDraw draws nothing.
     */
    public boolean preparingVideo = false;
    /**
     * Total milliseconds spent paused. It is subtracted from frame times so that a pause leaves no
     * gap in the video.
     */
    public long pauseDelay = 0;

    /**
     * Preview frames still to skip; savePhoto sets it to 20.
     */
    public int framesToWait = 0;

    /**
     * Side of the square output, set by RecorderViewHelper.configure.
     */
    public int imageHeight = 0;

    // Start time of recording and pause
    public long startTime;
    /**
     * Nonzero only while a pause is open.
     */
    private long pauseStartTime = 0L;

    // Keeps the audio threads running
    private volatile boolean runAudioThread = true;

    /**
     * Set by shootPhoto and cleared by the next effect task that runs.
     */
    private boolean takePicture = false;

    // Filename for video recording
    String videoFileName;

    /**
     * Frame numbers and times in the order their numbers were taken; the JPEG for each is written
     * separately by frameSavePool.
     */
    private BlockingQueue<EvnenexFrame> frameQueue = new LinkedBlockingQueue<>();
    /**
     * Microphone chunks waiting to be encoded.
     */
    private BlockingQueue<ShortBuffer> audioQueue = new LinkedBlockingQueue<>();
    // Last video frame recorded. The effect threads number their frames from it at once.
    private final AtomicInteger lastFrame = new AtomicInteger();


    /**
     * Set once recorder.start() returns and cleared when a recording starts. recordFromTmpImages
     * reads it once RecordAudioThread has ended.
     */
    private volatile boolean recorderReady = false;
    // Thread for audio recording on video start
    private Thread audioThread = null;
    /**
     * Joined by recordFromTmpImages before it reads audioQueue.
     */
    private Thread recordAudioThread = null;

    // Object for converting Iplimage to Frame
    OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

    /**
     * Turns horizontal flings into effect changes.
     */
    private GestureDetector gestureDetector;

    public RecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SurfaceView skips onDraw by default; clearing the flag lets the effect bitmap be
        // painted.
        this.setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();

        // Always reports the click as handled.
        return true;
    }

    /**
     * The detector sees each event first; only events it leaves unhandled reach click and default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = gestureDetector.onTouchEvent(e);
        if (!result) {
            performClick();
            result = super.onTouchEvent(e);
        }
        return result;
    }


    /**
     * The camera is opened first; the holder callbacks then configure it and start the preview
     * once the surface exists.
     */
    public void initializeCamera(int cameraFacing) {
        CameraUtil.initializeCamera(this, cameraFacing);

        mHolder = getHolder();
        mHolder.addCallback(this);
        // Older platform versions need push-buffer surfaces for camera preview.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // Any running preview is stopped before the display is attached to the new surface.
        stopPreview();
        // The Surface has been created, tell the camera where to draw.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }


    /**
     * Each surface change reconfigures the camera before installing a new callback, because the
     * callback's crop region reads imageHeight set by configure.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera != null) {
            RecorderViewHelper recorderViewHelper = new RecorderViewHelper();
            recorderViewHelper.configure(mCamera, this);
            mCamera.setPreviewCallbackWithBuffer(getPreviewCallBack());
            startPreview();
        }
    }

    public RecorderView getView() {
        return this;
    }


    /**
     * Measures as a square of the smaller side, so a 1080x1500 area becomes 1080x1080.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = getMeasuredWidth();
        int measureHeight = getMeasuredHeight();
        int width;
        int height;
        if (measureHeight > measureWidth) {
            width = measureWidth;
            height = measureWidth;
        } else {
            width = measureHeight;
            height = measureHeight;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Builds the frame handler and replaces both pools. The crop region takes the left imageHeight
     * columns of every Y and chroma row; a 640x480 preview gives 480 columns by 720 rows.
     */
    public Camera.PreviewCallback getPreviewCallBack() {

        //region used to crop the preview to a square
        final opencv_core.CvRect roi = new opencv_core.CvRect();
        roi.x(0);
        roi.y(0);
        roi.width(imageHeight);
        roi.height(imageHeight * 3 / 2);
        // The pools of the previous callback finish what they hold and then end.
        if (effectPool != null) {
            effectPool.shutdown();
            frameSavePool.shutdown();
        }
        effectPool = Executors.newFixedThreadPool(3);
        frameSavePool = Executors.newFixedThreadPool(3);

        return new Camera.PreviewCallback() {

            @Override
            public void onPreviewFrame(byte[] data, final Camera camera) {
                //skip frames if frame was captured recently
                if (!preparingVideo) {
                    // Each frame during the countdown only decrements it, so about 20 frames pass
                    // after a photo before new output replaces the overlay.
                    if (framesToWait > 0) {
                        framesToWait--;
                    } else {
                        // Accepts at most one frame every 66 ms, about 15 per second; the first
                        // frame passes because lastFrameTime starts at 0.
                        if (lastFrameTime == 0 || SystemClock.elapsedRealtime() - lastFrameTime > 66) {
                            lastFrameTime = SystemClock.elapsedRealtime();

                            //get initial frame
                            yuvimageFull.getByteBuffer().put(data);
                            //crop it to square aspect ratio
                            opencv_core.cvSetImageROI(yuvimageFull, roi);
                            opencv_core.cvCopy(yuvimageFull, yuvimage);
                            opencv_core.cvResetImageROI(yuvimageFull);
                            // The clone gives the task its own image, which the task releases,
                            // because yuvimage is overwritten by the next accepted frame.
                            // EffectThread is submitted as a Runnable, so its run executes on a
                            // pool thread.
                            effectPool.submit(new EffectThread(yuvimage.clone()));
                        }
                    }
                }
                // The buffer goes back on every path. With only two buffers queued, holding one
                // would soon stop further callbacks.
                camera.addCallbackBuffer(data);
            }
        };
    }

    /**
     * Does nothing if the preview is already on or no camera is held.
     */
    public void startPreview() {
        if (!isPreviewOn && mCamera != null) {
            isPreviewOn = true;
            mCamera.startPreview();
        }
    }

    public static void stopPreview() {
        if (isPreviewOn && mCamera != null) {
            isPreviewOn = false;
            mCamera.stopPreview();
            // Also detaches the preview callback.
            mCamera.setPreviewCallback(null);
        }
    }

    /**
     * Stops the preview first, then frees the camera and clears the shared field so the next
     * initializeCamera opens a fresh one.
     */
    public static void releaseCamera() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void onDraw(Canvas canvas) {

        // The bitmap is not drawn while a video is being prepared.
        if (!preparingVideo && bitmapToshow != null) {
            canvas.drawBitmap(bitmapToshow, 0, 0, null);
        }
    }

    // Audio thread, gets audio data from the microphone
    class AudioThread extends Thread {

        @Override
        public void run() {
            // Reads 16-bit mono microphone audio at 44100 Hz until runAudioThread is cleared, then
            // stops and releases the recorder.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_AUDIO_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_AUDIO_RATE_IN_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            audioRecord.startRecording();

            while (runAudioThread) {
                // A new array is used for every read, because the wrapped buffer sits in the queue
                // and must not be overwritten.
                short[] audioData = new short[bufferSize];
                int readSize = audioRecord.read(audioData, 0, audioData.length);
                // Reading continues while paused so the microphone keeps draining, but those
                // samples are dropped.
                if (recording && !pause) {
                    if (readSize > 0) {
                        try {
                            audioQueue.add(ShortBuffer.wrap(audioData, 0, readSize));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
            }
        }
    }

    /**
     * Creates the recorder off the calling thread, then encodes microphone chunks as they arrive.
     * recorderReady is set only if start() returns, so a failed start makes recordFromTmpImages
     * throw.
     */
    class RecordAudioThread extends Thread {

        public void run() {
            try {
                videoFileName = initRecorder();
                recorder.start();
                recorderReady = true;
                while (runAudioThread) {
                    // Takes only when the queue is non-empty, so take never blocks once
                    // runAudioThread is cleared.
                    if(!audioQueue.isEmpty()) {
                        recorder.recordSamples(audioQueue.take());
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    //applies the current effect to one frame
    private class EffectThread extends Thread {
        /**
         * Takes ownership of the cloned frame and releases it after the effect.
         */
        opencv_core.IplImage image = null;
        long frameTime;

        public EffectThread(opencv_core.IplImage image) {
            this.image = image;
            // The time is taken when the task is created in the callback, not when it runs, so
            // waiting in the pool does not shift it. Subtracting pauseDelay removes time spent
            // paused.
            frameTime = SystemClock.elapsedRealtime() - pauseDelay;
        }

        public void run() {
            try {
                opencv_core.IplImage effectedImage = EffectsUtil.applyEffect(getContext(), image, false);
                image.release();
                // All effect tasks share this bitmap; the last one to finish is what gets drawn.
                bitmapToshow.copyPixelsFromBuffer(effectedImage.getByteBuffer());
                if (takePicture) {
                    savePhoto();
                }
                postInvalidate();
                // Tasks already queued when stopping begins still save their frames while
                // preparingVideo is set.
                if (preparingVideo || (recording && !pause)) {
                    // getAndIncrement gives each frame a distinct number even with three effect
                    // threads running; the number names its JPEG.
                    int current = lastFrame.getAndIncrement();
                    frameQueue.add(new EvnenexFrame(current, frameTime));
                    // The saving task now owns effectedImage and releases it; otherwise it is
                    // released here.
                    frameSavePool.submit(new SaveFrameThread(effectedImage, String.valueOf(current)));
                } else {
                    effectedImage.release();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Writes one frame to TEMP_FRAME_FOLDER as "<number>.jpg", the path recordFromTmpImages loads,
     * then releases the image.
     */
    private class SaveFrameThread extends Thread {

        private opencv_core.IplImage image;
        private String name;


        public SaveFrameThread(opencv_core.IplImage image, String name) {
            this.image = image;
            this.name = name;
        }

        public void run() {
            String filePath = EvnenexApplication.TEMP_FRAME_FOLDER + File.separator + name + ".jpg";
            opencv_highgui.cvSaveImage(filePath, image);
            image.release();
        }
    }

    public void startRecording() {

        // Pause accounting and readiness are reset for the new recording.
        pauseDelay = 0;
        pauseStartTime = 0;
        recorderReady = false;
        // With NO_MIC set no microphone thread starts. RecordAudioThread still starts, because it
        // creates the recorder.
        if (!EvnenexApplication.NO_MIC) {
            runAudioThread = true;
            audioThread = new AudioThread();
            audioThread.start();
        }
        recordAudioThread =  new RecordAudioThread();
        recordAudioThread.start();
        recording = true;
        // Frame times are measured against this. A frame captured before it gets a negative
        // timestamp, which recordFromTmpImages skips.
        startTime = SystemClock.elapsedRealtime();
        pause = false;
    }

    /**
     * Order matters. Audio loops stop first, then capture is blocked. A pause is closed so its
     * time is counted, and pause is set so nothing more is queued. Encoding runs on the calling
     * thread, and the result tells whether the video was saved.
     */
    public boolean stopRecording(ProgressDialog progress) {
        if (recording) {
            runAudioThread = false;
            //store that we are not recording anymore
            recording = false;
            //not recording preparing for video.
            preparingVideo = true;
            //if paused then restart to stop
            if (pause) {
                // Closing an open pause adds its length to pauseDelay before encoding.
                resumeRecording();
            }
            pause = true;
            //let's stop preview to show progressbar
            stopPreview();

            // Encoding blocks the calling thread until every queued frame is written.
            return prepareVideo(progress);
        }
        return false;
    }

    /**
     * Returns true only if both steps finish. The temp folder and preparingVideo are cleared
     * either way, so onDraw resumes drawing.
     */
    public boolean prepareVideo(ProgressDialog progress) {
        boolean saved = false;
        try {
            recordFromTmpImages(progress);
            addAudioAndReleaseRecorder();
            saved = true;
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
        EvnenexApplication.cleanTmpFolder();
        preparingVideo = false;
        return saved;
    }

    /**
     * With NO_MIC, song samples are copied until the song's timestamp reaches the video's last one
     * (both in microseconds) or the song ends. If the video ends at 12,000,000 µs, about 12 s of
     * song is added. The finally block stops the grabber even when copying throws.
     */
    private void addAudioAndReleaseRecorder() throws Throwable {
        if (recorder != null) {
            if (EvnenexApplication.NO_MIC) {
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(EvnenexApplication.PATH_TO_SONG);
                try {
                    grabber.start();
                    long lastRecordedTimeStamp = recorder.getTimestamp();
                    while (grabber.getTimestamp() < lastRecordedTimeStamp) {
                        Frame frame = grabber.grabFrame();
                        if (frame != null) {
                            recorder.recordSamples(frame.samples);
                        } else {
                            break;
                        }
                    }
                } finally {
                    grabber.stop();
                    grabber.release();
                }
            }
            recorder.stop();
            recorder.release();
            recorder = null;
            // The file is added to the gallery only after the recorder has been stopped and
            // released.
            PhotoFactory.galleryAddPic(videoFileName, getContext());
        }
    }

    /**
     * Ignored unless recording.
     */
    public void pauseRecording() {
        if (recording) {
            pause = true;
            pauseStartTime = SystemClock.elapsedRealtime();
        }
    }

    public void resumeRecording() {
        if (pause) {
            // If a pause starts at 10,000 ms and ends at 13,500 ms, pauseDelay grows by 3,500, so
            // a frame captured at 14,000 ms is stamped 10,500.
            pauseDelay += SystemClock.elapsedRealtime() - pauseStartTime;
            pauseStartTime = 0L;
            pause = false;
        }
    }

    public void shootPhoto() {
        // Ignored while the skip countdown from the last photo is still running.
        if (framesToWait == 0) {
            takePicture = true;
        }
    }

    /**
     * Runs on an effect thread. It saves the bitmap, then draws the picture_saved image over it;
     * the 20-frame skip keeps that overlay on screen.
     */
    public void savePhoto() {
        takePicture = false;
        framesToWait = 20;
        PhotoFactory.savePicture(bitmapToshow, getContext());
        Canvas myCanvas = new Canvas(bitmapToshow);
        BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.picture_saved);
        Bitmap sign = d.getBitmap();
        sign = Bitmap.createScaledBitmap(sign, imageHeight, imageHeight, true);
        myCanvas.drawBitmap(sign, 0, 0, null);
    }

    /**
     * Builds a path under a folder named after the app in external storage, of the form
     * VID_yyyyMMdd_HHmmss plus the format extension. It creates a square recorder of side
     * imageHeight with one audio channel at 44100 Hz.
     */
    public String initRecorder() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), getContext().getString(R.string.app_name));
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ITALY).
                format(new Date());
        String videoPath = mediaStorageDir.getPath() + File.separator + "VID_" +
                timeStamp + "." + getContext().getString(R.string.video_format);
        recorder = new FFmpegFrameRecorder(videoPath, imageHeight, imageHeight, 1);
        recorder.setFormat(getContext().getString(R.string.video_format));
        recorder.setSampleRate(SAMPLE_AUDIO_RATE_IN_HZ);
        recorder.setVideoQuality(0);
        return videoPath;
    }

    private void recordFromTmpImages(ProgressDialog progress) throws Throwable {
        // RecordAudioThread writes until runAudioThread is cleared. Once it has ended, only this
        // thread takes from the audio queue.
        recordAudioThread.join();
        // Frames still having their effect applied or being saved are waited for, so every JPEG
        // is whole before it is read or cleaned up. New pools serve the preview afterwards.
        effectPool.shutdown();
        // Waits up to one minute for each pool.
        effectPool.awaitTermination(1, TimeUnit.MINUTES);
        frameSavePool.shutdown();
        frameSavePool.awaitTermination(1, TimeUnit.MINUTES);
        effectPool = Executors.newFixedThreadPool(3);
        frameSavePool = Executors.newFixedThreadPool(3);
        // Thrown when RecordAudioThread never started the recorder; prepareVideo catches it and
        // reports failure.
        if (!recorderReady) {
            throw new IllegalStateException("The recorder did not start");
        }
        // The progress maximum is the number of frames that were numbered.
        progress.setMax(lastFrame.get());
        //before starting recording audio check audio queue
        while (!audioQueue.isEmpty()) {
            recorder.recordSamples(audioQueue.take());
        }
        recordAudioThread = null;
        // Frames are taken in the order they were numbered.
        while (!frameQueue.isEmpty()) {
            progress.incrementProgressBy(1);
            EvnenexFrame frame = frameQueue.take();

            //multiply by 1000 because the recorder uses MICROseconds
            long videoTimestamp = 1000 * (frame.time - startTime);
            // Frames not later than the recorder's current timestamp are skipped, so video
            // timestamps only increase.
            if (videoTimestamp > recorder.getTimestamp()) {
                opencv_core.IplImage image = opencv_highgui.cvLoadImage(EvnenexApplication.TEMP_FRAME_FOLDER + File.separator + frame.order + ".jpg");
                // A frame whose JPEG cannot be loaded is skipped.
                if (image != null) {
                    recorder.setTimestamp(videoTimestamp);
                    opencv_core.IplImage temp = opencv_core.IplImage.create(image.width(), image.height(), opencv_core.IPL_DEPTH_8U, 3);
                    // The recorder receives a 3-channel BGR image.
                    opencv_imgproc.cvCvtColor(image, temp, opencv_imgproc.CV_RGBA2BGR);
                    recorder.record(converter.convert(temp));
                    temp.release();
                    opencv_core.cvReleaseImage(image);
                }
            }
        }
        // Numbering restarts at zero, so the next recording's JPEG names start again from 0.
        lastFrame.set(0);

    }

    /**
     * A horizontal fling across the preview applies the next effect (right to left) or the
     * previous one (left to right), as a tap on that effect in MainActivity's strip would.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true claims the gesture, which lets the detector go on to see the fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down is what lets the rest of the gesture reach this view.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            // The fling must travel at least a quarter of the view width and more horizontally
            // than vertically; on a 1080-pixel-wide view that is 270 pixels.
            if (Math.abs(distanceX) < getWidth() / 4 || Math.abs(distanceX) < Math.abs(e2.getY() - e1.getY())) {
                return false;
            }
            EffectsUtil.EvnenexEffect[] effects = EffectsUtil.EvnenexEffect.values();
            // Adding length-1 and taking the remainder steps back one. With 5 effects and ordinal
            // 0, a leftward fling gives 1 and a rightward one gives (0+4)%5 = 4.
            int step = distanceX < 0 ? 1 : effects.length - 1;
            int next = (EffectsUtil.EFFECT_APPLIED.ordinal() + step) % effects.length;
            MainActivity activity = (MainActivity) getContext();
            // Passes the view whose id equals the new ordinal.
            activity.onEffectClick(activity.findViewById(next));
            return true;
        }
    }
}
