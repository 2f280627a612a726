/*
 * Startup screen that lets the user into MainMenuActivity only once six runtime permissions are
 * held. onCreate stores the OS major version in the shared LawDbHelper.osMajorVersion. It then
 * either opens the menu at once (below version 6, or with every permission already granted) or
 * shows a dialog whose OK button requests the permissions with request code 101.
 * onRequestPermissionsResult handles that code: a full grant opens the menu, and a refusal may
 * lead to a dialog pointing to the app's system settings page. The OK button on the layout repeats
 * the permission check on each click and sends the user to settings or to the menu.
 */
package com.ek.lawc01;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 程式起始點
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Assigned in onCreate; setupOkButton dereferences it, so it must be set before that call.
	 */
	private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getResources().getString(R.string.app_name));

        // 確定按鈕
        okButton = findViewById(R.id.btnRPOk);

        // Must come after the findViewById above, since the listener is attached to okButton.
        setupOkButton();

        // 取得重要提示資訊的文字內容
        TextView txtContent = findViewById(R.id.txtRPContent);
        TextView txtContent2 = findViewById(R.id.txtRPContent2);

		// 取得作業系統版本
		LawDbHelper.osMajorVersion = getMajorVersion();

		// LawDbHelper.osMajorVersion now holds the OS major version. From Android 6 on these
		// permissions are granted at runtime, so they are checked and requested first; older
		// versions go straight to the menu.
		if (LawDbHelper.osMajorVersion >= 6) {
			// MainActivity is not finished on any path, so it stays below the menu in the task.
			if (hasAllPermissions()) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, MainMenuActivity.class);
				startActivity(intent);
			} else {
				String alertMessage = getResources().getString(R.string.REQUEST_APP_PERMISSION_FOR_APP);
				AlertDialog.Builder bs = new AlertDialog.Builder(
						MainActivity.this);
				bs.setTitle(R.string.MESSAGE_TITLE_INFO);
				bs.setMessage(alertMessage);
				// The dialog's only button starts the request; the answer arrives later in
				// onRequestPermissionsResult under code 101.
				bs.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						requestStoragePermissions();
					}
				});
				bs.show();

			}
		} else {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, MainMenuActivity.class);
			startActivity(intent);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action; any other item goes to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 101 is the one passed in requestStoragePermissions, so grantResults follows
			// that array's order: index 0 is write storage, 1 read storage, 2 phone state, 3 Wi-Fi
			// state, 4 internet, 5 network state.
			case 101: {
				// 接受到使用者授予的存取權(requestCode)後的動作。
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) &&
						(grantResults[2] == PackageManager.PERMISSION_GRANTED) && (grantResults[3] == PackageManager.PERMISSION_GRANTED) && (grantResults[4] == PackageManager.PERMISSION_GRANTED) &&
						(grantResults[5] == PackageManager.PERMISSION_GRANTED)) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, MainMenuActivity.class);
					startActivity(intent);
				} else {
					// Each call is true when the system would show a rationale for that
					// permission; the next six lines invert them, so noRationaleN true means no
					// rationale for permission N.
					Boolean noRationale1 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					Boolean noRationale2 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
					Boolean noRationale3 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
					Boolean noRationale4 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_WIFI_STATE);
					Boolean noRationale5 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET);
					Boolean noRationale6 = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE);
					noRationale1 = !noRationale1;
					noRationale2 = !noRationale2;
					noRationale3 = !noRationale3;
					noRationale4 = !noRationale4;
					noRationale5 = !noRationale5;
					noRationale6 = !noRationale6;
					// If none of the six would show a rationale, no dialog appears and the user
					// stays on this screen, where the OK button still leads to settings.
					if ((noRationale1) && (noRationale2) && (noRationale3) && (noRationale4) && (noRationale5) && (noRationale6)) {
						return;
					}
					String alertMessage = getResources().getString(R.string.REQUEST_APP_PERMISSION_BY_SELF);
					AlertDialog.Builder bs = new AlertDialog.Builder(MainActivity.this);
					bs.setTitle(R.string.MESSAGE_TITLE_INFO);
					bs.setMessage(alertMessage);
					bs.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Opens this app's own page in system settings, addressed by a
							// "package:" URI built from getPackageName(), where permissions can be
							// granted by hand.
							Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",Uri.fromParts("package", getPackageName(), null));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
					bs.show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void setupOkButton(){
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The check runs at click time, so permissions granted in settings since onCreate
				// send the user to the menu instead.
				if (!hasAllPermissions()) {
					Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",Uri.fromParts("package", getPackageName(), null));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(v.getContext(), MainMenuActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Checks against the application context; true only when all six results equal
	 * PERMISSION_GRANTED, so a single denial yields false.
	 */
	private boolean hasAllPermissions(){
		// 檢查是否擁有以下必要的存取權（R/W/P）
		Boolean isAllowRW1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		Boolean isAllowRW2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		Boolean isAllowRW3 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		Boolean isAllowRW4 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
		Boolean isAllowRW5 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
		Boolean isAllowRW6 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;

		if ((isAllowRW1) && (isAllowRW2) && (isAllowRW3) && (isAllowRW4) && (isAllowRW5) && (isAllowRW6)) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Requests the same six permissions hasAllPermissions checks, not only storage, in the order
	 * onRequestPermissionsResult indexes, under code 101.
	 */
	private void requestStoragePermissions() {
		// 如果使用者尚未明確取得這些權限，
		// 就請他們允許。

		ActivityCompat.requestPermissions(MainActivity.this,
				new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE,
						Manifest.permission.ACCESS_WIFI_STATE,
						Manifest.permission.INTERNET,
						Manifest.permission.ACCESS_NETWORK_STATE,
				}, 101);

	}

	// 取得作業系統主版本號
	public static int getMajorVersion() {
		// Keeps the release text up to its first dot: "8.1.0" becomes "8", giving 8. For "10" with
		// no dot, substring throws, the catch leaves the full "10" from the line before, and the
		// result is 10.
		String versionString = "";
		try {
			versionString = String.valueOf(Build.VERSION.RELEASE);
			versionString = versionString.substring(0, versionString.indexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Integer.valueOf(versionString);
	}


}
