package com.fenbelia.sth;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound. The track (an
 * asset under the playlist's folder, a file the download cache holds, or a remote file) is copied
 * into the shared storage folder for that type, registered with the media store as that kind of
 * sound, and set with RingtoneManager. The screens check storage, permissions and the item before
 * they start it; the outcome goes out as the local broadcast RINGTONE_SET or ERROR, and the user
 * learns of it from the toast shown here.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.example.sth.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.example.sth.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.example.sth.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = openTrack(item, folder)) {
            // the copy takes the name the track's uri ends with
            String name = Uri.parse(item.uri).getLastPathSegment();
            String title = (item.title != null && item.title.length() > 0) ? item.title : name;
            Uri soundUri = saveSound(in, name, title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            report("com.example.sth.SetRingtoneService.RINGTONE_SET", getString(getSetMessage(type), title));
        } catch (IOException | RuntimeException e) {
            // An unreadable track, a full disk or a refused media store or setting all end here.
            report("com.example.sth.SetRingtoneService.ERROR", getString(R.string.unable_to_set_sound));
        }
    }

    /**
     * An asset lies under the playlist's folder ("" or null: the uri is the asset's own path). A
     * remote track is read from its downloaded file when the screens' cache holds one, otherwise
     * from its server.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CacheSettings.SHARED_CACHE_KEY);
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * Writes the sound into the shared folder for its type through the media store, which lists it
     * as that kind of sound. From Android 10 the media store places the file by its relative path
     * and keeps it pending until it is written; before that the row names the file's own path.
     */
    private Uri saveSound(InputStream in, String name, String title, int type) throws IOException {
        String directory = getSoundDirectory(type);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            folder.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
            throw new IOException("The media store did not take " + name);
        }
        try (OutputStream out = resolver.openOutputStream(soundUri)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException e) {
            // no half-written sound is left listed
            resolver.delete(soundUri, null, null);
            throw e;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(soundUri, values, null, null);
        }
        return soundUri;
    }

    // send the outcome to the screens and show it to the user
    private void report(String action, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String getSoundDirectory(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int getSetMessage(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return R.string.sound_set_as_notification;
        case RingtoneManager.TYPE_ALARM:
            return R.string.sound_set_as_alarm;
        default:
            return R.string.sound_set_as_ringtone;
        }
    }
}
