/*
 * Lists the readable, non-hidden entries of a folder and lets the user sort them, filter them by
 * name, and select entries to copy, cut, paste, rename or delete. It returns either a chosen .mp3
 * path or, in pick mode, the current folder to the caller. openFolder fills the shared allFiles
 * array, flattening subfolders when recursive search is on. updateFileSort sorts that array by
 * mSortOrder, then keepUpdating starts a worker thread running updateFileSearch, which filters by
 * mSearchTerm and posts a new FileAdapter to the UI thread. Navigation, selection mode, search
 * mode and the clipboard live in static fields, so they persist across instances in the process.
 */
package de.gardatro.uwe.ddp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class FileManagerActivity extends Activity implements OnItemClickListener,
		OnItemLongClickListener {

	private static final String TAG = FileManagerActivity.class.getName();

	/**
	 * Ascending and descending pairs for name, modification time, and membership in the configured
	 * cloud folders.
	 */
	private enum SortOrder { soNameAsc, soNameDesc, soDateAsc, soDateDesc, soCloudAsc, soCloudDesc };

	/**
	 * The unfiltered, sorted listing of the current folder; updateFileSearch reads it from a
	 * worker thread.
	 */
	private static File[] allFiles;
	/**
	 * Replaced on every filtering pass, so the selected flags on its items are lost whenever the
	 * list is rebuilt.
	 */
	private static FileAdapter mListAdapter;
	private static SortOrder mSortOrder;

	private static boolean mPickFolderOnly = false;

	/**
	 * mStartFolder is the limit for going up with back or home.
	 */
	private static File mStartFolder;
	/**
	 * mCurrentFolder survives re-creation and is reused by onCreate unless pick mode is on or onOK
	 * or home cleared it.
	 */
	private static File mCurrentFolder;

	/**
	 * A non-null mSelection means a paste is pending; mCutSelection makes that paste a move
	 * instead of a copy.
	 */
	private static boolean mCutSelection = false;
	private static ArrayList<SelectableFile> mSelection = null;
	private static boolean mSelectMode = false;

	private static boolean mSearchMode = false;
	private static String mSearchTerm = "";
	private static boolean mRecursive = false;

	/**
	 * Path prefixes used only by the cloud sort; an empty value turns matching off for that
	 * folder.
	 */
	public static String mCorporateCloudFolder = "";
	public static String mPrivateCloudFolder = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder);

		Intent intent = getIntent();
		if (intent != null) {
			String root = intent.getStringExtra("root");
			String start = intent.getStringExtra("folder");
			// A missing or empty root falls back to the start folder, so back navigation stops
			// where browsing began.
			if (root == null || root.length() == 0) {
				root = start;
			}
			mStartFolder = new File(root);
			File folder = new File(start);

			mPickFolderOnly = intent.getBooleanExtra("pickFolder", false);
			// A folder remembered from an earlier visit wins over the "folder" extra, except in
			// pick mode, which always starts at the requested folder.
			if (mPickFolderOnly || mCurrentFolder == null) {
				mCurrentFolder = folder;
			}
			setTitle(mPickFolderOnly ? "Pick a folder" : "File Manager");

			openFolder(mCurrentFolder);
			// openFolder has already sorted with the leftover mSortOrder; onSort re-sorts newest
			// first and sets the header arrows to match.
			onSort(SortOrder.soDateDesc);
		}

		findViewById(R.id.pickOK).setVisibility(mPickFolderOnly ? View.VISIBLE : View.GONE);

		EditText search = findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Each edit requests another filtering pass; keepUpdating avoids starting a new
				// worker while a request is still pending.
				mSearchTerm = s.toString();
				keepUpdating();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		CheckBox recursive = findViewById(R.id.recursive);
		recursive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mRecursive = isChecked;
				// A recursive listing can walk a large tree, so it runs off the UI thread with the
				// spinner shown; updateFileSearch hides the spinner when it posts the new adapter.
				if (mRecursive) {
					findViewById(R.id.searching).setVisibility(View.VISIBLE);
					Thread thread = new Thread(new Runnable() {
						public void run() {
							openFolder(mCurrentFolder);
						}
					});
					thread.start();
				} else {
					openFolder(mCurrentFolder);
				}
			}
		});

		ListView list = findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relisting on resume picks up changes made while another activity was in front.
		openFolder(mCurrentFolder);
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void openFolder(final File folder) {
		// Posted to the UI thread because openFolder also runs on the recursive-listing thread.
		runOnUiThread(new Runnable() {
			public void run() {
				((TextView) findViewById(R.id.folderpath)).setText(folder.getAbsolutePath());
			}
		});

		mCurrentFolder = folder;
		// listFiles returns null when the folder can't be listed, so the next step replaces null
		// with an empty array.
		allFiles = mCurrentFolder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return !pathname.isHidden() && pathname.canRead();
			}
		});
		if (allFiles == null) {
			allFiles = new File[0];
		}
		// Breadth-first walk: each pass lists the children of every directory in folders, keeps
		// plain files in entries, and makes those children the next level. Example: a folder holds
		// x.mp3 and a/, and a/ holds y.mp3; pass one keeps x.mp3 and queues y.mp3, and pass two
		// keeps y.mp3. Directories are kept only in pick mode.
		if (mRecursive) {
			ArrayList<File> folders = new ArrayList<File>(Arrays.asList(allFiles));
			ArrayList<File> entries = new ArrayList<File>();
			while (folders.size() > 0) {
				ArrayList<File> temp = new ArrayList<File>();
				for (File file : folders) {
					if (file.isDirectory()) {
						File[] children = file.listFiles(new FileFilter() {
							public boolean accept(File pathname) {
								return !pathname.isHidden() && pathname.canRead();
							}
						});
						if (children == null) {
							children = new File[0];
						}
						for (File f : children) {
							temp.add(f);
						}
						if (mPickFolderOnly) {
							entries.add(file);
						}
					} else {
						entries.add(file);
					}
				}
				folders = temp;
			}
			allFiles = entries.toArray(new File[0]);
		}
		updateFileSort();
	}

	/**
	 * Sorts allFiles in place and then requests a new filtered list, so both sort changes and
	 * relisting end in one refresh path.
	 */
	public void updateFileSort() {
		Arrays.sort(allFiles, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				if (mSortOrder == SortOrder.soNameAsc) {
					return lhs.getName().compareTo(rhs.getName());
				} else if (mSortOrder == SortOrder.soNameDesc) {
					return rhs.getName().compareTo(lhs.getName());
				} else if (mSortOrder == SortOrder.soDateAsc) {
					// Long.compare avoids the overflow that subtracting two timestamps could
					// cause.
					return Long.compare(lhs.lastModified(), rhs.lastModified());
				} else if (mSortOrder == SortOrder.soDateDesc) {
					return Long.compare(rhs.lastModified(), lhs.lastModified());
				} else {
					// An empty prefix is checked first because startsWith("") is true and would
					// match every path.
					boolean lhsCorporate = mCorporateCloudFolder.length() > 0
							&& lhs.getAbsolutePath().startsWith(mCorporateCloudFolder);
					boolean lhsPrivate = mPrivateCloudFolder.length() > 0
							&& lhs.getAbsolutePath().startsWith(mPrivateCloudFolder);

					boolean rhsCorporate = mCorporateCloudFolder.length() > 0
							&& rhs.getAbsolutePath().startsWith(mCorporateCloudFolder);
					boolean rhsPrivate = mPrivateCloudFolder.length() > 0
							&& rhs.getAbsolutePath().startsWith(mPrivateCloudFolder);

					// Weight 0 for the corporate prefix, 1 for the private prefix, 2 for anything
					// else. Example: with the corporate prefix "/c", "/c/a.mp3" weighs 0 and
					// "/d/b.mp3" weighs 2, so soCloudAsc puts a.mp3 first and soCloudDesc reverses
					// that; equal weights fall back to ascending name in both directions.
					int lhsWeight = lhsCorporate ? 0 : lhsPrivate ? 1 : 2;
					int rhsWeight = rhsCorporate ? 0 : rhsPrivate ? 1 : 2;

					if (lhsWeight != rhsWeight) {
						return mSortOrder == SortOrder.soCloudAsc
								? Integer.compare(lhsWeight, rhsWeight)
								: Integer.compare(rhsWeight, lhsWeight);
					} else {
						return lhs.getName().compareTo(rhs.getName());
					}
				}
			}
		});
		keepUpdating();
	}

	/**
	 * Set while a filtering pass is requested but not yet started; updateLock guards setting and
	 * clearing it.
	 */
	private static volatile boolean updateNeeded = false;
	private static final Object updateLock = new Object();

	/**
	 * Starts a worker only when no request is pending. A worker that finds the flag set again at
	 * the end of a pass runs another pass, so the latest search term is filtered.
	 */
	public void keepUpdating() {
		synchronized(updateLock) {
			if (!updateNeeded) {
				updateNeeded = true;
				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.searching).setVisibility(View.VISIBLE);
					}
				});
				Thread thread = new Thread(new Runnable() {
					public void run() {
						updateFileSearch();
					}
				});
				thread.start();
			}
		}
	}

	public void updateFileSearch() {
		// The flag is cleared before mSearchTerm is read, so a change that arrives during a pass
		// sets it again and causes one more iteration.
		while (updateNeeded) {
			synchronized(updateLock) {
				updateNeeded = false;
			}
			ArrayList<SelectableFile> files = new ArrayList<SelectableFile>();
			for (File file : allFiles) {
				// Directories are never filtered out. Names match by case-insensitive substring:
				// the term "Live" matches "live_set.MP3".
				if (mSearchTerm.length() == 0 || file.isDirectory()
						|| file.getName().toLowerCase().contains(mSearchTerm.toLowerCase())) {
					// Fresh SelectableFile objects mean every pass starts with nothing selected.
					files.add(new SelectableFile(file.getAbsolutePath()));
				}
			}

			mListAdapter = new FileAdapter(this, files);

			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.searching).setVisibility(View.GONE);
					((ListView) findViewById(R.id.list)).setAdapter(mListAdapter);
				}
			});
		}
	}

	/**
	 * A File carrying a selected flag that the row checkbox and the copy, cut, rename and delete
	 * actions read.
	 */
	public class SelectableFile extends File {

		private static final long serialVersionUID = 8442893528953048696L;

		public boolean selected;

		public SelectableFile(String path) {
			super(path);
		}
	}

	public class FileAdapter extends ArrayAdapter<SelectableFile> {

		public FileAdapter(Context context, ArrayList<SelectableFile> files) {
			super(context, 0, files);
		}

		public String humanReadableByteCount(long bytes) {
			// Values under 1024 are returned as a bare number with no unit.
			if (bytes < 1024) return "" + bytes;
			// The exponent is the whole-number log base 1024 and picks the unit letter. Example:
			// 1536 gives exponent 1 and value 1.5, so "1.50 KB"; 52428800 gives exponent 2 and
			// value 50, so "50.0 MB". Two decimals are shown under 10, one under 100, and none
			// above. String.format uses the default locale, so the decimal separator can differ.
			int exp = (int) (Math.log(bytes) / Math.log(1024));
			String pre = "" + "KMGTPE".charAt(exp-1);
			double val = bytes / Math.pow(1024, exp);
			if (val < 10.0) {
				return String.format("%.2f %sB", val, pre);
			} else if (val < 100.0) {
				return String.format("%.1f %sB", val, pre);
			} else {
				return String.format("%d %sB", (long) val, pre);
			}
		}

		/**
		 * Reads only the bounds first, then decodes again with a subsampling factor; returns null
		 * when either pass fails.
		 */
		public Bitmap decodeFile(String filePath, int minDimension) {
			Bitmap returnValue = null;

			// First, get the dimensions of the image
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filePath);
				BitmapFactory.decodeStream(fis, null, options);
			} catch (Throwable t) {
				Log.d(TAG, "decodeFile(): " + t);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}

			// Next, try to decode the bitmap to the requested dimensions
			if (options.outWidth > 0) {

				int scale = 1;
				// The scale doubles while both halved dimensions still reach minDimension.
				// Example: 2000x1500 with a minimum of 500 goes to scale 2 (1000x750), then scale
				// 4, and stops because 1500/4/2 is 187.
				while (options.outWidth / scale / 2 >= minDimension
						&& options.outHeight / scale / 2 >= minDimension) {
					scale *= 2;
				}
				fis = null;
				try {
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inSampleSize = scale;
					// The stream is reopened because the bounds pass consumed and closed the first
					// one.
					fis = new FileInputStream(filePath);
					returnValue = BitmapFactory.decodeStream(fis, null, options2);
				} catch (Throwable t) {
					Log.d(TAG, "decodeFile()2: " + t);
				} finally {
					try {
						if (fis != null) fis.close();
					} catch (IOException e) {
					}
				}

			}
			return returnValue;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SelectableFile file = getItem(position);

			// Rows are recycled, so every field below, including the checkbox state, is set on
			// each bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.file_item, parent, false);
			}

			TextView txt = convertView.findViewById(R.id.name);
			txt.setText(file.getName());

			ImageView img = convertView.findViewById(R.id.image);
			if (file.isDirectory()) {
				img.setImageResource(R.drawable.folder);
			} else {
				if (file.getName().toLowerCase().endsWith(".mp3")) {
					img.setImageResource(R.drawable.music);
				} else {
					img.setImageResource(R.drawable.file);
				}
			}

			Date date = new Date(file.lastModified());
			TextView details = convertView.findViewById(R.id.details);
			SimpleDateFormat df = new SimpleDateFormat();
			String description;
			if (file.isDirectory()) {
				description = df.format(date);
			} else {
				// Folders show only their modification date; files add their size, formatted by
				// humanReadableByteCount.
				description = df.format(date) + ", " + humanReadableByteCount(file.length());
			}
			details.setText(description);

			CheckBox checkbox = convertView.findViewById(R.id.selected);
			checkbox.setVisibility(mSelectMode ? View.VISIBLE : View.GONE);
			checkbox.setChecked(file.selected);

			return convertView;
		}
	}

	/**
	 * In select mode a tap only toggles the item's flag. Otherwise a folder opens, even in pick
	 * mode. Outside pick mode an .mp3 file returns its path as the result, and any other file is
	 * offered to a viewer through a content URI with read permission granted. In pick mode, taps
	 * on files do nothing.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Adapter listAdapter = adapter.getAdapter();
		final SelectableFile file = (SelectableFile) listAdapter.getItem(position);

		if (mSelectMode) {
			file.selected = !file.selected;
			mListAdapter.notifyDataSetChanged();
			return;
		}
		if (file.isDirectory()) {
			openFolder(file);
		} else if (!mPickFolderOnly) {
			if (file.getName().toLowerCase().endsWith(".mp3")) {
				Intent intent = new Intent();
				intent.putExtra("filePath", file.getAbsolutePath());
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = FileProvider.getUriForFile(getApplicationContext(), "com.nosapps.android.get2clouds.fileprovider", file);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				String mime = URLConnection.guessContentTypeFromName(file.getName());
				intent.setDataAndType(data, mime);
				// Checking for a handling activity first avoids startActivity failing when no app
				// accepts the type; the user gets a toast instead.
				ActivityInfo activity = intent.resolveActivityInfo(getPackageManager(), 0);
				if (activity != null) {
					startActivity(intent);
				} else {
					Toast.makeText(this, "No idea how to handle that file", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Toggles select mode. Entering marks the pressed item; leaving clears every flag through
	 * onCancelSelection. Returning true keeps a normal click from following.
	 */
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		Adapter listAdapter = adapter.getAdapter();
		final SelectableFile file = (SelectableFile) listAdapter.getItem(position);
		mSelectMode = !mSelectMode;
		if (mSelectMode) {
			file.selected = true;
			onEnterSelection(null);
		} else {
			file.selected = false;
			onCancelSelection(null);
		}
		return true;
	}

	public void onSelect(View view) {
		// Assumes the checkbox sits directly in the row view and the row sits directly in the
		// ListView; a different nesting in the item layout would break this lookup.
		View parentView = (View) view.getParent();
		ListView list = (ListView) parentView.getParent();
		int position = list.getPositionForView(parentView);
		final SelectableFile file = mListAdapter.getItem(position);
		file.selected = ((CheckBox) view).isChecked();
	}

	/**
	 * Rejects ".", any name beginning with "..", and names that contain a slash, backslash,
	 * control whitespace, NUL or any of ` ? * < > | " :. For example, "a:b" and "..x" fail.
	 */
	public static boolean isValidFilename(String name) {
		if (name.equals(".")
				|| name.startsWith("..")
				|| name.matches(".*[/\n\r\t\0\f`?*\\<>|\":].*")) {
			return false;
		}
		return true;
	}

	@SuppressWarnings("Convert2Diamond")
	public void onAddFolder(View view) {

		final EditText input = new EditText(this);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Create new folder...")
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String name = input.getText().toString();

						final File newName = new File(mCurrentFolder + "/" + name);
						// An existing entry with the same name is reported, not overwritten; the
						// result of mkdir is not checked and the list is simply refreshed.
						if (newName.exists()) {
							Toast.makeText(FileManagerActivity.this,
									"No, sorry. Another file or folder with that name already exists.",
									Toast.LENGTH_LONG).show();
						} else {
							newName.mkdir();
							openFolder(mCurrentFolder);
						}
					}
				});
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		final AlertDialog alert = builder.create();

		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				final String name = input.getText().toString();
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
					isValidFilename(name));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		alert.show();
	}

	/**
	 * Copies the checked items of the current list to the clipboard. With nothing checked, the
	 * clipboard is emptied and select mode stays on. Otherwise leaving select mode shows the paste
	 * bar, because mSelection is now non-null.
	 */
	public void onCopy(View view) {
		mCutSelection = false;
		mSelection = new ArrayList<SelectableFile>();
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SelectableFile checkedFile = mListAdapter.getItem(i);
			if (checkedFile.selected) {
				mSelection.add(checkedFile);
			}
		}
		if (mSelection.size() == 0) {
			mSelection = null;
			return;
		}
		onCancelSelection(null);
	}

	/**
	 * Same as onCopy, but the pending paste will move the items.
	 */
	public void onCut(View view) {
		mCutSelection = true;
		mSelection = new ArrayList<SelectableFile>();
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SelectableFile checkedFile = mListAdapter.getItem(i);
			if (checkedFile.selected) {
				mSelection.add(checkedFile);
			}
		}
		if (mSelection.size() == 0) {
			mSelection = null;
			return;
		}
		onCancelSelection(null);
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	public static boolean copyFile(File source, File target) {
		if (source.isDirectory()) {
			// A folder can't take a copy of itself, which would never end.
			if (target.getAbsolutePath().startsWith(source.getAbsolutePath() + "/")) {
				return false;
			}
			// The result of mkdirs is not checked; if the folder is missing, the writes for its
			// children fail and report false.
			target.mkdirs();
			File[] children = source.listFiles();
			if (children == null) {
				return false;
			}
			boolean copied = true;
			for (File child : children) {
				String newName = target.getAbsolutePath() + "/" + child.getName();
				copied &= copyFile(child, new File(newName));
			}
			return copied;
		} else {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				in = new BufferedInputStream(new FileInputStream(source));
				out = new BufferedOutputStream(new FileOutputStream(target, false));

				byte[] b = new byte[8192];
				int count;
				while ((count = in.read(b)) != -1) {
					out.write(b, 0, count);
				}
				return true;
			} catch (IOException e) {
				return false;
			} finally {
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				} catch (IOException e) {
					return false;
				}
			}
		}
	}

	/**
	 * Items whose name already exists at the destination are skipped with a toast. The clipboard
	 * holds absolute paths, so it stays valid after navigating, and it is cleared after a paste
	 * unless a move or copy failed.
	 */
	public void onPaste(View view) {
		if (mSelection == null) {
			return;
		}
		boolean pasted = true;
		for (File srcFile : mSelection) {
			// The target is the current folder plus the source's name, so a paste into the
			// source's own folder hits the existing-name check.
			final File dstFile = new File(mCurrentFolder.getAbsolutePath() + "/" + srcFile.getName());
			if (dstFile.exists()) {
				Toast.makeText(this, "No, sorry. Another file or folder with that name already exists at the destination.",
						Toast.LENGTH_LONG).show();
			} else if (mCutSelection) {
				pasted &= srcFile.renameTo(dstFile);
			} else {
				pasted &= copyFile(srcFile, dstFile);
			}
		}
		if (pasted) {
			onCancelPaste(null);
		} else {
			Toast.makeText(this, "No, sorry. Some of it could not be pasted.", Toast.LENGTH_LONG).show();
		}
		openFolder(mCurrentFolder);
	}

	/**
	 * If any item is unchecked, all become checked; if all are already checked, all become
	 * unchecked. An empty list stays as it is.
	 */
	public void onSelectAll(View view) {
		boolean newVal = false;
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SelectableFile checkedFile = mListAdapter.getItem(i);
			if (!checkedFile.selected) {
				newVal = true;
				break;
			}
		}
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SelectableFile checkedFile = mListAdapter.getItem(i);
			checkedFile.selected = newVal;
		}
		mListAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings({"Convert2Diamond", "NewApi"})
	public void onRename(View view) {
		// Only the first checked item is renamed; with none checked, nothing happens.
		int idx = 0;
		while (idx < mListAdapter.getCount()) {
			SelectableFile checkedFile = mListAdapter.getItem(idx);
			if (checkedFile.selected) {
				break;
			}
			idx++;
		}
		if (idx >= mListAdapter.getCount()) {
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rename...");
		builder.setCancelable(false);
		final EditText input = new EditText(this);

		final SelectableFile file = mListAdapter.getItem(idx);
		builder.setMessage(file.getName())
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Selection ends before the rename. An unchanged name does nothing, the
						// new path stays in the same parent, and the result of renameTo is not
						// checked.
						dialog.dismiss();
						onCancelSelection(null);
						String name = input.getText().toString();
						if (!name.equals(file.getName())) {
							final File newName = new File(file.getParentFile().getPath() + "/" + name);
							if (newName.exists()) {
								Toast.makeText(FileManagerActivity.this,
										"No, sorry. Another file or folder with that name already exists.",
										Toast.LENGTH_LONG).show();
							} else {
								file.renameTo(newName);
							}
						}
						openFolder(mCurrentFolder);
					}
				});
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(file.getName());
		builder.setView(input);
		final AlertDialog alert = builder.create();
		// The cursor goes to the end of the prefilled name, ready for editing.
		input.setSelection(input.getText().length());
		input.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				final String name = input.getText().toString();
				// OK is enabled only for a valid name that differs from the current one.
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
						!name.equals(file.getName()) && isValidFilename(name));
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		alert.show();
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	void deleteRecursively(File file) {
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) {
				children = new File[0];
			}
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		try {
			file.delete();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Asks for confirmation only if something is checked. The click handler re-reads the flags
	 * from the adapter at the time of the click.
	 */
	public void onDelete(View view) {
		boolean found = false;
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SelectableFile checkedFile = mListAdapter.getItem(i);
			if (checkedFile.selected) {
				found = true;
				break;
			}
		}
		if (found) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Really delete?");
			builder.setCancelable(false);

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < mListAdapter.getCount(); i++) {
						SelectableFile checkedFile = mListAdapter.getItem(i);
						if (checkedFile.selected) {
							deleteRecursively(checkedFile);
						}
					}
					onCancelSelection(null);
					openFolder(mCurrentFolder);
				}
			};

			builder.setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener);
			builder.setNegativeButton(getResources().getString(android.R.string.cancel), null);

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Shows the selection bar in place of the other bars; the refresh makes the row checkboxes
	 * appear.
	 */
	public void onEnterSelection(View view) {
		mSelectMode = true;
		findViewById(R.id.selectionStuff).setVisibility(View.VISIBLE);
		findViewById(R.id.pasteStuff).setVisibility(View.GONE);
		findViewById(R.id.folderStuff).setVisibility(View.GONE);
		findViewById(R.id.searchStuff).setVisibility(View.GONE);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Restores the bars: the search bar in search mode; otherwise the paste bar when a clipboard
	 * is pending, or the folder bar when none is. All flags are cleared.
	 */
	public void onCancelSelection(View view) {
		mSelectMode = false;
		findViewById(R.id.selectionStuff).setVisibility(View.GONE);
		findViewById(R.id.pasteStuff).setVisibility(
				mSearchMode || mSelection == null ? View.GONE : View.VISIBLE);
		findViewById(R.id.folderStuff).setVisibility(
				mSearchMode || mSelection != null ? View.GONE : View.VISIBLE);
		findViewById(R.id.searchStuff).setVisibility(mSearchMode ? View.VISIBLE : View.GONE);
		for (int i = 0; i < mListAdapter.getCount(); i++) {
			SelectableFile file = mListAdapter.getItem(i);
			file.selected = false;
		}
		mListAdapter.notifyDataSetChanged();
	}

	public void onSearch(View view) {
		// Search is offered only when the current path contains "mp3" anywhere. For example,
		// "/sdcard/mp3s/live" passes and "/sdcard/music" does not.
		if (mCurrentFolder.getAbsolutePath().contains("mp3")) {
			mSearchMode = true;
			findViewById(R.id.folderStuff).setVisibility(View.GONE);
			findViewById(R.id.searchStuff).setVisibility(View.VISIBLE);
			mListAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, "Not gonna search in folders without \"mp3\"...",
					Toast.LENGTH_LONG).show();
		}
	}

	public void onCancelSearch(View view) {
		mSearchMode = false;
		// mRecursive is reset before the checkbox, so its listener, which fires only if the box
		// was checked, relists non-recursively on this thread. Clearing the text field also
		// requests a filtering pass.
		mSearchTerm = "";
		((EditText) findViewById(R.id.search)).setText(mSearchTerm);
		mRecursive = false;
		((CheckBox) findViewById(R.id.recursive)).setChecked(mRecursive);
		findViewById(R.id.folderStuff).setVisibility(View.VISIBLE);
		findViewById(R.id.searchStuff).setVisibility(View.GONE);
		openFolder(mCurrentFolder);
		mListAdapter.notifyDataSetChanged();
	}

	public void onCancelPaste(View view) {
		// Dropping the clipboard brings back the folder bar in place of the paste bar.
		mSelection = null;
		findViewById(R.id.folderStuff).setVisibility(View.VISIBLE);
		findViewById(R.id.pasteStuff).setVisibility(View.GONE);
	}

	public void onOK(View view) {
		// Returns the current folder in the "folder" extra. Clearing mCurrentFolder makes the next
		// onCreate start at the folder it is given.
		Intent intent = new Intent(this, FileManagerActivity.class);
		intent.putExtra("folder", mCurrentFolder.getAbsolutePath());
		setResult(Activity.RESULT_OK, intent);
		mCurrentFolder = null;
		finish();
	}

	public void onSort(SortOrder sortOrder) {
		// The spinner covers re-sorting and re-filtering a possibly large recursive list;
		// updateFileSearch hides it again.
		if (mRecursive) {
			findViewById(R.id.searching).setVisibility(View.VISIBLE);
		}
		mSortOrder = sortOrder;

		ImageView orderName = findViewById(R.id.orderName);
		TextView headName = findViewById(R.id.headName);
		// The active column shows its arrow and fully opaque grey text; the others get a
		// transparent image and translucent text.
		orderName.setImageResource(mSortOrder == SortOrder.soNameAsc ? R.drawable.sort_asc
				: mSortOrder == SortOrder.soNameDesc ? R.drawable.sort_desc : android.R.color.transparent);
		headName.setTextColor((mSortOrder == SortOrder.soNameAsc || mSortOrder == SortOrder.soNameDesc)
				? 0xFF888888 : 0x88888888);

		ImageView orderCloud = findViewById(R.id.orderCloud);
		TextView headCloud = findViewById(R.id.headCloud);
		orderCloud.setImageResource(mSortOrder == SortOrder.soCloudAsc ? R.drawable.sort_asc
				: mSortOrder == SortOrder.soCloudDesc ? R.drawable.sort_desc : android.R.color.transparent);
		headCloud.setTextColor((mSortOrder == SortOrder.soCloudAsc || mSortOrder == SortOrder.soCloudDesc)
				? 0xFF888888 : 0x88888888);

		ImageView orderDate = findViewById(R.id.orderDate);
		TextView headDate = findViewById(R.id.headDate);
		orderDate.setImageResource(mSortOrder == SortOrder.soDateAsc ? R.drawable.sort_asc
				: mSortOrder == SortOrder.soDateDesc ? R.drawable.sort_desc : android.R.color.transparent);
		headDate.setTextColor((mSortOrder == SortOrder.soDateAsc || mSortOrder == SortOrder.soDateDesc)
				? 0xFF888888 : 0x88888888);

		updateFileSort();
	}

	public void onSortName(View view) {
		// Toggles between ascending and descending; coming from another column starts ascending.
		onSort(mSortOrder == SortOrder.soNameAsc ? SortOrder.soNameDesc : SortOrder.soNameAsc);
	}

	public void onSortCloud(View view) {
		onSort(mSortOrder == SortOrder.soCloudAsc ? SortOrder.soCloudDesc : SortOrder.soCloudAsc);
	}

	public void onSortDate(View view) {
		// Coming from another column starts newest first.
		onSort(mSortOrder == SortOrder.soDateDesc ? SortOrder.soDateAsc : SortOrder.soDateDesc);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves select mode, then search mode, then goes up one folder. Canonical
		// paths make aliases of the start folder compare equal. Going up stops at the start folder
		// or when the parent is "/": from "/sdcard" the parent has length 1, so the default back
		// handling runs. An exception, such as a missing parent, also falls through to the
		// default.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mSelectMode) {
				onCancelSelection(null);
				return true;
			} else if (mSearchMode) {
				onCancelSearch(null);
				return true;
			} else {
				try {
					if (!mCurrentFolder.getCanonicalPath().equals(mStartFolder.getCanonicalPath())
							&& mCurrentFolder.getParentFile().getAbsolutePath().length() > 1) {
						openFolder(mCurrentFolder.getParentFile());
						return true;
					}
				} catch (Exception ignored) {}
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes up one folder until the start folder is reached, then clears mCurrentFolder
		// and finishes. An IOException from resolving canonical paths leaves the item unhandled.
		if (item.getItemId() == android.R.id.home) {
			try {
				if (!mCurrentFolder.getCanonicalPath().equals(mStartFolder.getCanonicalPath())) {
					openFolder(mCurrentFolder.getParentFile());
				} else {
					mCurrentFolder = null;
					finish();
				}
				return true;
			} catch (IOException ignored) {}
		}
		return false;
	}
}
