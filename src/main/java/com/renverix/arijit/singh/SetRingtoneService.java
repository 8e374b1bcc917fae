/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent names the file
 * after the last segment of the item's uri and puts it in the public folder that directoryFor
 * picks for the type. copy fills the file from open, which reads an app asset or an HTTP download,
 * and addToMediaStore registers it; its content uri becomes the system default. Every IOException
 * or RuntimeException from these steps, a bad type included, ends in the ERROR broadcast with the
 * type and the exception's text.
 */
package com.renverix.arijit.singh;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the system default of that type. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.renverix.arijit.singh.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent sends no broadcast, as there is no type to report.
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to -1 when absent. directoryFor rejects -1, so a missing type is reported as an
        // ERROR broadcast with type -1.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            // An asset uri tones/bell.mp3 and an HTTP uri whose path ends in /bell.mp3 both give
            // bell.mp3. A null item, or a uri with no path segment, gives null.
            String fileName = (item != null) ? Uri.parse(item.uri).getLastPathSegment() : null;
            if (fileName == null) {
                throw new IllegalArgumentException("No file to set: " + ((item != null) ? item.uri : null));
            }
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            File file = copy(item, folder, new File(directory, fileName));
            Uri uri = addToMediaStore(file, item.title, type);
            // The type doubles as the RingtoneManager type here. A RuntimeException from this
            // call, such as a refused settings write, is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET)
                    .putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_RINGTONE_URI, uri.toString()));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast(new Intent(BROADCAST_ERROR)
                    .putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    private static String directoryFor(int type) {
        // Only the three RingtoneManager types have a folder; any other value throws, and
        // onHandleIntent reports it.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid sound type: " + type);
        }
    }

    /**
     * Writes to a temporary file that replaces the target only once complete, so a failed copy
     * leaves neither a partial file nor a damaged older one.
     */
    private File copy(AudioItem item, String folder, File target) throws IOException {
        File directory = target.getParentFile();
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        // The partial file sits in the target's own directory, e.g. bell.mp3.part, so the final
        // rename stays within one folder.
        File partial = new File(directory, target.getName() + ".part");
        // Both streams close at the end of this block, before the rename, so the file is complete
        // on disk when renamed.
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException e) {
            // The failed partial file is removed and the same exception goes on to onHandleIntent.
            partial.delete();
            throw e;
        }
        if (!partial.renameTo(target)) {
            partial.delete();
            throw new IOException("Unable to write " + target);
        }
        return target;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder when one is given: folder tones and uri
            // bell.mp3 open tones/bell.mp3. A null or empty folder opens the uri as it is.
            return getAssets().open((folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }
        // Any other uri is treated as a URL. A malformed one throws MalformedURLException, and a
        // non-HTTP scheme fails the cast with ClassCastException; both are reported as ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Replaces any older row for the same file and flags the new one for its sound type only.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Removing any row with the same path first keeps repeated runs for one file from adding
        // duplicate rows.
        resolver.delete(contentUri, MediaStore.Audio.Media.DATA + "=?", new String[] { path });
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, (title == null || title.isEmpty()) ? file.getName() : title);
        values.put(MediaStore.Audio.Media.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one of the three flags is true, since directoryFor has already rejected any
        // other type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = resolver.insert(contentUri, values);
        // A null insert result becomes an IOException so that it reaches the ERROR broadcast.
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return uri;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
