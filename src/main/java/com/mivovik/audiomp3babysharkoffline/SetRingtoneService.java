/*
 * Takes an AudioItem, the asset folder it may sit in and a RingtoneManager sound type from each
 * intent, and handles them on the IntentService worker thread. onHandleIntent passes them to
 * install, which copies the track into the public folder for that type, adds the copy to the media
 * store with the matching IS_* flag and returns the new entry's Uri. onHandleIntent then makes
 * that Uri the default sound. A failure at any step ends in the ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds the copy to the
 * media store and makes it the default sound of that type. Replies with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		// The name is given to IntentService for its worker thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// install reads item.type at once, so the intent must carry the item.
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to TYPE_RINGTONE. install also treats any value other than
		// TYPE_NOTIFICATION or TYPE_ALARM as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			// The default changes only once install has both copied the file and got a media store
			// Uri. Setting it may throw SecurityException, which is caught below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, install(item, folder, type));
			broadcast(BROADCAST_RINGTONE_SET);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR);
		}
	}

	/** Copies the track into the folder of the sound type and returns its new media store entry. */
	private Uri install(AudioItem item, String folder, int type) throws IOException {
		// A live stream is refused before any storage is touched.
		if (item.type.isLiveStream()) {
			throw new IOException("A live stream has no file to copy: " + item.url);
		}
		// Only a writable mount passes; read-only storage fails here.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			throw new IOException("No external storage");
		}
		// The ringtone folder and flag are the defaults. For example, TYPE_ALARM swaps in
		// DIRECTORY_ALARMS and IS_ALARM.
		String directory = Environment.DIRECTORY_RINGTONES, flag = MediaStore.Audio.Media.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// The copy is named after the URL's last path segment, so ".../x/tone.ogg" becomes
		// tone.ogg. FileOutputStream overwrites a file of that name.
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
		InputStream in;
		// For an asset, a non-empty folder is prefixed: folder "A" and url "t.ogg" open "A/t.ogg".
		// Other items are read from their URL.
		if (item.isAsset()) {
			in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
		} else {
			in = new URL(item.url).openConnection().getInputStream();
		}
		// try-with-resources closes the input on every path, including a failed mkdirs.
		try (InputStream from = in) {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			try (OutputStream to = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end, so the loop copies up to 8192 bytes at a time until
				// then.
				while ((count = from.read(buffer)) > 0) {
					to.write(buffer, 0, count);
				}
			}
		}

		// DATA points the media store at the copied file, and the flag chosen above marks it as
		// that kind of sound.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(flag, true);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		// A null insert becomes an IOException, so onHandleIntent reports ERROR rather than
		// setting a null default.
		if (uri == null) {
			throw new IOException("The media store did not take " + file);
		}
		return uri;
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to this app's receivers.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
