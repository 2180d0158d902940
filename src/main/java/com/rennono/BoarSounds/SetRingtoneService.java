/*
 * Handles one request per intent. onHandleIntent reads the item, folder and sound-type extras and
 * calls setDefaultSound, which copies the track to public storage, adds it to the media store and
 * makes it the system default. openTrack chooses between the asset manager and the file system,
 * getDirectoryName maps the sound type to a shared folder, and getMimeType fills in the
 * media-store entry. Any exception from these steps becomes ACTION_ERROR, so a caller listening
 * for both actions hears back once per request.
 */
package com.rennono.BoarSounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound. The track is
 * copied into the shared folder for that kind of sound, added to the media store and set as the
 * default. The outcome is sent as a local broadcast: RINGTONE_SET, or ERROR when any step fails.
 * Requests run one at a time on the IntentService's worker thread.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.example.BoarSounds.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist folder that asset paths are relative to; null or "" for none.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.example.BoarSounds.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.example.BoarSounds.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.example.BoarSounds.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.example.BoarSounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            setDefaultSound(item, folder, type);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a missing item or storage folder and a SecurityException
            // when the app may not write system settings.
            action = ACTION_ERROR;
        }
        // Receivers must register filters that include CATEGORY_DEFAULT as well as the action,
        // because the intent carries that category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * For example, asset "grunt.wav" in folder "sounds" set as the alarm is copied to
     * Alarms/grunt.wav, entered in the media store as an alarm and made the default alarm sound.
     */
    private void setDefaultSound(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // The result of mkdirs is not checked. If the folder still does not exist, the
        // FileOutputStream below throws and the request ends in ACTION_ERROR.
        directory.mkdirs();
        // Only the last part of the track path is kept, so a file of the same name already in that
        // folder is overwritten.
        File file = new File(directory, new File(item.path).getName());
        String path = file.getAbsolutePath();
        // Both streams are closed before the media store is touched, so the entry points at a
        // complete file.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // Exactly one of the three flags is true for the three known types. Any other type value
        // sets all three false, though the file still goes to the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        // A null result means the insert did not happen; throwing turns it into ACTION_ERROR
        // instead of setting a null default.
        if (uri == null) {
            throw new IOException("Not added to the media store: " + path);
        }
        // Last step, so the default changes only after the file and its media-store entry both
        // exist.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset is opened relative to the folder when there is one, so folder "sounds" and path
     * "grunt.wav" open "sounds/grunt.wav". Any other track is opened as a file, with a "file://" scheme
     * dropped.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty folder counts as none, so the asset path never begins with a slash.
            String assetPath = folder != null && folder.length() > 0 ? folder + '/' + item.path : item.path;
            return getAssets().open(assetPath);
        }
        return new FileInputStream(AudioItem.normalizePath(item.path));
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any other type value, not only TYPE_RINGTONE, goes to the Ringtones folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * From the file name's extension, for example "audio/x-wav" for "grunt.wav"; null when the
     * type is not known.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Lower-cased with Locale.ROOT so "GRUNT.WAV" looks up "wav" the same way in every locale;
        // a name without a dot passes an empty extension.
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
