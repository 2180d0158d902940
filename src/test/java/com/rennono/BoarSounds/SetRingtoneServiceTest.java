package com.rennono.BoarSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Stands in for the media store. Robolectric's own fake refuses the DATA column, which a
     * device's media store takes from an app with legacy storage like this one.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert answers with row id 7 under the given URI, so a test can predict the
            // content URI the alarm setting must hold.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries return no cursor at all; only inserts have a result here.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final List<String> actions = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The copy is written to public external storage, which must read as mounted for the
        // service to go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The receiver records ringtone-set and error actions in order. The default category is
        // added because a filter must hold every category an intent names, so broadcasts carrying
        // it still match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    private void setAlarm(AudioItem item, String folder) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // After create(), onHandleIntent is called directly on the test thread, so the work has
        // finished when it returns. Idling the main looper then delivers the local broadcast to
        // the receiver.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesDefaultAlarm() throws Exception {
        // A relative path names a bundled asset. With no folder given, the copy lands in the
        // public Alarms directory under the same file name.
        setAlarm(new AudioItem("boar_grunt.wav", "Grunt", "", AudioItem.Type.AUDIO), null);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "boar_grunt.wav");
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open("boar_grunt.wav")) {
            for (int b; (b = in.read()) != -1; ) {
                asset.write(b);
            }
        }
        // The copy must match the asset byte for byte; the asset is read one byte at a time into a
        // buffer to compare against.
        assertArrayEquals(asset.toByteArray(), Files.readAllBytes(copy.toPath()));

        // The first insert describes the copy: its absolute path in DATA, the item's title, and
        // the alarm flag set to true.
        ShadowContentResolver.InsertStatement insert = shadowOf(context.getContentResolver()).getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Grunt", values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // ALARM_ALERT must name the inserted row, that is, the insert URI with id 7 appended.
        assertEquals(ContentUris.withAppendedId(insert.getUri(), 7).toString(),
                Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, actions.get(0));
    }

    @Test
    public void unreadableTrackIsAnError() {
        // An absolute path to a file that does not exist cannot be copied. No alarm is set, and
        // the first broadcast is the error action.
        setAlarm(new AudioItem("/no/such/grunt.wav", "Grunt", "", AudioItem.Type.AUDIO), "");

        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals(SetRingtoneService.ACTION_ERROR, actions.get(0));
    }
}
