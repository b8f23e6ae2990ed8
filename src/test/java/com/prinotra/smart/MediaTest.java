/*
 * Drives the media list screens (background and foreground images, video, audio) and the camera
 * screens under Robolectric. A picker is answered by handing its result back to the list activity.
 * The crop, pick, recorder and capture activities are built from the intents the list starts, and
 * their results are passed back the same way. Checks look at files in the application's media
 * directories, stored under the original name plus "_hidden", and at the "media" rows read through
 * ListsTest.rows. Results that appear only later are awaited with bounded sleep-and-idle loops.
 */
package com.prinotra.smart;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import com.prinotra.audioRecorder.AudioRecorderActivity;
import com.prinotra.camera.CropImage;
import com.prinotra.sdk.connection.ApplicationROBOTIS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media lists, their pickers, the crop screen and the recorder. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * The application object, whose directory fields tell where saved media files are expected.
     */
    ApplicationROBOTIS app;

    @Before
    public void open() throws Exception {
        Ui.project();
        app = (ApplicationROBOTIS) RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a real 40x30 PNG into the cache directory so the crop screen has an image it can
     * decode.
     */
    static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Answers the picker that the list opened with data, then saves the crop it opens. */
    static void pickAndCrop(Activity list, Intent data) {
        // The picker's own intent is reused in receiveResult so the list gets the result under the
        // request it made.
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, data);
        Ui.idle();
        // A successful pick makes the list open CropImage next, checked before that activity is
        // built.
        ShadowActivity.IntentForResult crop = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        Ui.click(cropper.getWindow().getDecorView(), cropper.getString(R.string.msg_save));
        // Whatever result code and intent the cropper set on save are handed back to the list as
        // the crop's result.
        shadowOf(list).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Ui.idle();
    }

    static void itemMenu(Activity list, int position, String action) {
        // Delegates to the helper of the same name in ListsTest.
        ListsTest.itemMenu(list, position, action);
    }

    @Test
    public void backgroundImagesComeFromTheGalleryThroughTheCropAndAreRenumberedAndDeleted() throws Exception {
        Activity list = Ui.openFunction("Background image");
        shadowOf(list).clickMenuItem(R.string.add_item_from_gallery);
        pickAndCrop(list, new Intent().setData(Uri.fromFile(picture("sky.png"))));
        // The number before the colon follows the item number: after renumbering to 4 the same row
        // reads 4:sky.png.
        assertEquals(Arrays.asList("1:sky.png"), ListsTest.rows("media", "file_name"));
        // The copy is stored under its original name with "_hidden" appended.
        assertTrue(new File(app.IMAGE_BG_DIR, "sky.png_hidden").exists());

        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        Intent preview = shadowOf(list).getNextStartedActivity();
        // The preview is told the list's media type through the "type" extra.
        assertEquals(MediaListActivity.MEDIA_TYPE_BG_IMAGE, preview.getStringExtra("type"));
        Robolectric.buildActivity(PreViewActivity.class, preview).setup();

        itemMenu(list, 0, list.getString(R.string.change_item_no));
        // Chooses 4 in the number picker opened by the change-number action.
        Ui.pick("4");
        assertEquals(Arrays.asList("4:sky.png"), ListsTest.rows("media", "file_name"));
        itemMenu(list, 0, list.getString(R.string.delete_item));
        // Deleting the only item leaves no media rows.
        assertEquals(0, ListsTest.rows("media", "file_name").size());
    }

    @Test
    public void foregroundImagesComeFromAFileAndAskForImages() throws Exception {
        Activity list = Ui.openFunction("Foreground image");
        shadowOf(list).clickMenuItem(R.string.add_item_from_file_1);
        pickAndCrop(list, new Intent().setData(Uri.fromFile(picture("face.png"))));
        assertTrue(new File(app.IMAGE_FG_DIR, "face.png_hidden").exists());
        String etc = ListsTest.rows("media", "etc").get(0);
        // The etc value must be "1:" followed by two whole numbers written with ".0" and separated
        // by a slash; the value is passed as the assert message so a mismatch shows it.
        assertTrue(etc, etc.matches("1:\\d+\\.0/\\d+\\.0"));

        // A second one with the same name is written beside it.
        shadowOf(list).clickMenuItem(R.string.add_item_from_gallery);
        pickAndCrop(list, new Intent().setData(Uri.fromFile(picture("face.png"))));
        // Clash example: face.png already exists, so the second copy becomes face-1.png and gets
        // item number 2.
        assertEquals(Arrays.asList("1:face.png", "2:face-1.png"), ListsTest.rows("media", "file_name"));
    }

    @Test
    public void videosAreCopiedFromTheGalleryAndPlayInThePreview() throws Exception {
        // The provider starts empty, so the first picked video below has no row to resolve to.
        MediaStoreProvider media = MediaStoreProvider.install();
        Activity list = Ui.openFunction("Video");
        // A picked video that the store has no file for is refused.
        shadowOf(list).clickMenuItem(R.string.add_item_from_gallery_1);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        assertEquals(list.getString(R.string.file_or_folder_not_found_on_sd), ShadowToast.getTextOfLatestToast());

        File clip = new File(app.getCacheDir(), "clip.mp4");
        new FileOutputStream(clip).close();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, clip.getPath());
        // The insert returns the new row's URI, ending in /1, which is then handed back as the
        // picked item.
        Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);

        shadowOf(list).clickMenuItem(R.string.add_item_from_gallery_1);
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        // The picker must ask for the video directory type.
        assertEquals("vnd.android.cursor.dir/video", picker.intent.getType());
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy shows up only later; wait up to 50 passes of 20 ms, idling the UI each time.
        for (int i = 0; i < 50 && !new File(app.VIDEO_DIR, "clip.mp4_hidden").exists(); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue(new File(app.VIDEO_DIR, "clip.mp4_hidden").exists());
        assertEquals(Arrays.asList("1:clip.mp4"), ListsTest.rows("media", "file_name"));

        shadowOf((ListView) list.findViewById(R.id.listview)).performItemClick(0);
        PreViewActivity preview = Robolectric.buildActivity(PreViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Opening the preview for a video item starts playback straight away.
        assertTrue(((android.widget.VideoView) preview.findViewById(R.id.videoPreview)).isPlaying());
    }

    @Test
    public void audioIsPickedFromTheMediaStoreAndKeepsTheNameItIsWrittenUnder() throws Exception {
        MediaStoreProvider media = MediaStoreProvider.install();
        File song = new File(app.getCacheDir(), "a.mp3");
        new FileOutputStream(song).close();
        // A file already named Song.mp3_hidden forces the new copy to be named Song-1.mp3.
        new FileOutputStream(new File(app.AUDIO_DIR, "Song.mp3_hidden")).close();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Audio.Media.DATA, song.getPath());
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, "Song.mp3");
        row.put(MediaStore.Audio.Media.TITLE, "Song");
        // Added directly to the provider's list, since the pick screen reads it by query rather
        // than needing an insert.
        media.rows.add(row);

        Activity list = Ui.openFunction("Audio");
        shadowOf(list).clickMenuItem(R.string.add_item_from_external);
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        // The pick screen is built from the list's request intent; clicking its first row sets the
        // result that is passed back below.
        ActivityController<ActionPickAudioActivity> pick = Robolectric.buildActivity(ActionPickAudioActivity.class, picker.intent).setup();
        shadowOf(Ui.find(pick.get().getWindow().getDecorView(), ListView.class)).performItemClick(0);
        shadowOf(list).receiveResult(picker.intent, shadowOf(pick.get()).getResultCode(), shadowOf(pick.get()).getResultIntent());
        for (int i = 0; i < 50 && !new File(app.AUDIO_DIR, "Song-1.mp3_hidden").exists(); i++) {
            Thread.sleep(20);
            Ui.idle();
        }
        assertTrue(new File(app.AUDIO_DIR, "Song-1.mp3_hidden").exists());
        assertEquals(Arrays.asList("1:Song-1.mp3"), ListsTest.rows("media", "file_name"));
    }

    @Test
    public void audioIsRecordedIntoAWavFile() throws Exception {
        // Each read waits 10 ms and reports the whole buffer as filled, so recording yields data
        // at a steady pace; an interrupt makes the read return 0.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        Activity list = Ui.openFunction("Audio");
        shadowOf(list).clickMenuItem(R.string.add_item_from_record);
        // Answers the name prompt with "memo", which becomes the file name memo.wav.
        Ui.answer("memo");
        ShadowActivity.IntentForResult recorder = shadowOf(list).getNextStartedActivityForResult();
        AudioRecorderActivity recording = Robolectric.buildActivity(AudioRecorderActivity.class, recorder.intent).setup().get();
        Ui.click(recording.getWindow().getDecorView(), recording.getString(R.string.record));
        // Gives the recording time for several 10 ms reads before Done is pressed.
        Thread.sleep(100);
        Ui.click(recording.getWindow().getDecorView(), recording.getString(R.string.done));
        File wav = new File(app.AUDIO_DIR, "memo.wav_hidden");
        // The file must hold more than 44 bytes, the size of a canonical PCM WAV header, and must
        // start with "RIFF".
        assertTrue(wav.length() > 44);
        assertEquals("RIFF", new String(Arrays.copyOf(java.nio.file.Files.readAllBytes(wav.toPath()), 4)));
        shadowOf(list).receiveResult(recorder.intent, shadowOf(recording).getResultCode(), shadowOf(recording).getResultIntent());
        Ui.idle();
        assertEquals(Arrays.asList("1:memo.wav"), ListsTest.rows("media", "file_name"));
        // Worked values of the conversion: 0xF8 gives 0.5 and 8 gives 2.
        assertEquals(0.5f, AudioRecorderActivity.getValueForMediaplayer(0xF8), 1e-6);
        assertEquals(2f, AudioRecorderActivity.getValueForMediaplayer(8), 1e-6);
    }

    @Test
    public void cameraRecordWritesA3gpFile() throws Exception {
        Device.cameras();
        CameraRecordActivity record = (CameraRecordActivity) Ui.openFunction("Camera record");
        // Without a recording profile the recorder cannot start; the camera is given back.
        Ui.click(record.findViewById(R.id.root), "START");
        // With no recording profile registered, START leaves the recorder null while the preview
        // keeps running.
        assertNull(record.mCameraView.mMediaRecorder);
        assertTrue(shadowOf(record.mCameraView.mCamera).isPreviewing());
        Ui.click(record.findViewById(R.id.root), "STOP");
        // The camera's low-quality recording profile: 3GP, H.263, AMR-NB.
        org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, android.media.CamcorderProfile.QUALITY_LOW,
                org.robolectric.shadows.ShadowCamcorderProfile.createProfile(10, 15, 1, 2, 56000, 15, 176, 144, 1, 12200, 8000, 1));
        Ui.click(record.findViewById(R.id.root), "START");
        // Once a profile exists, the recorder writes to a .3gp file directly inside RECORDED_DIR.
        String output = shadowOf(record.mCameraView.mMediaRecorder).getOutputPath();
        assertTrue(output, output.startsWith(app.RECORDED_DIR + "/") && output.endsWith(".3gp"));
        Ui.click(record.findViewById(R.id.root), "STOP");
        // Leaving within the first second, too soon to stop, still releases the recorder.
        Ui.screen.pause();
        assertNull(record.mCameraView.mMediaRecorder);
    }

    @org.robolectric.annotation.Implements(android.hardware.Camera.class)
    public static class CamerasWithOwnZoom extends org.robolectric.shadows.ShadowCamera {
        @org.robolectric.annotation.Implementation
        protected static android.hardware.Camera open(int id) {
            android.hardware.Camera camera = org.robolectric.shadows.ShadowCamera.open(id);
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", id == 1 ? 4 : 10);
            camera.setParameters(parameters);
            return camera;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = CamerasWithOwnZoom.class)
    public void cameraRecordKeepsTheFrontCamerasZoomRangeWhenRemade() throws Exception {
        Device.cameras();
        android.os.Bundle saved = new android.os.Bundle();
        // Saved state picks the front camera (id 1); setup(saved) builds the activity as if it
        // were being recreated.
        saved.putInt("cameraId", android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraRecordActivity record = Robolectric.buildActivity(CameraRecordActivity.class).setup(saved).get();
        // A "4" on screen shows that the front camera's zoom range, not the other camera's 10, was
        // used.
        assertTrue(Ui.texts(record.findViewById(R.id.root)).contains("4"));
    }

    @Test
    public void cameraCaptureReturnsThePictureItSaved() throws Exception {
        Device.cameras();
        Activity list = Ui.openFunction("Foreground image");
        shadowOf(list).clickMenuItem(R.string.add_item_from_camera);
        ShadowActivity.IntentForResult camera = shadowOf(list).getNextStartedActivityForResult();
        CameraCaptureActivity capture = Robolectric.buildActivity(CameraCaptureActivity.class, camera.intent).setup().get();
        Ui.click(capture.findViewById(R.id.root), capture.getString(R.string.camera_capture));
        // Waits up to 100 passes for the capture screen to finish, moving the main looper 100 ms
        // forward each time.
        for (int i = 0; i < 100 && !capture.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // The result carries the saved file's name relative to IMAGE_DIR.
        String saved = shadowOf(capture).getResultIntent().getStringExtra("savedFilePath");
        assertTrue(new File(app.IMAGE_DIR, saved).exists());
    }
}
