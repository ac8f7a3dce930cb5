/*
 * Robolectric tests drive FileManagerActivity through browsing, sorting, search, selection, copy
 * and cut with paste, rename, delete, new folder, opening files and pick mode, all on a temporary
 * tree. setUp first resets the activity's static state, which outlives an activity, and then
 * builds the tree. Each test opens the screen with open(). It then waits with rows() until the
 * worker-built list shows the expected names in order. The helpers tap rows, press back or fill in
 * the latest dialog. Row order is read from the adapter's File items, so each asserted order
 * reflects the activity's current sort.
 */
package de.gardatro.uwe.ddp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FileManagerActivity fm;
	private File mp3; // holds A/ (a1.mp3, sub/x.mp3), b.mp3, c.txt (1536 bytes) and .hidden

	@Before
	public void setUp() throws Exception {
		// Without these resets the folder, selection and modes left by the previous test would
		// decide what this test's screen shows first.
		for (String s : new String[] {"mCurrentFolder", "mSelection"}) {
			PlayerActivityTest.setStatic(FileManagerActivity.class, s, null);
		}
		for (String s : new String[] {"mSelectMode", "mSearchMode", "mRecursive"}) {
			PlayerActivityTest.setStatic(FileManagerActivity.class, s, false);
		}
		PlayerActivityTest.setStatic(FileManagerActivity.class, "mSearchTerm", "");
		mp3 = tmp.newFolder("mp3");
		String[] files = {"A/sub/x.mp3", "A/a1.mp3", "c.txt", "b.mp3", ".hidden"};
		for (int i = 0; i < files.length; i++) {
			File f = new File(mp3, files[i]);
			// This creates A and A/sub for the first two entries before their files are written.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[i == 2 ? 1536 : 10]);
			f.setLastModified(1700000000000L + i * 1000000L);
		}
		// This is set after the loop, because writing a1.mp3 and sub into A changes A's own time.
		new File(mp3, "A").setLastModified(1600000000000L);
	}

	/** Opens the screen at mp3 below root, as the player (or in pick mode, Settings) opens it. */
	private void open(boolean pick) {
		// The root is the temporary folder above mp3, so back from mp3 reaches a level that lists
		// only mp3 and stops there.
		Intent it = new Intent().putExtra("root", tmp.getRoot().getPath()).putExtra("folder", mp3.getPath());
		// setup() runs the activity through create, start and resume. pickFolder chooses pick
		// mode.
		fm = Robolectric.buildActivity(FileManagerActivity.class, it.putExtra("pickFolder", pick)).setup().get();
	}

	private ListView list() {
		return fm.findViewById(R.id.list);
	}

	/** Waits for the list, built on worker threads, to show these names. */
	private void rows(String names) throws InterruptedException {
		String shown = null;
		// This polls up to 200 times at 10 ms, about 2 s, and idles the main looper each time so
		// results posted from the workers reach the adapter. On timeout, assertEquals reports the
		// last list shown.
		for (int i = 0; i < 200 && !names.equals(shown); i++) {
			Thread.sleep(10);
			PlayerActivityTest.idle(0);
			shown = "";
			// A list without an adapter yet counts as empty.
			for (int r = 0; list().getAdapter() != null && r < list().getAdapter().getCount(); r++) {
				shown += (r > 0 ? "," : "") + ((File) list().getAdapter().getItem(r)).getName();
			}
		}
		assertEquals(names, shown);
	}

	private int row(String name) {
		// This returns the first row whose file has the name. Callers pass only names already
		// shown.
		for (int r = 0; ; r++) {
			if (((File) list().getAdapter().getItem(r)).getName().equals(name)) {
				return r;
			}
		}
	}

	private void tap(String name) {
		// There is no row view, and the position also serves as the id.
		list().performItemClick(null, row(name), row(name));
	}

	private boolean shows(int id) {
		return fm.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean checked(String name) {
		// The adapter holds SelectableFile items, whose selected flag is the row's check.
		return ((FileManagerActivity.SelectableFile) list().getAdapter().getItem(row(name))).selected;
	}

	private void back() {
		// The key goes straight to the activity's onKeyDown, as a back press would.
		fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The dialog's text field, with this text typed in; returns whether OK is on. */
	private boolean type(String text) {
		// The latest dialog is the one just opened by onRename or onAddFolder, and its view is the
		// name field.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		// OK follows name validation as the text changes. Tests show it off for an unchanged name
		// or one with ':' or '/'.
		return dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled();
	}

	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets work posted by the OK handler, such as the toast and the reload, run.
		PlayerActivityTest.idle(0);
	}

	@Test
	public void browseShowsEntriesAndGoesUpAndDown() throws Exception {
		open(false);
		rows("b.mp3,c.txt,A");
		assertEquals(mp3.getPath(), ((TextView) fm.findViewById(R.id.folderpath)).getText().toString());
		int[] icons = {R.drawable.music, R.drawable.file, R.drawable.folder};
		// The expected icons are music for .mp3, file for other files and folder for a directory,
		// in the row order b.mp3, c.txt, A.
		for (int r = 0; r < 3; r++) {
			View v = list().getAdapter().getView(r, null, list());
			assertEquals(icons[r], shadowOf(((ImageView) v.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
			String details = ((TextView) v.findViewById(R.id.details)).getText().toString();
			// Only row 1, c.txt, ends its details with its size.
			assertEquals(r == 1, details.endsWith(", 1.50 KB"));
		}
		tap("A");
		rows("sub,a1.mp3");
		back();
		rows("b.mp3,c.txt,A");
		// One level above mp3 is the root, which lists only mp3. A further back at the root stays
		// there.
		back();
		rows("mp3");
		back();
		rows("mp3");
		tap("mp3");
		rows("b.mp3,c.txt,A");
		// Home goes up like back, and only at the root does it finish the activity.
		shadowOf(fm).clickMenuItem(android.R.id.home);
		rows("mp3");
		assertFalse(fm.isFinishing());
		shadowOf(fm).clickMenuItem(android.R.id.home);
		assertTrue(fm.isFinishing());
	}

	@Test
	public void sortHeadsToggleDirectionAndShowTheArrow() throws Exception {
		open(false);
		ImageView name = fm.findViewById(R.id.orderName), date = fm.findViewById(R.id.orderDate);
		// Descending by date is the starting sort.
		assertEquals(R.drawable.sort_desc, shadowOf(date.getDrawable()).getCreatedFromResId());
		fm.findViewById(R.id.headName).performClick();
		// The first click on a new head sorts ascending, and a second click on the same head
		// reverses it.
		rows("A,b.mp3,c.txt");
		assertEquals(R.drawable.sort_asc, shadowOf(name.getDrawable()).getCreatedFromResId());
		fm.findViewById(R.id.headName).performClick();
		rows("c.txt,b.mp3,A");
		assertEquals(R.drawable.sort_desc, shadowOf(name.getDrawable()).getCreatedFromResId());
		// Switching heads starts the date order descending again, not where it last stood.
		fm.findViewById(R.id.headDate).performClick();
		rows("b.mp3,c.txt,A");
		fm.findViewById(R.id.headDate).performClick();
		rows("A,c.txt,b.mp3");
		assertEquals(R.drawable.sort_asc, shadowOf(date.getDrawable()).getCreatedFromResId());
		// The cloud head sorts ascending on its first click, and the other arrows turn
		// transparent.
		fm.findViewById(R.id.headCloud).performClick();
		rows("A,b.mp3,c.txt");
		assertEquals(R.drawable.sort_asc,
				shadowOf(((ImageView) fm.findViewById(R.id.orderCloud)).getDrawable()).getCreatedFromResId());
		assertEquals(android.R.color.transparent, shadowOf(date.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchFiltersFilesInMp3FoldersOnly() throws Exception {
		open(false);
		// Search swaps the folder bar for the search bar.
		fm.onSearch(null);
		assertTrue(shows(R.id.searchStuff));
		assertFalse(shows(R.id.folderStuff));
		((EditText) fm.findViewById(R.id.search)).setText("B.");
		rows("b.mp3,A");
		((EditText) fm.findViewById(R.id.search)).setText("");
		// With recursion and an empty term, every file below mp3 is listed, depth-first after the
		// top level, and no folders or hidden files appear.
		fm.findViewById(R.id.recursive).performClick();
		rows("b.mp3,c.txt,a1.mp3,x.mp3");
		fm.onCancelSearch(null);
		rows("b.mp3,c.txt,A");
		assertTrue(shows(R.id.folderStuff));
		back();
		rows("mp3");
		// The root's path has no "mp3" in it, so search is refused and the folder bar stays.
		fm.onSearch(null);
		assertEquals("Not gonna search in folders without \"mp3\"...", ShadowToast.getTextOfLatestToast());
		assertFalse(shows(R.id.searchStuff));
	}

	@Test
	public void selectByLongPressTapBoxAndAll() throws Exception {
		open(false);
		rows("b.mp3,c.txt,A");
		// A long press starts selection mode and checks that row.
		fm.onItemLongClick(list(), null, row("c.txt"), 0);
		assertTrue(shows(R.id.selectionStuff));
		assertTrue(checked("c.txt"));
		// In selection mode a tap toggles the row's check instead of opening it.
		tap("A");
		assertTrue(checked("A"));
		tap("c.txt");
		assertFalse(checked("c.txt"));
		// Idling lets the list lay out its child views, so getChildAt finds b.mp3's checkbox.
		PlayerActivityTest.idle(10);
		View box = list().getChildAt(row("b.mp3")).findViewById(R.id.selected);
		assertTrue(box.getVisibility() == View.VISIBLE);
		box.performClick();
		assertTrue(checked("b.mp3"));
		// Select all toggles: the first call checks every row, and the second clears them.
		fm.onSelectAll(null);
		assertTrue(checked("b.mp3") && checked("c.txt") && checked("A"));
		fm.onSelectAll(null);
		assertFalse(checked("b.mp3") || checked("c.txt") || checked("A"));
		tap("A");
		fm.onCancelSelection(null);
		assertFalse(checked("A") || shows(R.id.selectionStuff));
	}

	@Test
	public void copyOrCutThenPasteElsewhere() throws Exception {
		open(false);
		// Name order gives A first, for a stable layout through the steps below.
		fm.onSortName(null);
		rows("A,b.mp3,c.txt");
		fm.onItemLongClick(list(), null, row("A"), 0);
		// Copy ends selection and shows the paste bar, so the next tap opens A.
		fm.onCopy(null);
		assertTrue(shows(R.id.pasteStuff));
		tap("A");
		fm.onPaste(null); // into itself: refused, and the copy stays to paste
		assertEquals("No, sorry. Some of it could not be pasted.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(mp3, "A/A").exists());
		back();
		back();
		rows("mp3");
		// Pasting at the root copies A with its whole tree. The copy keeps the source.
		fm.onPaste(null);
		rows("A,mp3");
		assertTrue(new File(tmp.getRoot(), "A/sub/x.mp3").exists());
		assertTrue(new File(mp3, "A/sub/x.mp3").exists());
		tap("mp3");
		rows("A,b.mp3,c.txt");
		fm.onItemLongClick(list(), null, row("A"), 0);
		// After the long press on A, tapping b.mp3 adds it, so cut takes both.
		tap("b.mp3");
		fm.onCut(null);
		back();
		// The root already holds the earlier copy of A, so only A fails with the toast. b.mp3
		// moves, and the source A stays.
		fm.onPaste(null);
		rows("A,b.mp3,mp3");
		assertEquals("No, sorry. Another file or folder with that name already exists at the destination.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(new File(mp3, "b.mp3").exists());
		assertTrue(new File(mp3, "A").exists());
		tap("mp3");
		rows("A,c.txt");
		fm.onItemLongClick(list(), null, row("c.txt"), 0);
		fm.onCopy(null);
		back();
		// Cancel drops the clipboard, so the paste after it adds nothing and the root stays as it
		// was.
		fm.onCancelPaste(null);
		assertTrue(shows(R.id.folderStuff) && !shows(R.id.pasteStuff));
		fm.onPaste(null);
		rows("A,b.mp3,mp3");
	}

	@Test
	public void renameTheFirstCheckedEntry() throws Exception {
		open(false);
		rows("b.mp3,c.txt,A");
		// Both c.txt and A are checked, and c.txt is both the first checked and the higher row.
		fm.onItemLongClick(list(), null, row("c.txt"), 0);
		tap("A");
		fm.onRename(null);
		assertFalse(type("c.txt"));
		assertFalse(type("c:d"));
		assertTrue(type("b.mp3"));
		ok();
		assertEquals("No, sorry. Another file or folder with that name already exists.", ShadowToast.getTextOfLatestToast());
		// The rename keeps the file's time, so d.txt takes c.txt's place in date order.
		fm.onItemLongClick(list(), null, row("c.txt"), 0);
		fm.onRename(null);
		assertTrue(type("d.txt"));
		ok();
		rows("b.mp3,d.txt,A");
	}

	@Test
	public void deleteCheckedEntriesAfterConfirmation() throws Exception {
		open(false);
		rows("b.mp3,c.txt,A");
		fm.onItemLongClick(list(), null, row("A"), 0);
		tap("c.txt");
		// Delete asks first. OK removes A with its contents as well as c.txt.
		fm.onDelete(null);
		assertEquals("Really delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ok();
		rows("b.mp3");
		assertFalse(new File(mp3, "A").exists());
	}

	@Test
	public void newFolderWithAValidNewName() throws Exception {
		open(false);
		fm.onAddFolder(null);
		// A slash disables OK. An existing name enables it but fails at OK with a toast.
		assertFalse(type("x/y"));
		assertTrue(type("A"));
		ok();
		assertEquals("No, sorry. Another file or folder with that name already exists.", ShadowToast.getTextOfLatestToast());
		fm.onAddFolder(null);
		type("New");
		ok();
		assertTrue(new File(mp3, "New").isDirectory());
	}

	@Test
	public void openAnMp3ReturnsItsPathAndOtherFilesGoToAnApp() throws Exception {
		open(false);
		rows("b.mp3,c.txt,A");
		// No app resolves the viewing intent yet, so the tap only shows a toast.
		tap("c.txt");
		assertEquals("No idea how to handle that file", ShadowToast.getTextOfLatestToast());
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(
				"content://com.nosapps.android.get2clouds.fileprovider/root" + new File(mp3, "c.txt")), "text/plain");
		// Once an app resolves it, the tap starts a view of the file's content URI, with a read
		// grant as its only flag.
		SettingsActivityTest.resolves(view);
		tap("c.txt");
		Intent started = shadowOf(fm).getNextStartedActivity();
		assertEquals(view.getData(), started.getData());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
		// An mp3 is not sent to another app. Its path returns as filePath, and the screen
		// finishes.
		tap("b.mp3");
		assertEquals(new File(mp3, "b.mp3").getPath(), shadowOf(fm).getResultIntent().getStringExtra("filePath"));
		assertTrue(fm.isFinishing());
	}

	@Test
	public void pickModeReturnsTheFolder() throws Exception {
		open(true);
		// In pick mode a file tap does nothing, a folder tap opens the folder, and OK returns the
		// folder shown.
		assertTrue(shows(R.id.pickOK));
		rows("b.mp3,c.txt,A");
		tap("b.mp3");
		assertFalse(fm.isFinishing());
		tap("A");
		rows("sub,a1.mp3");
		fm.findViewById(R.id.pickOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
		assertEquals(new File(mp3, "A").getPath(), shadowOf(fm).getResultIntent().getStringExtra("folder"));
		assertTrue(fm.isFinishing());
	}
}
