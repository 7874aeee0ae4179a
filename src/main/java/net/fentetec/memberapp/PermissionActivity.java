/*
 * Requests external-storage write permission as soon as it opens; a grant moves on to
 * StartupActivity, a refusal shows a toast and leaves no next screen. It finishes either way, so
 * it never stays on the back stack.
 */
package net.fentetec.memberapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Asks for the storage permission that StartupActivity requires; granted, registration goes on.
 */
public class PermissionActivity extends AppCompatActivity {

    /**
     * Tags this request so the result below is matched to it and other results are ignored.
     */
    private final int REQUEST_PERMISSION = 3001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // An interrupted request returns empty arrays, which counts as a refusal here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, StartupActivity.class);
                startActivity(intent);
            } else {
                Toast toast = Toast.makeText(this, getString(R.string.perm_storage_deny), Toast.LENGTH_LONG);
                toast.show();
            }
            finish();
        }
    }
}
