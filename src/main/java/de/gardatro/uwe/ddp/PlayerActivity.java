/*
 * Runs a random music player: a background scan gathers the .mp3 files under the chosen folder,
 * sorts them by name and files them into H, M and S shares by folder name, and a queue of upcoming
 * songs is filled by weighted random draws that avoid songs played in the last 22 days. onNext
 * moves the queue head into the shared MediaPlayer, preparing it leads to startNow, and a 250 ms
 * updater drives the progress bar, the time label and the switch to the next song near the end.
 * Player, lists, queue and play times are static so they outlive re-creation of the activity.
 * reInit has to finish its scan before the queue and adapters are used.
 */
package de.gardatro.uwe.ddp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlayerActivity extends Activity {
	private static final String TAG = PlayerActivity.class.getCanonicalName();
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult use to tell the file
	 * manager and settings results apart.
	 */
	private final static int MY_FILE_MANAGER = 3482;
	private final static int MY_SETTINGS = MY_FILE_MANAGER + 1;
	private static ArrayList<File> mMusic; // all music
	private static ArrayList<File> mMusicM;
	private static ArrayList<File> mMusicS;
	/**
	 * A file lands in each share whose folder pattern its path matches, so one file can sit in
	 * more than one share or in none.
	 */
	private static ArrayList<File> mMusicH;
	private static ArrayList<File> mMusicRest;
	/**
	 * The queue of upcoming songs. Index 0 is played by the next onNext call, and the list view
	 * rows follow its order.
	 */
	private static ArrayList<File> mNext; // P-next
	private static File mNow; // current song in P-one
	private static MediaPlayer mPlayer;
	/**
	 * The pad is how many bar units fill about 24 pixels at each end of the bar. Every bar value
	 * below the pad means position 0, and the music position is always shifted by the pad.
	 */
	private static int mProgPad; // dead pixel correction of the progress bar
	private static int mVolPad; // dead pixel correction of the volume bar
	private static boolean mRemainTime = true; // remaining vs elapsed song time
	private static int mVolume = 10000; // 0 ... 10000
	/**
	 * Serves as both the PendingIntent request code and the notification id, so showNotification
	 * replaces its earlier notification and onStop can cancel it.
	 */
	private static final int normalNoticeId = 3484;

	// last played stats
	private static HashMap<String, Long> mLastPlayed;
	// minimum time before a file may be picked again (22 days)
	private static final long mLastPlayedPeriod = 1900800000L;
	/**
	 * Created during construction on the UI thread, so runnables posted here from the scan thread
	 * run on the UI thread.
	 */
	private final Handler myHandler = new Handler();

	/**
	 * Returns null only when all three shares are empty, and callers use that to stop topping up
	 * the queue. With the defaults H 5 and M 85, S gets 10: a draw of 0..84 picks M, 85..94 picks
	 * S and 95..99 picks H, each when that share is not empty.
	 */
	public File getGoodRandomFile() {
		int all = mMusicM.size() + mMusicS.size() + mMusicH.size();
		if (all == 0) {
			return null;
		}
		SharedPreferences relation = PreferenceManager
				.getDefaultSharedPreferences(this);
		int percentH = relation.getInt("percentH", 5);
		int percentM = relation.getInt("percentM", 85);
		int percentS = 100 - percentH - percentM;

		File res;
		for (int draws = 1; ; draws++) {
			// floorMod keeps the index in 0..99 even though the generator also returns negative
			// numbers.
			int typ = (int) Math.floorMod(splitmix64(), 100L);
			if (typ < percentM && ! mMusicM.isEmpty()) {
				res = mMusicM.get((int) Math.floorMod(splitmix64(), (long) mMusicM.size()));
			} else if (typ < (percentM + percentS) && ! mMusicS.isEmpty()) {
				res = mMusicS.get((int) Math.floorMod(splitmix64(), (long) mMusicS.size()));
			} else if (! mMusicH.isEmpty()) {
				res = mMusicH.get((int) Math.floorMod(splitmix64(), (long) mMusicH.size()));
			} else if (! mMusicM.isEmpty()) {
				// wanted category is empty: fall back to M, then S
				res = mMusicM.get((int) Math.floorMod(splitmix64(), (long) mMusicM.size()));
			} else {
				res = mMusicS.get((int) Math.floorMod(splitmix64(), (long) mMusicS.size()));
			}
			// The draw repeats until it hits a file whose last play is unknown or at least
			// mLastPlayedPeriod ago. After 1000 draws per file, all that the shares reach were
			// played lately, and the last draw is taken.
			Long lastPlayed = mLastPlayed.get(res.getName());
			long now = System.currentTimeMillis();
			if (lastPlayed == null
					|| now - lastPlayed.longValue() >= mLastPlayedPeriod
					|| draws >= 1000 * all) {
				break;
			}
		}
		return res;
	}

	/**
	 * Replaces the in-memory map with the stored one. reInit calls it after each scan, before the
	 * queue is filled.
	 */
	public void readStatistics() {
		mLastPlayed = new HashMap<String, Long>();
		SharedPreferences store = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The stored format alternates name;millis;name;millis, as written by writeStatistics. A
		// piece that is no number belongs to the name before it. An empty store splits into one
		// empty string and yields no entries.
		String str = store.getString("lastPlayed", "");
		String[] mapping = str.split(";");

		String tmp = "";
		for (String v : mapping) {
			if (tmp.isEmpty()) {
				tmp = v;
			} else {
				// When a name ends with digits after a ';', that piece parses as a number and the
				// name gets cut there.
				try {
					long nr = Long.parseLong(v);
					mLastPlayed.put(tmp, nr);
					tmp = "";
				} catch (NumberFormatException e) {
					tmp += ";" + v; // the name holds a ';'
				}
			}
		}
	}

	/**
	 * Rebuilds the whole string on each call. onNext calls it after each song change, so the store
	 * stays at most one song behind.
	 */
	public void writeStatistics() {
		String str = "";
		for (Map.Entry<String, Long> entry : mLastPlayed.entrySet()) {
			if (! str.isEmpty()) {
				str += ";";
			}
			str += entry.getKey() + ";" + entry.getValue();
		}
		SharedPreferences store = PreferenceManager
				.getDefaultSharedPreferences(this);
		store.edit().putString("lastPlayed", str).apply();
	}

	/**
	 * Only tickerText is shown, as the title. Tapping the notification opens PlayerActivity
	 * through an immutable PendingIntent that replaces any earlier one of the same id.
	 */
	public void showNotification(String text, String tickerText) {
		Log.d(PlayerActivity.TAG, String.format("showNotification: text=\"%s\", tickerText=\"%s\"", text, tickerText));
		final Intent intent = new Intent(this, PlayerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				PlayerActivity.normalNoticeId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);

		// create notification
		@SuppressWarnings("deprecation")
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(contentIntent)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(tickerText);

		Bitmap largeBm = null;
		// A decode failure only drops the large icon. The notification is still posted.
		try {
			largeBm = BitmapFactory.decodeResource(this.getResources(),
					R.mipmap.ic_launcher);
		} catch (Throwable t) {
		}
		if (largeBm != null) {
			builder.setLargeIcon(largeBm);
		}

		Notification notification = builder.build();

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A failed notify is logged and doesn't interrupt playback.
		try {
			notificationManager.notify(PlayerActivity.normalNoticeId,
					notification);
		} catch (Exception e) {
			Log.d(PlayerActivity.TAG, "showNotification(): " + e);
		}
	}

	// SplitMix64 pseudo-random generator
	long state = System.currentTimeMillis();

	/**
	 * Each call adds a fixed constant to the state and mixes the sum with shifts, xors and
	 * multiplies. The state is not shared between activity instances.
	 */
	long splitmix64() {
		long z = (state = state + 0x9e3779b97f4a7c15L);
		z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >> 27)) * 0x94d049bb133111ebL;
		return z ^ (z >> 31);
	}

	/**
	 * Walks the folder tree depth-first and gathers files whose names end in lowercase ".mp3".
	 * Unreadable folders give a null listing and add nothing.
	 */
	ArrayList<File> getMusic(String path) {
		ArrayList<File> ret = new ArrayList<File>();
		File file = new File(path);
		File[] list = file.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory()) {
					ret.addAll(getMusic(f.getAbsolutePath()));
				} else if (f.getName().endsWith(".mp3")) {
					ret.add(f);
				}
			}
		}
		return ret;
	}

	/**
	 * Posted by the scan thread once the shares and statistics are ready. It binds the pool list
	 * and builds a new queue of up to four draws.
	 */
	final private Runnable initGui = new Runnable() {
		@Override
		public void run() {
			ListView poolPlaying = findViewById(R.id.poolPlaying);
			poolPlaying.setAdapter(new MusicPoolAdapter());
			mNext = new ArrayList<File>();
			File next;
			while (mNext.size() < 4 && (next = getGoodRandomFile()) != null) {
				mNext.add(next);
			}
			ListView nextPlaying = findViewById(R.id.nextPlaying);
			nextPlaying.setAdapter(new MusicNextAdapter());
		}
	};

	/**
	 * Bar sizing waits for layout on the UI thread, while the folder scan runs on a separate
	 * thread so the UI isn't blocked. Called on first creation and again after the settings screen
	 * returns.
	 */
	public void reInit() {
		Toast.makeText(this, "Initializing...", Toast.LENGTH_LONG).show();

		// re-size volume and progress bars
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// volume bar:
				SeekBar bar = findViewById(R.id.volume);
				// getWidth is 0 until layout has run, which is why this runs 200 ms after posting.
				// The getMax() == 10000 test means each bar is resized only once. For a 258 px
				// bar: barPixels 240 gives mVolPad = 240000 / 240 = 1000, max 12000, and full
				// volume sits at progress 11000.
				int barPixels = bar.getWidth();
				if (bar.getMax() == 10000) {
					barPixels -= 18; // bar insets
					mVolPad = (24 * 10000) / barPixels;
					bar.setMax(10000 + (mVolPad << 1));
					bar.setProgress(10000 + mVolPad);
				}
				// progress bar:
				bar = findViewById(R.id.progress);
				if (bar.getMax() == 10000) {
					barPixels = bar.getWidth() - 18;
					mProgPad = (24 * 10000) / barPixels;
					bar.setMax(10000 + (mProgPad << 1));
					bar.setProgress(mProgPad);
				}
			}
		}, 200L);

		(new Thread() {
			public void run() {
				String audioFolder = PreferenceManager
						.getDefaultSharedPreferences(PlayerActivity.this)
						.getString("audioFolder", "");
				// With no folder set, the settings screen opens. Its result comes back through
				// onActivityResult, which calls reInit again.
				if (audioFolder.isEmpty()) {
					onSettings(null);
				} else {
					mMusic = getMusic(audioFolder);
					if (! mMusic.isEmpty()) {
						// Name order fixes the row numbers that the pool list and the context menu
						// positions use.
						mMusic.sort(new Comparator<File>() {
							public int compare(File a, File b) {
								return a.getName().compareTo(b.getName());
							}
						});
					}
					mMusicH = new ArrayList<File>();
					mMusicM = new ArrayList<File>();
					mMusicS = new ArrayList<File>();
					mMusicRest = new ArrayList<File>();
					for (File f : mMusic) {
						// Matches a folder named H plus exactly one more character, so
						// "/music/H1/song.mp3" counts as H.
						if (f.getAbsolutePath().matches(".*/H./.*")) {
							mMusicH.add(f);
						}
						if (f.getAbsolutePath().matches(".*/M./.*")) {
							mMusicM.add(f);
						}
						if (f.getAbsolutePath().matches(".*/S./.*")) {
							mMusicS.add(f);
						} else {
							mMusicRest.add(f);
						}
					}
					readStatistics();
					myHandler.post(initGui);
				}
			}
		}).start();
	}

	/**
	 * Every creation binds the click listeners and the two seek bar listeners to this activity's
	 * views and re-registers the prepared listener, so the static player reports to the newest
	 * activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);

		ListView poolPlaying = findViewById(R.id.poolPlaying);
		ListView nextPlaying = findViewById(R.id.nextPlaying);
		registerForContextMenu(poolPlaying);
		// A tap opens the same context menu a long press would.
		poolPlaying.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.showContextMenuForChild(view);
			}
		});
		registerForContextMenu(nextPlaying);
		nextPlaying.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.showContextMenuForChild(view);
			}
		});
		// The static player outlives the activity. It is built and the folder scanned only on the
		// first creation; later creations only rebind the lists and the title, size the bars as
		// the first one did, and take over the player and its updater.
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			reInit();
		} else {
			if (mNow != null) {
				TextView tv = findViewById(R.id.nowPlaying);
				tv.setText(mNow.getName().replace(".mp3", "").replace("-", " - ").replace("_", " "));
				((SeekBar) findViewById(R.id.progress)).setMax(mPlayer.getDuration() + (mProgPad << 1));
			}
			((SeekBar) findViewById(R.id.volume)).setMax(10000 + (mVolPad << 1));
			poolPlaying.setAdapter(new MusicPoolAdapter());
			nextPlaying.setAdapter(new MusicNextAdapter());
			if (mPlayer.isPlaying()) {
				mUpdateProgress = true;
				myHandler.post(mUpdateRunnable);
			}
		}
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Fires after onNext prepares a new file, which starts playback and the updater.
				startNow();
			}
		});

		// volume adjustment seek bar:
		SeekBar volumeBar = findViewById(R.id.volume);
		// Puts the thumb where the stored volume is, shifted by the pad. On first creation the pad
		// is still 0 until reInit's delayed sizing runs.
		volumeBar.setProgress(mVolPad + mVolume);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int one = 10000; // 10000 / 100%: (android)
				// Progress below the pad or above pad + 10000 lies in the dead end zones and snaps
				// back to the nearest valid value.
				int prog = progress - mVolPad;
				if (prog < 0) { // min 0% vol
					seekBar.setProgress(mVolPad);
					prog = 0;
				}
				if (prog > one) { // max 100% vol
					seekBar.setProgress(mVolPad + one);
					prog = one;
				}
				// 0.0 (min) to 1.0 (max) vol
				mVolume = prog; // kept across activity re-creation
				if (mPlayer != null) {
					// Scales 0..10000 to the player's 0.0..1.0 range, so 5000 gives half volume on
					// both channels.
					mPlayer.setVolume(mVolume * 0.0001f, mVolume * 0.0001f);
				}
			}
		});

		// now playing timer seek bar:
		SeekBar progress = findViewById(R.id.progress);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				if (mPlayer != null) {
					// Seeks once more to where the thumb was let go, which by then has been
					// clamped to the song.
					mPlayer.seekTo(arg0.getProgress() - mProgPad);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Changes set by the updater come with fromUser false and are ignored here, so
				// only drags seek.
				if (mPlayer != null && fromUser) {
					int prog = progress - mProgPad;
					if (prog < 0) {
						seekBar.setProgress(mProgPad);
						prog = 0;
					}
					if (prog > mPlayer.getDuration()) {
						prog = mPlayer.getDuration();
						seekBar.setProgress(mProgPad + prog);
					}
					mPlayer.seekTo(prog);
					// A pending end-of-song switch would be wrong after a seek. The updater posts
					// it again if the new position is near the end.
					myHandler.removeCallbacks(scheduleNext);
				}
			}
		});
	}

	// multi purpose ddp timer and progress updater; only the newest activity runs it
	private static int mCreations = 0;
	/**
	 * Each new activity takes the next number, and only the one holding the highest number keeps
	 * updating. That stops updaters of older activities that still share the static player.
	 */
	private final int mCreation = ++mCreations;
	private boolean mUpdateProgress = false;
	/**
	 * Reads position and duration from the shared player every 250 ms while mUpdateProgress is
	 * set. Each run first removes its own pending copy so at most one stays queued.
	 */
	private final Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			myHandler.removeCallbacks(mUpdateRunnable);
			if (mCreation != mCreations) { // a newer activity has taken over
				mUpdateProgress = false;
				myHandler.removeCallbacks(scheduleNext);
			}
			if (mUpdateProgress) {
				SeekBar progress = findViewById(R.id.progress);
				int position = mPlayer.getCurrentPosition();
				progress.setProgress(mProgPad + position);
				TextView tv = findViewById(R.id.time);
				if (mRemainTime) {
					// 125500 ms remaining shows as "-2:05": 125500 / 60000 is 2 and 125 % 60 is 5.
					int remaining = mPlayer.getDuration() - position;
					tv.setText(String.format(Locale.US,"-%d:%02d",
							(remaining / 60000), ((remaining / 1000) % 60)));
				} else {
					tv.setText(String.format(Locale.US, "%d:%02d",
							(position / 60000), ((position / 1000) % 60)));
				}
				// single shot @[5sec to end] next song to play
				progress.setProgress(mProgPad + mPlayer.getCurrentPosition());
				int msUntilEnd = mPlayer.getDuration() - mPlayer.getCurrentPosition();
				// Each 250 ms tick inside the last 5 s of play re-posts scheduleNext with the fresh
				// remaining time, and the earlier post is removed so only one is pending. The
				// equality check skips re-posting when the position has not moved since the last
				// tick.
				if (msUntilEnd < 5000 && msUntilEnd != mLastMsUntilEnd && mPlayer.isPlaying()) {
					Log.e(PlayerActivity.TAG, msUntilEnd + "ms until end -> schedule onNext()");
					myHandler.removeCallbacks(scheduleNext);
					myHandler.postDelayed(scheduleNext, msUntilEnd);
					mLastMsUntilEnd = msUntilEnd;
				}
			}
			if (mUpdateProgress) {
				myHandler.postDelayed(mUpdateRunnable, 250);
			}
		}
	};
	private final Runnable scheduleNext = new Runnable() {
		@Override
		public void run() {
			onNext(null); // start the next song when the current one ends
		}
	};
	/**
	 * Reset to 0 by onNext so the first tick of a new song isn't taken as unchanged.
	 */
	int mLastMsUntilEnd = 0;

	/**
	 * Called from the prepared callback. The new duration sets the bar scale, and the pad is
	 * recomputed for it: a 240000 ms song on a 258 px bar gives 24 * 240000 / 240 = 24000 and a
	 * max of 288000. The long multiply keeps long songs from overflowing int.
	 */
	public void startNow() {
		runOnUiThread(new Runnable() {
			public void run() {
				TextView tv = findViewById(R.id.nowPlaying);
				tv.setText(mNow.getName().replace(".mp3", "").replace("-", " - ").replace("_", " "));
			}
		});
		SeekBar progress = findViewById(R.id.progress);
		int barPixels = progress.getWidth();
		mProgPad = (int) ((24L * mPlayer.getDuration()) / (barPixels - 18));
		progress.setMax(mPlayer.getDuration() + (mProgPad << 1));
		mUpdateProgress = true;
		myHandler.post(mUpdateRunnable);
		mPlayer.start();
	}

	public void onTimeClick(View v) {
		mRemainTime = ! mRemainTime;
	}

	/**
	 * Resumes a paused or stopped song when one is loaded. With nothing loaded, it takes the queue
	 * head, and while a song is playing it does nothing.
	 */
	public void onPlay(View v) {
		if (!mPlayer.isPlaying() && mNow != null) { // mid song play
			mPlayer.start();
			mUpdateProgress = true; // Stop ended the updater
			myHandler.post(mUpdateRunnable);
			showNotification("now playing", mNow.getName().replace(".mp3", ""));
		} else {
			if (mNext != null && ! mNext.isEmpty()) { // go to next song
				try {
					if (mNow == null) {
						onNext(null);
					}
				} catch (Exception e) {
					Log.e(PlayerActivity.TAG, "startPlaying() failed");
					// Calls the button handler below, not the lifecycle method, which has no
					// parameter.
					onStop(null);
				}
			}
		}
	}

	/**
	 * The updater keeps running while paused. Removing the pending switch stops the song from
	 * changing while playback is halted.
	 */
	public void onPause(View v) {
		mPlayer.pause();
		myHandler.removeCallbacks(scheduleNext);
	}

	public void onRewind(View v) {
		mPlayer.seekTo(0);
		myHandler.removeCallbacks(scheduleNext); // the updater posts it again near the end
	}

	/**
	 * Play time is recorded when the song is loaded, before preparing, so even a file that fails
	 * to play counts as played and is saved.
	 */
	public void onNext(View v) {
		if (mNext != null && ! mNext.isEmpty()) {
			// reset returns the player to its idle state, which setDataSource needs before it
			// takes a new file.
			mPlayer.reset();
			mLastMsUntilEnd = 0;
			// update GUI
			ListView nextPlaying = findViewById(R.id.nextPlaying);
			mNow = mNext.get(0);
			long now = System.currentTimeMillis();
			mLastPlayed.put(mNow.getName(), Long.valueOf(now));
			mNext.remove(0);
			// The queue is topped up to four entries. It stays shorter when no H, M or S file
			// exists.
			File next;
			while (mNext.size() < 4 && (next = getGoodRandomFile()) != null) {
				mNext.add(next);
			}
			((MusicNextAdapter) nextPlaying.getAdapter()).notifyDataSetChanged();
			// now start the audio, once prepared onPrepared(...) -> startNow()
			try {
				// The descriptor is only needed until setDataSource returns, so the stream can
				// close right after.
				try (FileInputStream fs = new FileInputStream(mNow)) {
					mPlayer.setDataSource(fs.getFD());
				}
				// On failure only a toast shows. mNow already points to the failed file and the
				// queue has moved on.
				mPlayer.prepare();
				showNotification("now playing", mNow.getName().replace(".mp3", ""));
			} catch (Exception e) {
				Toast.makeText(this, "Can't play " + mNow.getName(), Toast.LENGTH_LONG).show();
			}
			writeStatistics();
		}
	}

	/**
	 * A button handler that overloads the lifecycle method by its View parameter. It rewinds
	 * instead of stopping the player, so onPlay can start the song again, and it ends the updater
	 * and removes the notification.
	 */
	public void onStop(View v) {
		mPlayer.pause();
		mPlayer.seekTo(0);

		mUpdateProgress = false;
		myHandler.removeCallbacks(scheduleNext);
		SeekBar progress = findViewById(R.id.progress);
		progress.setProgress(mProgPad);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(PlayerActivity.normalNoticeId);
	}

	/**
	 * Without storage permission it asks for it and returns. onRequestPermissionsResult calls this
	 * again once it is granted.
	 */
	public void onFileManager(View v) {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PlayerActivity.MY_FILE_MANAGER);
			return;
		}
		Intent it = new Intent(this, FileManagerActivity.class);
		it.putExtra("root", "/");
		String audioFolder = PreferenceManager.getDefaultSharedPreferences(
				this).getString("audioFolder",
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
		it.putExtra("folder", audioFolder);
		startActivityForResult(it, PlayerActivity.MY_FILE_MANAGER);
	}

	public void onSettings(View v) {
		Intent it = new Intent(this, SettingsActivity.class);
		startActivityForResult(it, PlayerActivity.MY_SETTINGS);
	}

	// --------------------------------------------------------------------------

	public class MusicPoolAdapter extends BaseAdapter {
		public int getCount() {
			// Relies on reInit having scanned. Row positions equal indexes in the sorted mMusic,
			// which the context menu actions use.
			return PlayerActivity.mMusic.size();
		}

		public Object getItem(int position) {
			return PlayerActivity.mMusic.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			File data = (File) getItem(position);
			TextView tv;
			if (convertView == null) {
				@SuppressLint("InflateParams") View iv = View.inflate(
						PlayerActivity.this,
						android.R.layout.simple_list_item_1, null);
				iv.setMinimumHeight(36);
				iv.setPadding(1, 1, 1, 1);
				tv = iv.findViewById(android.R.id.text1);
				tv.setTextColor(0xFF00C500);
				tv.setLines(1);
				tv.setTextSize(11);
				tv.setEllipsize(TextUtils.TruncateAt.MIDDLE); // cut long names in middle
				convertView = iv;
			} else {
				tv = convertView.findViewById(android.R.id.text1);
			}
			String name = data.getName()
					.replace(".mp3", "").replace("_", " ")
					.replace("-", " - ");
			// Rows are numbered from 0: "Foo-Bar_baz.mp3" at index 3 shows as "   3. Foo - Bar
			// baz".
			tv.setText(String.format(Locale.US, "%4d. %s", position, name));
			return convertView;
		}
	}

	// --------------------------------------------------------------------------

	public class MusicNextAdapter extends BaseAdapter {
		public int getCount() {
			return mNext.size();
		}

		public Object getItem(int position) {
			return mNext.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			File data = (File) getItem(position);
			TextView tv;
			if (convertView == null) {
				@SuppressLint("InflateParams") View iv = View.inflate(
						PlayerActivity.this,
						android.R.layout.simple_list_item_1, null);
				iv.setMinimumHeight(36);
				iv.setPadding(1, 1, 1, 1);
				tv = iv.findViewById(android.R.id.text1);
				tv.setTextColor(0xFF00C500);
				tv.setLines(1);
				tv.setTextSize(11);
				tv.setEllipsize(TextUtils.TruncateAt.MIDDLE); // cut long names in middle
				convertView = iv;
			} else {
				tv = convertView.findViewById(android.R.id.text1);
			}
			// A new retriever per row is built and released in the same call, so no native
			// resources are kept between rows.
			MediaMetadataRetriever meta = new MediaMetadataRetriever();

			File path = mNext.get(position);
			// Null queue entries show no text; one that can't be read shows its file name.
			if (path != null) {
				try {
					meta.setDataSource(path.getAbsolutePath());
					String author = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String title = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
					String bitrate = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
					// Estimates length from file size and bit rate: 4800000 bytes at 192000 bit/s
					// gives 4800000 * 8000 / 192000 = 200000 ms, shown as "~3:20".
					long dur = (data.length() * 8000 / Long.parseLong(bitrate));// in ms
					tv.setText(author + " - " + title + String.format(Locale.US,
							"  (~%d:%02d)", dur / 60000, (dur / 1000) % 60));
				} catch (RuntimeException e) {
					tv.setText(path.getName());
				}
			}
			try {
				meta.release();
			} catch (IOException e) {
			}
			return convertView;
		}
	}

	// --------------------------------------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListView lv = (ListView) v;
		String headline = ((File) lv.getItemAtPosition(info.position))
				.getName();
		menu.setHeaderTitle(headline);
		// The adapter class tells the two lists apart. Item ids 0..4 belong to the queue and 5..8
		// to the pool, so one handler serves both.
		if (lv.getAdapter().getClass().equals(MusicNextAdapter.class)) {
			menu.add(0, 0, 0, "play now");
			menu.add(0, 1, 0, "skip/remove");
			// The item id equals the row position because both adapters return the position from
			// getItemId.
			int pos = (int) info.id;
			if (pos > 0)
				menu.add(0, 2, 0, "up");
			if (pos + 1 < mNext.size())
				menu.add(0, 3, 0, "down");
			menu.add(0, 4, 0, "info");
		} else {
			menu.add(0, 5, 0, "play now");
			menu.add(0, 6, 0, "play next");
			menu.add(0, 7, 0, "enqueue next");
			menu.add(0, 8, 0, "info");
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// For queue items pos indexes mNext; for pool items it indexes mMusic.
		int pos = (int) info.id;
		switch (item.getItemId()) {
			case 0: // play now
				File now = mNext.get(pos);
				mNext.remove(pos); // by row: a song may stand twice
				// Moving the chosen entry to the head lets onNext play it and top the queue up
				// again.
				mNext.add(0, now);
				onNext(null);
				break;
			case 1: // skip/remove
				mNext.remove(pos);
				// update "Next" GUI
				File next;
				// Only a removal refills the queue to four. The add actions below can make it
				// longer, and the top-up then adds nothing.
				while (mNext.size() < 4 && (next = getGoodRandomFile()) != null) {
					mNext.add(next);
				}
				ListView nextPlaying1 = findViewById(R.id.nextPlaying);
				((MusicNextAdapter) nextPlaying1.getAdapter()).notifyDataSetChanged();
				break;
			case 2: // up
				if (pos > 0) {
					File up = mNext.get(pos);
					mNext.remove(pos);
					mNext.add(pos - 1, up);
					// update "Next" GUI
					ListView nextPlaying = findViewById(R.id.nextPlaying);
					((MusicNextAdapter) nextPlaying.getAdapter()).notifyDataSetChanged();
				}
				break;
			case 3: // down
				if (pos + 1 < mNext.size()) {
					File down = mNext.get(pos);
					mNext.remove(pos);
					mNext.add(pos + 1, down);
					// update "Next" GUI
					ListView nextPlaying2 = findViewById(R.id.nextPlaying);
					((MusicNextAdapter) nextPlaying2.getAdapter()).notifyDataSetChanged();
				}
				break;
			case 4: { // info
				File data4now = mNext.get(pos);
				showInfo("Playing next " + pos + "/" + mNext.size(), data4now);
				break;
			}
			case 5: { // play now
				File fromList = mMusic.get(pos);
				// Pushed ahead of the queue, so onNext plays it at once and the earlier head stays
				// next.
				mNext.add(0, fromList);
				onNext(null);
				break;
			}
			case 6: { // play next
				File fromList = mMusic.get(pos);
				// Inserted at the head without playing, so the current song goes on and this one
				// follows.
				mNext.add(0, fromList);
				// update "Next" GUI
				ListView nextPlaying = findViewById(R.id.nextPlaying);
				((MusicNextAdapter) nextPlaying.getAdapter()).notifyDataSetChanged();
				break;
			}
			case 7: { // enqueue next
				File fromList = mMusic.get(pos);
				mNext.add(fromList);
				// update "Next" GUI
				ListView nextPlaying = findViewById(R.id.nextPlaying);
				((MusicNextAdapter) nextPlaying.getAdapter()).notifyDataSetChanged();
				break;
			}
			case 8: { // info
				File data4pool = mMusic.get(pos);
				showInfo("Pool " + pos + "/" + mMusic.size(), data4pool);
				break;
			}
			default:
				return false;
		}
		return true;
	}

	// --------------------------------------------------------------------------

	public void onClickPlaying(View v) {
		if (mNow != null) { // nothing played yet
			showInfo("Now playing", mNow);
		}
	}

	/**
	 * Shows path, tags, length, bit rate and days since the last play in a dialog. A file the
	 * retriever can't open only gives a toast.
	 */
	public void showInfo(String title, File path) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		MediaMetadataRetriever meta = new MediaMetadataRetriever();
		try {
			meta.setDataSource(path.getAbsolutePath());
		} catch (RuntimeException e) { // gone or unreadable
			Toast.makeText(this, "Can't read " + path.getName(), Toast.LENGTH_LONG).show();
			try {
				meta.release();
			} catch (IOException x) {
			}
			return;
		}
		// Drops the first two path parts: "/a/b/c/d.mp3" becomes "c/d.mp3".
		String subPath = path.getAbsolutePath().substring(1 + path.getAbsolutePath().indexOf('/', 1));
		subPath = subPath.substring(1 + subPath.indexOf('/'));
		long millis = Integer
				.parseInt(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		String album = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String artist = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String bitrate = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		String songTitle = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String year = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		try {
			meta.release();
		} catch (IOException e) {
		}
		// The bracket lists only the tags that exist: album "X" and year "1999" give " [X, 1999]",
		// only a year gives " [1999]", and neither gives nothing.
		String msg = subPath
				+ ":\n"
				+ artist
				+ " - "
				+ songTitle
				+ ((album == null || album.isEmpty())
				&& (year == null || year.isEmpty()) ? "" : " [")
				+ ((album == null || album.isEmpty()) ? "" : album)
				+ ((album == null || album.isEmpty()) || (year == null || year
				.isEmpty()) ? "" : ", ")
				+ ((year == null || year.isEmpty()) ? "" : year)
				+ ((album == null || album.isEmpty())
				&& (year == null || year.isEmpty()) ? "" : "]")
				+ "\n"
				+ String.format(Locale.US, "%d:%02dmin", millis / 60000,
				(millis / 1000) % 60)
				+ ", "
				+ bitrate.substring(0, bitrate.length() - 3) + "kbit/s";

		Long lastPlayed = mLastPlayed.get(path.getName());
		if (lastPlayed != null) {
			long now = System.currentTimeMillis();
			// Whole days by integer division: 1.9 days shows as 1 d.
			msg += "\nlast played " + (now - lastPlayed.longValue()) / 86400 / 1000 + " d ago";
		}
		dialog.setMessage(msg);
		dialog.setPositiveButton(getString(android.R.string.ok), null);
		AlertDialog alert = dialog.create();
		alert.show();

	}

	// --------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// An empty result array comes from a cancelled request, so it is treated like a denial.
		if (grantResults.length == 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		switch (requestCode) {
			case PlayerActivity.MY_FILE_MANAGER:
				onFileManager(null);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PlayerActivity.MY_SETTINGS:
				// A settings change may mean a new folder or new shares, so the scan and queue are
				// rebuilt.
				reInit();
				break;
			case PlayerActivity.MY_FILE_MANAGER:
				if (data != null) {
					String filePath = data.getStringExtra("filePath");
					if (filePath != null && filePath.length() > 0) {
						File fromPc = new File(filePath);
						// A file picked in the file manager goes to the end of the queue, with no
						// share or play-time checks.
						mNext.add(fromPc);
						// update "Next" GUI
						ListView nextPlaying = findViewById(R.id.nextPlaying);
						((MusicNextAdapter) nextPlaying.getAdapter()).notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() == 0 reacts only to the first press, not to the auto-repeat of a held
		// key. While music plays, Back asks first and, on OK, stops and closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mPlayer != null && mPlayer.isPlaying()) {
			AlertDialog.Builder ask = new AlertDialog.Builder(this)
					.setTitle("Really?")
					.setMessage("Stop playing and exit?")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onStop(null);
							finish();
						}
					});
			AlertDialog alert = ask.create();
			alert.show();
			return true; // event handled
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				finish();
				return true; // event handled
			}
			return super.onKeyDown(keyCode, event); // not handled
		}
	}
}
