package de.gardatro.uwe.ddp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * The start. Robolectric hosts the player here as a device would: it grants all-files access,
 * saves the folder given as -Dfolder as the audio folder, has its media shadows answer each
 * .mp3's tags, starts PlayerActivity and prints the pool and the queue as the screen shows them.
 * Run: mvn -q test -Dtest=PlayerStart -Dfolder=DIR (the plain test command leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
	static final int BITRATE = 128000; // bit/s, as the tags report it
	static final int DURATION = 240000; // ms, what the player shadow reports for any song

	/**
	 * Stands in for the device's media framework: the retriever answers for each .mp3 below the
	 * folder what its tags would hold ("Artist-Title.mp3", the folder as album, the file's year,
	 * the duration from size and bitrate), and the player gives every song DURATION.
	 */
	static void answerTags(File folder) {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		File[] list = folder.listFiles();
		for (File f : list == null ? new File[0] : list) {
			if (f.isDirectory()) {
				answerTags(f);
			} else if (f.getName().endsWith(".mp3")) {
				String path = f.getAbsolutePath(), name = f.getName().replace(".mp3", "");
				int dash = name.indexOf('-');
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST,
						dash < 0 ? "Unknown" : name.substring(0, dash));
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE,
						name.substring(dash + 1));
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE,
						"" + BITRATE);
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
						"" + f.length() * 8000 / BITRATE);
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM,
						f.getParentFile().getName());
				ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR,
						new SimpleDateFormat("yyyy").format(new Date(f.lastModified())));
			}
		}
	}

	/** Gives or takes all-files access, as the user does in the system settings. */
	static void allFilesAccess(boolean granted) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Starts the player on the folder, as the app starts once a folder is saved. */
	static PlayerActivity start(File folder) throws InterruptedException {
		allFilesAccess(true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("audioFolder", folder.getAbsolutePath()).commit();
		answerTags(folder);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		waitForScan(player, null);
		return player;
	}

	/** Lets the folder scan's thread finish and the screen take lists other than before. */
	static void waitForScan(Activity player, Adapter before) throws InterruptedException {
		ListView next = player.findViewById(R.id.nextPlaying);
		for (int i = 0; i < 1000 && next.getAdapter() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The rows of a list as its adapter renders them. */
	static String rows(ListView list) {
		Adapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.append(((TextView) adapter.getView(i, null, list)).getText()).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void start() throws InterruptedException {
		PlayerActivity player = start(new File(System.getProperty("folder", ".")));
		System.out.println("Pool:\n" + rows(player.findViewById(R.id.poolPlaying))
				+ "Queue:\n" + rows(player.findViewById(R.id.nextPlaying)));
	}
}
