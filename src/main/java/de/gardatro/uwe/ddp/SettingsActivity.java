/*
 * Settings screen that keeps an audio folder path and three percentages (H, M, S) in the default
 * SharedPreferences. On Android 11 and later without all-files access, it opens the system
 * permission screen and returns before any field is filled. Otherwise it fills the folder field
 * and wires three seek bars whose double values are kept summing to 100: moving one rescales the
 * other two in proportion, and only H and M are stored because S is derived. Folder picking starts
 * FileManagerActivity for a result, asking for write-storage permission first and retrying once it
 * is granted.
 */
package de.gardatro.uwe.ddp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.util.List;

public class SettingsActivity extends Activity {
    /**
     * Request code used for both the permission request and the folder-pick activity;
     * onRequestPermissionsResult and onActivityResult each match on it.
     */
    private static final int MY_PICK_FOLDER = 8342;
    private SeekBar percentH, percentM, percentS;
    /**
     * Kept as doubles so fractions survive between successive rescales; the bars and stored
     * preferences get truncated ints.
     */
    private double valueH, valueM, valueS;
    /**
     * Cleared while a listener sets the other two bars in code, so their own listeners skip
     * rescaling and don't feed back into each other.
     */
    private boolean manChange = true;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivity(intent);
                }
                // Leaving here means the layout shows with no folder text and no seek-bar
                // listeners until the activity is created again.
                return;
            }
        }

        final EditText folderText = findViewById(R.id.folder);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        String folder = sp.getString("audioFolder", defaultFolder);

        StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
            // Each removable volume whose directory exists overrides the saved folder, the last
            // such volume winning; before Android 11 the version check fails and the saved value
            // stands.
            for (StorageVolume volume : storageVolumes) {
                if (volume.isRemovable() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    File dir = volume.getDirectory();
                    if (dir != null && dir.exists()) {
                        folder = dir.getAbsolutePath();
                    }
                }
            }
        }

        folderText.setText(folder);

        // Defaults 5 and 85 give S = 100 - 5 - 85 = 10.
        valueH = sp.getInt("percentH", 5);
        valueM = sp.getInt("percentM", 85);
        valueS = 100 - valueH - valueM;

        percentH = findViewById(R.id.percentH);
        percentH.setProgress((int) valueH);
        percentH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (manChange) {
                    valueH = progress;
                    // Other bars keep their ratio to each other. With H=5, M=85, S=10 and H moved
                    // to 25, M = 85*75/95 ≈ 67.1 and S ≈ 7.9. If M+S is 0 (H was 100), the
                    // remainder is split evenly instead of dividing by zero.
                    valueM = valueM + valueS > 0 ? valueM * (100 - valueH) / (valueM + valueS) : (100 - valueH) / 2.0;
                    valueS = 100 - valueH - valueM;
                    // Ints are truncated, so after the example above H=25 and M=67 are stored and
                    // S is later rebuilt as 8.
                    sp.edit().putInt("percentH", (int) valueH).putInt("percentM", (int) valueM).apply();
                    manChange = false;
                    percentM.setProgress((int) valueM);
                    percentS.setProgress((int) valueS);
                    manChange = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        percentM = findViewById(R.id.percentM);
        percentM.setProgress((int) valueM);
        percentM.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (manChange) {
                    valueM = progress;
                    // Same proportional rescale as the H bar, with H and S sharing what M leaves.
                    valueH = valueH + valueS > 0 ? valueH * (100 - valueM) / (valueH + valueS) : (100 - valueM) / 2.0;
                    valueS = 100 - valueH - valueM;
                    sp.edit().putInt("percentH", (int) valueH).putInt("percentM", (int) valueM).apply();
                    manChange = false;
                    percentH.setProgress((int) valueH);
                    percentS.setProgress((int) valueS);
                    manChange = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        percentS = findViewById(R.id.percentS);
        percentS.setProgress((int) valueS);
        percentS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (manChange) {
                    valueS = progress;
                    // Here H is rescaled and M takes the rest, so M absorbs any rounding.
                    valueH = valueH + valueM > 0 ? valueH * (100 - valueS) / (valueH + valueM) : (100 - valueS) / 2.0;
                    valueM = 100 - valueH - valueS;
                    sp.edit().putInt("percentH", (int) valueH).putInt("percentM", (int) valueM).apply();
                    manChange = false;
                    percentH.setProgress((int) valueH);
                    percentM.setProgress((int) valueM);
                    manChange = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void onPickFolder(View view) {
        // Without write permission the picker is not started; the grant callback calls this method
        // again.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PICK_FOLDER);
            return;
        }

        Intent intent = new Intent(this, FileManagerActivity.class);
        // The picker receives the root path, the folder currently typed in the field, and a flag
        // asking it to pick a folder.
        intent.putExtra("root", "/");
        EditText folderText = findViewById(R.id.folder);
        intent.putExtra("folder", folderText.getText().toString());
        intent.putExtra("pickFolder", true);
        startActivityForResult(intent, MY_PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so any returned intent with a non-empty folder extra is
        // accepted.
        if (requestCode != MY_PICK_FOLDER || data == null) return;
        String folder = data.getStringExtra("folder");
        if (folder == null || folder.isEmpty()) return;

        EditText folderEdit = findViewById(R.id.folder);
        folderEdit.setText(folder);
        // Only a picked folder is saved here; text typed directly into the field is never stored
        // by this class.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("audioFolder", folder)
                .apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array (a cancelled request) or a denial leaves things as they are.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;

        if (requestCode == MY_PICK_FOLDER) {
            // Passing null is harmless because onPickFolder never reads its view argument.
            onPickFolder(null);
        }
    }
}
