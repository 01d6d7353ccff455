/*
 * Robolectric tests drive the main activity through recording: pausing and resuming, a chosen song
 * with the microphone off, a recorder whose output folder cannot be opened, the stop timer and the
 * effect list. Helpers fake a microphone that plays a tone at real-time pace and feed camera
 * frames one at a time. After each frame they wait for its saved file in the temp frame folder,
 * then stop the recording and wait for the gallery activity to be started. The finished video is
 * opened with FFmpegFrameGrabber to count its pictures and loud samples. Tests share static fields
 * of the application class and the temp frame folder.
 */
package com.evnenex;

import static com.evnenex.util.EffectsUtil.EvnenexEffect.gray;
import static com.evnenex.util.EffectsUtil.EvnenexEffect.negative;
import static com.evnenex.util.EffectsUtil.EvnenexEffect.sepia;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnenex.activity.GalleryActivity;
import com.evnenex.activity.ListMusicActivity;
import com.evnenex.activity.MainActivity;
import com.evnenex.application.EvnenexApplication;
import com.evnenex.util.EffectsUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends AppTestBase {

    @Before
    public void natives() {
        assumeNativeLibraries();
    }

    /**
     * A microphone that hears a tone and, as a device's does, takes real time to fill a buffer.
     */
    private static void toneOnTheMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Sleeps as long as 44100 samples a second would take to arrive, plus 1 ms so
                    // that small reads still wait: 4410 shorts give 100 + 1 = 101 ms, and 44
                    // shorts give 0 + 1 ms through integer division.
                    Thread.sleep(1000L * sizeInShorts / 44100 + 1);
                } catch (InterruptedException e) {
                    // An interrupted read reports zero samples instead of throwing, so a reader
                    // stopped mid-wait just gets no data.
                    return 0;
                }
                for (int i = 0; i < sizeInShorts; i++) {
                    // A sine of amplitude 8000, about 0.24 of full scale, with a period of about
                    // 62.8 samples; its phase restarts at every buffer. Its peaks are well above
                    // the 0.05 loudness threshold in picturesAndSound.
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i / 10.0));
                }
                return sizeInShorts;
            }
        });
    }

    private static int recordedFrames() {
        String[] frames = new File(EvnenexApplication.TEMP_FRAME_FOLDER).list();
        // File.list gives null when the folder does not exist, which counts as no frames.
        return frames == null ? 0 : frames.length;
    }

    /**
     * One frame at a time: frames that finish out of order would be dropped from the video.
     */
    private static void recordFrames(int count) {
        for (int i = 0; i < count; i++) {
            // The count the folder must reach once this frame is saved; it is taken before feeding
            // so that frames already there are included.
            int saved = recordedFrames() + 1;
            feed(nv21(60 + 20 * i, 128, 128));
            waitFor("saved frame " + saved, () -> recordedFrames() == saved);
        }
    }

    /**
     * Stops the recording and waits until the video is made and the gallery is opened.
     */
    private static void stopAndAwaitGallery(MainActivity activity) {
        // Clears earlier started activities so the peek in awaitGallery can only see one started
        // by this stop.
        shadowOf(activity).clearNextStartedActivities();
        // The same button that starts a recording also stops it.
        activity.findViewById(R.id.startRecord).performClick();
        awaitGallery(activity);
    }

    private static void awaitGallery(MainActivity activity) {
        waitFor("the gallery", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the entry that peek only looked at, so the next wait
        // starts from an empty queue.
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Counts the video's pictures and tells whether its sound is more than silence.
     */
    private static int[] picturesAndSound(File video) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        grabber.start();
        int pictures = 0;
        int loud = 0;
        // grabFrame returns null at the end of the file, which ends the loop.
        for (Frame frame = grabber.grabFrame(); frame != null; frame = grabber.grabFrame()) {
            if (frame.image != null) {
                pictures++;
            }
            if (frame.samples != null) {
                for (Buffer channel : frame.samples) {
                    for (int i = 0; i < channel.limit(); i++) {
                        // Float samples are used as they are, and short samples are scaled into
                        // -1..1 by dividing by 32768. A sample counts as loud above 0.05, about
                        // 1638 in shorts. Buffers of any other type would fail the cast.
                        float sample = channel instanceof FloatBuffer ? ((FloatBuffer) channel).get(i) : ((ShortBuffer) channel).get(i) / 32768f;
                        loud += Math.abs(sample) > 0.05 ? 1 : 0;
                    }
                }
            }
        }
        grabber.stop();
        // Element 0 is the picture count and element 1 is the number of loud samples over every
        // channel.
        return new int[]{pictures, loud};
    }

    @Test
    public void aRecordingKeepsTheFramesOutsideThePauseAndTheMicrophone() throws Exception {
        toneOnTheMicrophone();
        MainActivity activity = startMain();
        activity.findViewById(R.id.startRecord).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        recordFrames(3);
        activity.findViewById(R.id.pause).performClick();
        // Frames fed while paused must never be saved: after half a second the folder still holds
        // only the three frames from before the pause.
        for (int i = 0; i < 2; i++) {
            feed(nv21(200, 128, 128));
        }
        Thread.sleep(500);
        assertEquals(3, recordedFrames());
        activity.findViewById(R.id.pause).performClick();
        recordFrames(3);
        // Long enough for the microphone to fill its buffer at least once more.
        Thread.sleep(1200);
        stopAndAwaitGallery(activity);

        File[] videos = mediaFiles(".mp4");
        assertEquals(1, videos.length);
        // Once the video is made, the temp frames are gone.
        assertEquals(0, recordedFrames());
        int[] content = picturesAndSound(videos[0]);
        // Three frames before the pause plus three after it; the two fed during the pause are
        // absent.
        assertEquals(6, content[0]);
        assertTrue(content[1] > 0);
    }

    /**
     * Adds a song to the media store and gives the file that the store names for it.
     */
    private static File addSong(String displayName, String title, String artist) {
        ContentValues song = new ContentValues();
        song.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
        song.put(MediaStore.Audio.Media.TITLE, title);
        song.put(MediaStore.Audio.Media.ARTIST, artist);
        song.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The store chooses the file path and reports it in the DATA column; mkdirs lets the MP3
        // encoder write to that path later.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        try (Cursor stored = resolver.query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            stored.moveToFirst();
            File file = new File(stored.getString(0));
            file.getParentFile().mkdirs();
            return file;
        }
    }

    @Test
    public void aChosenMp3WithTheMicOffGivesTheVideoItsSound() throws Exception {
        // The ogg entry is still listed, which makes two rows, and the MP3 is the row at index 1.
        addSong("rain.ogg", "Rain", "Clouds");
        File song = addSong("song.mp3", "Tone", "Sine");
        FFmpegFrameRecorder encoder = new FFmpegFrameRecorder(song, 1);
        encoder.setFormat("mp3");
        encoder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
        encoder.setSampleRate(44100);
        encoder.start();
        // Two seconds of mono sound at 44100 samples a second, the same tone as the fake
        // microphone.
        short[] tone = new short[44100 * 2];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(i / 10.0));
        }
        encoder.recordSamples(ShortBuffer.wrap(tone));
        encoder.stop();
        encoder.release();
        MainActivity activity = startMain();
        activity.findViewById(R.id.music).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        ListMusicActivity list = Robolectric.buildActivity(ListMusicActivity.class, chooser).setup().get();
        ListView songs = list.findViewById(R.id.musicList);
        assertEquals(2, songs.getCount());
        View row = songs.getAdapter().getView(1, null, songs);
        assertEquals("Tone", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Sine", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Choosing position 0 returns RESULT_OK and finishes the list, and the mic toggle is
        // hidden afterwards. Choosing position 1, the MP3, shows the toggle and the file name.
        songs.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(View.GONE, activity.findViewById(R.id.mic).getVisibility());

        songs.performItemClick(row, 1, 1);
        // The same chooser intent is reused, and the list now holds the result set by the second
        // click.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals(song.getName(), ((TextView) activity.findViewById(R.id.selectedMusic)).getText().toString());
        View mic = activity.findViewById(R.id.mic);
        assertEquals(View.VISIBLE, mic.getVisibility());
        mic.performClick();
        // Clicking the mic toggle sets the static NO_MIC flag.
        assertTrue(EvnenexApplication.NO_MIC);

        activity.findViewById(R.id.startRecord).performClick();
        recordFrames(5);
        stopAndAwaitGallery(activity);
        // The first video in the media folder must have sound, which here comes from the song.
        assertTrue(picturesAndSound(mediaFiles(".mp4")[0])[1] > 0);

        // Cancelling the song empties its path and hides both the mic toggle and the song name.
        activity.findViewById(R.id.badgeCancelMusic).performClick();
        assertEquals("", EvnenexApplication.PATH_TO_SONG);
        assertEquals(View.GONE, mic.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectedMusic).getVisibility());
    }

    @Test
    public void aRecorderThatCannotStartEndsTheRecordingWithAnError() throws Exception {
        toneOnTheMicrophone();
        MainActivity activity = startMain();
        // A file where the videos' folder should be, so the recorder cannot open its output.
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Evnenex");
        // File.delete fails on a missing or non-empty folder, so this assertion needs the folder
        // to exist and be empty at this point.
        assertTrue(folder.delete() && folder.createNewFile());
        activity.findViewById(R.id.startRecord).performClick();
        recordFrames(2);
        // The microphone queues sound that no recorder takes.
        Thread.sleep(500);
        stopAndAwaitGallery(activity);
        // Even when recording fails, the gallery still opens, an error toast is shown and the temp
        // frames are removed.
        assertEquals(activity.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(0, recordedFrames());
    }

    @Test
    public void theStopTimerCountsOnlyRecordedTimeAndGoesWhenItIsCancelled() {
        toneOnTheMicrophone();
        MainActivity activity = startMain();
        // Ten seconds of recorded time: 6 s, then a 30 s pause, then 3 s makes 9 s and recording
        // goes on; 2 more seconds passes 10 and the timer stops it.
        EvnenexApplication.TIME_TO_STOP_SECS = 10;
        View pause = activity.findViewById(R.id.pause);
        activity.findViewById(R.id.startRecord).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        pause.performClick();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        pause.performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, pause.getVisibility());
        // Cleared before the last two seconds so that the gallery awaited below is the one started
        // by the timer's stop.
        shadowOf(activity).clearNextStartedActivities();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, pause.getVisibility());
        awaitGallery(activity);

        // With the timer cancelled, 15 seconds, past the 10-second limit, leave the recording
        // running.
        activity.onCancelStopTimerClick(null);
        activity.findViewById(R.id.startRecord).performClick();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, pause.getVisibility());
        stopAndAwaitGallery(activity);
    }

    @Test
    public void theEffectListStartsOverWhenAShorterOneFollows() {
        toneOnTheMicrophone();
        MainActivity activity = startMain();
        EvnenexApplication.EFFECT_LIST_PREPARED = true;
        EvnenexApplication.SELECTED_EFFECTS.addAll(Arrays.asList(gray, sepia, negative));
        activity.findViewById(R.id.startRecord).performClick();
        // Eleven seconds into a recording with three effects, the third one, negative, is applied.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(negative, EffectsUtil.EFFECT_APPLIED);
        stopAndAwaitGallery(activity);

        // The next recording has only gray and sepia. Six seconds in, gray, the first of them, is
        // applied.
        EvnenexApplication.SELECTED_EFFECTS.remove(negative);
        activity.findViewById(R.id.startRecord).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(gray, EffectsUtil.EFFECT_APPLIED);
        stopAndAwaitGallery(activity);
    }
}
