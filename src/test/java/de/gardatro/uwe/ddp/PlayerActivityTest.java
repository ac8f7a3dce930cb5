/*
 * Robolectric tests exercise PlayerActivity's playback controls, progress and time display, volume
 * bar, queue and pool menus, song info, weighted random pick with play statistics kept in shared
 * preferences, recreation, first start through Settings, the file-manager permission flow and back
 * handling. setUp clears the activity's static player state and writes five 16000-byte songs into
 * folders S1, M1, H1 and x. It then starts the player through PlayerStart.start, which fakes tags
 * and durations. Tests read and write the activity's static fields by reflection and advance the
 * paused main looper with idle() so that posted callbacks and timers run. FileManagerActivityTest
 * also uses setStatic and idle.
 */
package de.gardatro.uwe.ddp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PlayerActivity player;
	private File a, b, c, d, e; // a-s in S1, b-m and e-m in M1, c-x elsewhere, d-h in H1

	/** Sets a static field: the app's statics outlive an activity, and here a test too. */
	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField finds only fields declared on c itself, and set(null, ...) works only
		// for a static field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void idle(long ms) {
		// This advances the main looper's clock by ms and runs every task due by then. idle(0)
		// runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Before
	public void setUp() throws Exception {
		// Clearing the static player and current song keeps a previous test's playback out of this
		// one. mRemainTime true makes the time show what remains, as "-3:59" later expects.
		setStatic(PlayerActivity.class, "mPlayer", null);
		setStatic(PlayerActivity.class, "mNow", null);
		setStatic(PlayerActivity.class, "mRemainTime", true);
		File[] songs = new File[5];
		String[] names = {"S1/a-s.mp3", "M1/b-m.mp3", "x/c-x.mp3", "H1/d-h.mp3", "M1/e-m.mp3"};
		for (int i = 0; i < 5; i++) {
			songs[i] = new File(tmp.getRoot(), names[i]);
			songs[i].getParentFile().mkdirs();
			// At PlayerStart's 128000 bit/s, 16000 bytes give a tag duration of 16000 * 8000 /
			// 128000 = 1000 ms, the "0:01min" in the info text. Playback itself lasts DURATION,
			// 240000 ms.
			Files.write(songs[i].toPath(), new byte[16000]);
		}
		a = songs[0]; b = songs[1]; c = songs[2]; d = songs[3]; e = songs[4];
		player = PlayerStart.start(tmp.getRoot());
	}

	private MediaPlayer mp() throws Exception {
		Field f = PlayerActivity.class.getDeclaredField("mPlayer");
		f.setAccessible(true);
		// get(null) reads the static field, the MediaPlayer that the activity shares across
		// instances.
		return (MediaPlayer) f.get(null);
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private ListView list(int id) {
		return player.findViewById(id);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(player);
	}

	private void play() {
		player.onPlay(null);
		idle(10);
	}

	private File queued(int i) {
		return (File) list(R.id.nextPlaying).getAdapter().getItem(i);
	}

	/** Sets the queue as the given songs. */
	private void queue(File... songs) throws Exception {
		// This replaces the queue list directly, without a scan. The adapter shows it at once, as
		// queued() reads right after.
		setStatic(PlayerActivity.class, "mNext", new ArrayList<>(Arrays.asList(songs)));
	}

	/** Taps a row of a list, which opens its menu, and returns the menu's labels. */
	private String menu(int listId, int row) {
		ListView list = list(listId);
		// setSelection scrolls the row into view. The child index is the row minus the first
		// visible position, because a ListView holds views only for visible rows.
		list.setSelection(row);
		idle(20);
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		idle(10);
		// The tap opens an AlertDialog whose list holds the row's actions.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String labels = "";
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			labels += items.getAdapter().getItem(i) + ",";
		}
		return labels;
	}

	private void choose(int item) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		idle(10);
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void startShowsPoolByNameAndQueueFromHms() throws Exception {
		// The pool lists every song by name, with a padded index and "artist - title" taken from
		// the file name.
		assertEquals("   0. a - s\n   1. b - m\n   2. c - x\n   3. d - h\n   4. e - m\n",
				PlayerStart.rows(list(R.id.poolPlaying)));
		// The queue is filled to 4 only from H1, M1 and S1, so c-x in folder x is never queued.
		assertEquals(4, list(R.id.nextPlaying).getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertTrue(queued(i).getParent().matches(".*/[HMS]1"));
		}
		// a folder without H, M or S folders queues nothing, and Play does nothing
		setStatic(PlayerActivity.class, "mPlayer", null);
		player = PlayerStart.start(c.getParentFile());
		play();
		assertEquals(0, list(R.id.nextPlaying).getCount());
	}

	@Test
	public void playPauseRewindNextStop() throws Exception {
		// Play takes b off the head, and the queue refills to 4 with d, a, e kept in front.
		queue(b, d, a, e);
		NotificationManager notes = player.getSystemService(NotificationManager.class);
		play();
		assertTrue(mp().isPlaying());
		assertEquals("b - m", text(R.id.nowPlaying));
		assertEquals(1, shadowOf(notes).getAllNotifications().size());
		// lastPlayed holds name;time pairs, with the song just started first.
		assertTrue(prefs().getString("lastPlayed", "").startsWith("b-m.mp3;"));
		assertEquals(Arrays.asList(d, a, e), Arrays.asList(queued(0), queued(1), queued(2)));
		assertEquals(4, list(R.id.nextPlaying).getAdapter().getCount());
		idle(3000);
		player.onPause(null);
		assertFalse(mp().isPlaying());
		play();
		assertTrue(mp().isPlaying());
		player.onRewind(null);
		idle(0);
		assertEquals(0, mp().getCurrentPosition());
		player.onNext(null);
		idle(10);
		assertEquals("d - h", text(R.id.nowPlaying));
		idle(3000);
		player.onStop(null);
		idle(0);
		SeekBar bar = player.findViewById(R.id.progress);
		assertFalse(mp().isPlaying());
		assertEquals(0, mp().getCurrentPosition());
		// The progress bar's max exceeds DURATION by two equal pads, and a stopped song sits at
		// pad, the bar's zero.
		assertEquals((bar.getMax() - PlayerStart.DURATION) / 2, bar.getProgress());
		assertEquals(0, shadowOf(notes).getAllNotifications().size());
	}

	@Test
	public void progressAndTimeFollowTheSongAndSeek() throws Exception {
		queue(b, d, a, e);
		play();
		SeekBar bar = player.findViewById(R.id.progress);
		int pad = (bar.getMax() - PlayerStart.DURATION) / 2;
		idle(1000);
		// 1000 ms into a 240000 ms song leaves 239000 ms, shown as -3:59. The click then switches
		// the display to elapsed time.
		assertEquals("-3:59", text(R.id.time));
		assertEquals(pad + 1000, bar.getProgress(), 250);
		player.findViewById(R.id.time).performClick();
		idle(250);
		assertEquals("0:01", text(R.id.time));
		// a drag: the bar moves under the finger, then the finger lifts
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The drag is replayed by hand as a user change followed by a release, and the player then
		// seeks to progress minus pad, 60000 ms.
		bar.setProgress(pad + 60000);
		drag.onProgressChanged(bar, pad + 60000, true);
		drag.onStopTrackingTouch(bar);
		idle(0);
		assertEquals(60000, mp().getCurrentPosition());
		// after Stop, Play brings the time back to life
		player.onStop(null);
		idle(0);
		play();
		// 2300 ms elapsed shows as 0:02, since whole seconds are floored.
		idle(2300);
		assertEquals("0:02", text(R.id.time));
		assertEquals(pad + 2300, bar.getProgress(), 250);
		// back to the start in the last seconds: the song plays on
		idle(PlayerStart.DURATION - 5000);
		player.onRewind(null);
		idle(5000);
		assertEquals("b - m", text(R.id.nowPlaying));
		idle(PlayerStart.DURATION);
		assertEquals("d - h", text(R.id.nowPlaying));
	}

	@Test
	public void volumeBarSetsVolumeWithinItsPads() throws Exception {
		SeekBar bar = player.findViewById(R.id.volume);
		// The bar starts at full volume, pad below the max, so volume = (progress - pad) / 10000.
		// For example, pad + 2500 gives 0.25. Progress is held within [pad, pad + 10000].
		int pad = bar.getMax() - bar.getProgress();
		bar.setProgress(pad + 2500);
		assertEquals(0.25f, shadowOf(mp()).getLeftVolume(), 0.001f);
		bar.setProgress(pad / 2);
		assertEquals(pad, bar.getProgress());
		assertEquals(0f, shadowOf(mp()).getLeftVolume(), 0.001f);
		bar.setProgress(bar.getMax());
		assertEquals(pad + 10000, bar.getProgress());
		assertEquals(1f, shadowOf(mp()).getRightVolume(), 0.001f);
	}

	@Test
	public void queueMenu() throws Exception {
		queue(b, d, a, b); // a song may stand twice
		// The first row offers no up and the last no down.
		assertEquals("play now,skip/remove,down,info,", menu(R.id.nextPlaying, 0));
		assertEquals("play now,skip/remove,up,info,", menu(R.id.nextPlaying, 3));
		// Up on row 3 swaps it with row 2, so b, d, a, b becomes b, d, b, a.
		choose(2); // up
		assertEquals(Arrays.asList(b, d, b, a), Arrays.asList(queued(0), queued(1), queued(2), queued(3)));
		menu(R.id.nextPlaying, 0);
		// Down on row 0 swaps b and d, giving d, b, b, a.
		choose(2); // down
		assertEquals(Arrays.asList(d, b), Arrays.asList(queued(0), queued(1)));
		assertEquals("play now,skip/remove,up,down,info,", menu(R.id.nextPlaying, 1));
		// Removing row 1 drops one b, giving d, b, a, and the queue refills to 4.
		choose(1); // skip/remove
		assertEquals(Arrays.asList(d, b, a), Arrays.asList(queued(0), queued(1), queued(2)));
		assertEquals(4, list(R.id.nextPlaying).getAdapter().getCount());
		menu(R.id.nextPlaying, 2);
		// Play now on row 2 plays a and takes it out of the queue.
		choose(0); // play now
		assertEquals("a - s", text(R.id.nowPlaying));
		assertEquals(Arrays.asList(d, b), Arrays.asList(queued(0), queued(1)));
		menu(R.id.nextPlaying, 1);
		choose(4); // info
		// The title shows the row's zero-based index over the list's count.
		assertEquals("Playing next 1/4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void poolMenu() throws Exception {
		queue(b, d, a, e);
		assertEquals("play now,play next,enqueue next,info,", menu(R.id.poolPlaying, 2));
		// Play next puts c at the head and grows the queue to 5. Enqueue next then appends e at
		// index 5.
		choose(1); // play next
		assertEquals(c, queued(0));
		assertEquals(5, list(R.id.nextPlaying).getAdapter().getCount());
		menu(R.id.poolPlaying, 4);
		choose(2); // enqueue next
		assertEquals(e, queued(5));
		menu(R.id.poolPlaying, 3);
		// Play now from the pool plays d and leaves the queue's head, c, in place.
		choose(0); // play now
		assertEquals("d - h", text(R.id.nowPlaying));
		assertEquals(c, queued(0));
		menu(R.id.poolPlaying, 0);
		choose(3); // info
		assertEquals("Pool 0/5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void infoShowsTagsAndLastPlay() throws Exception {
		player.findViewById(R.id.nowPlaying).performClick(); // nothing played yet: no info
		queue(b, d, a, e);
		play();
		player.findViewById(R.id.nowPlaying).performClick();
		String year = new java.text.SimpleDateFormat("yyyy").format(b.lastModified());
		// The expected message is the path below the audio folder, "artist - title [album, year]",
		// the tag duration (1000 ms as 0:01min), the bitrate as kbit/s and the days since the song
		// was last played.
		assertEquals("M1/b-m.mp3:\nb - m [M1, " + year + "]\n0:01min, 128kbit/s\nlast played 0 d ago", message());
		// An empty album and a missing year drop the bracket. d was never played, so no
		// last-played line follows.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(d.getAbsolutePath(),
				android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "");
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(d.getAbsolutePath(),
				android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, null);
		player.showInfo("Now", d);
		assertEquals("H1/d-h.mp3:\nd - h\n0:01min, 128kbit/s", message());
		// a queued song deleted since: the device can't read it
		a.delete();
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addException(
				org.robolectric.shadows.util.DataSource.toDataSource(a.getAbsolutePath()), new IllegalArgumentException());
		assertTrue(PlayerStart.rows(list(R.id.nextPlaying)).contains("\na-s.mp3\n"));
		player.showInfo("", a);
		assertEquals("Can't read a-s.mp3", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weightedPickSkipsRecentSongsAndStatisticsSurvive() throws Exception {
		long now = System.currentTimeMillis();
		// Only M1 has a share. b was played 21 days ago (1814400000 ms) and e 23 days ago
		// (1987200000 ms). The picks below give e every time, so b is passed over.
		prefs().edit().putInt("percentH", 0).putInt("percentM", 100)
				.putString("lastPlayed", "b-m.mp3;" + (now - 1814400000L) + ";e-m.mp3;" + (now - 1987200000L)).commit();
		player.onSettings(null);
		// A RESULT_OK from Settings starts a rescan, and waitForScan waits for the new queue
		// adapter.
		shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_OK, null);
		PlayerStart.waitForScan(player, list(R.id.nextPlaying).getAdapter());
		for (int i = 0; i < 4; i++) {
			assertEquals(e, queued(i));
		}
		// a restart reads what was saved
		prefs().edit().putInt("percentM", 0).commit();
		play();
		player.onStop(null);
		setStatic(PlayerActivity.class, "mPlayer", null);
		player = PlayerStart.start(tmp.getRoot());
		player.showInfo("", e);
		assertTrue(message().endsWith("last played 0 d ago"));
		player.showInfo("", b);
		assertTrue(message().endsWith("last played 21 d ago"));
		// every song that the shares reach played lately: the pick still ends
		prefs().edit().putString("lastPlayed", "x;y.mp3;1;a-s.mp3;" + now).commit();
		player.readStatistics();
		player.showInfo("", a);
		assertTrue(message().endsWith("last played 0 d ago"));
		// The pick runs on its own thread, so a pick that never ends fails the assertion instead
		// of hanging the test.
		Thread pick = new Thread(player::getGoodRandomFile);
		pick.start();
		pick.join(9000);
		assertFalse(pick.isAlive());
	}

	@Test
	public void recreationKeepsTheQueueAndHandsOnTheSongs() throws Exception {
		SeekBar volume = player.findViewById(R.id.volume);
		volume.setProgress(volume.getMax() / 2);
		// A second activity is built over the first. Its bars keep the sizes and the volume from
		// the first creation, which live beyond the activity.
		ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
		player = screen.get();
		queue(b, d, a, e);
		play();
		TextView time = player.findViewById(R.id.time);
		int max = ((SeekBar) player.findViewById(R.id.progress)).getMax();
		player = screen.recreate().get();
		// the bars as sized at the first creation
		assertEquals(max, ((SeekBar) player.findViewById(R.id.progress)).getMax());
		SeekBar again = player.findViewById(R.id.volume);
		assertEquals(volume.getMax() + "/" + volume.getProgress(), again.getMax() + "/" + again.getProgress());
		assertEquals(Arrays.asList(d, a, e), Arrays.asList(queued(0), queued(1), queued(2)));
		// The old screen's time view no longer updates after recreation, while playback goes on
		// into d.
		String shown = time.getText().toString();
		idle(PlayerStart.DURATION);
		assertEquals(shown, time.getText().toString());
		assertEquals("d - h", text(R.id.nowPlaying));
	}

	@Test
	public void firstStartOpensSettingsAndItsResultRescans() throws Exception {
		setStatic(PlayerActivity.class, "mPlayer", null);
		// Cleared preferences make this a first start. Settings is polled for up to 500 times 10
		// ms before the assertion.
		prefs().edit().clear().commit();
		player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		Intent settings = null;
		for (int i = 0; i < 500 && settings == null; i++) {
			Thread.sleep(10);
			settings = shadowOf(player).getNextStartedActivity();
		}
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The audio folder becomes M1, with H at 100 and M at 0. The pool shows only b and e, and
		// every queued song still comes from M1.
		prefs().edit().putString("audioFolder", b.getParent()).putInt("percentH", 100).putInt("percentM", 0).commit();
		shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
		PlayerStart.waitForScan(player, null);
		assertEquals("   0. b - m\n   1. e - m\n", PlayerStart.rows(list(R.id.poolPlaying)));
		for (int i = 0; i < 4; i++) {
			assertEquals("M1", queued(i).getParentFile().getName());
		}
	}

	@Test
	public void fileManagerAsksPermissionThenAddsPickedSong() throws Exception {
		// With the permission denied, the file manager is not opened until the request's result
		// arrives.
		shadowOf(player.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		player.onFileManager(null);
		ShadowActivity.PermissionsRequest asked = shadowOf(player).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(player).clearNextStartedActivities();
		shadowOf(player.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		player.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
		Intent files = shadowOf(player).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), files.getComponent().getClassName());
		// The file manager opens at the audio folder, below the root "/", and the path it returns
		// joins the queue at its end.
		assertEquals("/", files.getStringExtra("root"));
		assertEquals(tmp.getRoot().getAbsolutePath(), files.getStringExtra("folder"));
		shadowOf(player).receiveResult(files, Activity.RESULT_OK, new Intent().putExtra("filePath", c.getAbsolutePath()));
		assertEquals(c, queued(4));
	}

	@Test
	public void backAsksWhilePlayingAndStopsOnOk() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		play();
		// While playing, back is consumed and asks first. OK stops and finishes, and with nothing
		// playing back finishes at once.
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(player.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Really?", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertFalse(mp().isPlaying());
		assertTrue(player.isFinishing());
		player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(player.isFinishing());
	}
}
