/*
 * Robolectric tests for SettingsActivity that drive it through a fresh instance built by open()
 * each time. They check how it reacts to all-files access and which folder it shows. They also
 * check how its three percentage bars rebalance, and how picking a folder goes from the permission
 * request to a saved path. Tests seed and read the folder and H and M shares through the default
 * SharedPreferences.
 */
package de.gardatro.uwe.ddp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Default preferences of the test application, used to seed audioFolder and to read back what
	 * the screen stores.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Opens the screen as the player does, on a device with shared storage, with all-files access or not. */
	private SettingsActivity open(boolean allFiles) {
		ShadowEnvironment.addExternalDir("storage");
		// Set before building, because setup() runs create, start and resume, so the access check
		// happens while the screen is opened.
		PlayerStart.allFilesAccess(allFiles);
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static String folder(Activity settings) {
		return ((TextView) settings.findViewById(R.id.folder)).getText().toString();
	}

	/** Puts an app on the device that takes this intent. */
	static void resolves(Intent intent) {
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "other.app";
		other.activityInfo.name = "Other";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, other);
	}

	/** The three bars, then the stored H and M. */
	private String shares(Activity settings) {
		int[] ids = {R.id.percentH, R.id.percentM, R.id.percentS};
		String shares = "";
		for (int id : ids) {
			shares += ((SeekBar) settings.findViewById(id)).getProgress() + ",";
		}
		// A missing stored value reads as -1, so an unstored share shows up in the string rather
		// than passing as 0.
		return shares + prefs.getInt("percentH", -1) + "," + prefs.getInt("percentM", -1);
	}

	@Test
	public void withoutAllFilesAccessOpensTheSystemScreenAndWiresNothing() {
		SettingsActivity settings = open(false);
		Intent asked = shadowOf(settings).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
		// The per-package screen is addressed through a package: URI holding this app's id.
		assertEquals("package:de.gardatro.uwe.ddp", asked.getDataString());
		assertEquals("", folder(settings));
		// where the system has no screen for one package, the general one
		shadowOf(app).checkActivities(true);
		resolves(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
		settings = open(false);
		assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
				shadowOf(settings).getNextStartedActivity().getAction());
	}

	@Test
	public void folderShowsSavedOrDefaultOrRemovableVolume() {
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), folder(open(true)));
		prefs.edit().putString("audioFolder", "/music").commit();
		assertEquals("/music", folder(open(true)));
		StorageManager storage = app.getSystemService(StorageManager.class);
		// The volume directory under the temporary root is never created, so this mounted
		// removable volume leaves the saved /music in place.
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("gone", new File(tmp.getRoot(), "gone"),
				"SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		assertEquals("/music", folder(open(true)));
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sd", tmp.getRoot(),
				"SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
		// A removable volume whose directory exists is shown even though /music is still saved.
		assertEquals(tmp.getRoot().getAbsolutePath(), folder(open(true)));
	}

	@Test
	public void movingABarResplitsTheOtherTwoAndStoresHAndM() {
		SettingsActivity settings = open(true);
		((SeekBar) settings.findViewById(R.id.percentH)).setProgress(25);
		assertEquals("25,67,7,25,67", shares(settings));
		((SeekBar) settings.findViewById(R.id.percentS)).setProgress(50);
		// The 50 left over are split in the old 25:67 ratio with truncation, 50*25/92 = 13 and
		// 50*67/92 = 36, so the bars can total 99.
		assertEquals("13,36,50,13,36", shares(settings));
		((SeekBar) settings.findViewById(R.id.percentH)).setProgress(100);
		assertEquals("100,0,0,100,0", shares(settings));
		((SeekBar) settings.findViewById(R.id.percentH)).setProgress(40);
		// M and S were both 0, so the remaining 60 is split evenly, 30 each.
		assertEquals("40,30,30,40,30", shares(settings));
		((SeekBar) settings.findViewById(R.id.percentM)).setProgress(70);
		// The remaining 30 follows the old H:S ratio of 40:30, giving 30*40/70 = 17 and 30*30/70 =
		// 12.
		assertEquals("17,70,12,17,70", shares(settings));
	}

	@Test
	public void pickFolderAsksPermissionThenSavesTheChosenFolder() {
		SettingsActivity settings = open(true);
		settings.onPickFolder(null);
		ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		// Cleared so that the next started activity read below is the one launched by the
		// permission result.
		shadowOf(settings).clearNextStartedActivities();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PackageManager.PERMISSION_GRANTED.
		settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
		Intent pick = shadowOf(settings).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(folder(settings), pick.getStringExtra("folder"));
		assertTrue(pick.getBooleanExtra("pickFolder", false));
		// The cancelled result must leave the folder alone, which the next check relies on.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// An empty folder falls back to the default storage directory and stores nothing but an
		// empty or absent entry.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folder", ""));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), folder(settings));
		assertEquals("", prefs.getString("audioFolder", ""));
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folder", "/music"));
		assertEquals("/music", folder(settings));
		assertEquals("/music", prefs.getString("audioFolder", ""));
	}
}
