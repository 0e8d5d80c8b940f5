/*
 * Checks runtime permissions before a feature runs. requestAudioPermissions and
 * requestCameraPermissions return true when nothing needs asking. Otherwise they start a system
 * request and return false, and the answer arrives in onRequestPermissionsResult. Subclasses
 * override onPermissionCheckDone, which gets 0 when every requested permission was granted. It
 * gets 1 when the settings dialog, shown after a denial, is dismissed.
 */
package making.mf.com.momo.acts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests runtime permissions and points to the app settings when they are denied.
 */
public class CheckPermissionsActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    private AlertDialog permissionDialog;
    private String[] requiredPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private String[] audioPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private String[] cameraPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * A permission is pending when it is not granted, or when the system asks for a rationale.
     * Example with the camera set: camera granted and storage refused once gives a list with only
     * the two storage entries.
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> permissionList = new ArrayList<>();
        boolean isGranted, isNeedShow;
        for (String permission : permissions) {
            isGranted = (ContextCompat.checkSelfPermission(CheckPermissionsActivity.this, permission) == PackageManager.PERMISSION_GRANTED);
            isNeedShow = ActivityCompat.shouldShowRequestPermissionRationale(CheckPermissionsActivity.this, permission);
            if (!isGranted || isNeedShow)
                permissionList.add(permission);
        }
        return permissionList;
    }

    /**
     * Built once and reused. It is not cancelable, so the user must pick a button. Either button
     * dismisses it, and every dismissal reports type 1, even right after the settings page was
     * opened.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setNegativeButton("取消", null);
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings();
                }
            });
            builder.setCancelable(false);
            permissionDialog = builder.create();
            permissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onPermissionCheckDone(1);
                }
            });
        }
        permissionDialog.setMessage(Html.fromHtml("当前功能缺少使用权限。<br>" +
                "请点击'设置'-'权限'-打开管理所需权限。"));
        permissionDialog.show();
    }

    private void openAppSettings() {
        // Opens the system details page for this package, where permissions can be switched on by
        // hand.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Empty hook for subclasses: 0 means all granted, 1 means the settings dialog closed.
     */
    protected void onPermissionCheckDone(int type) {

    }

    /**
     * An empty array counts as all granted; the result callback filters out that case before
     * calling this.
     */
    protected boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Returns true only when nothing is pending, so the caller may go ahead at once. False means
     * it must wait for onPermissionCheckDone.
     */
    public boolean requestAudioPermissions() {
        List<String> permissionList = getDeniedPermissions(audioPermissions);
        if (permissionList != null && permissionList.size() > 0) {
            ActivityCompat.requestPermissions(CheckPermissionsActivity.this,
                    permissionList.toArray(new String[permissionList.size()]), 0);
            return false;
        } else
            return true;
    }

    /**
     * Same flow as the audio request, over the storage and camera set.
     */
    public boolean requestCameraPermissions() {
        List<String> permissionList = getDeniedPermissions(cameraPermissions);
        if (permissionList != null && permissionList.size() > 0) {
            ActivityCompat.requestPermissions(CheckPermissionsActivity.this,
                    permissionList.toArray(new String[permissionList.size()]), 0);
            return false;
        } else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request helpers use code 0, so this callback cannot tell an audio request from a
        // camera request.
        // Empty results mean the request was interrupted: neither granted nor denied.
        if (requestCode == 0 && grantResults.length > 0) {
            // A single refusal among several grants is enough to show the settings dialog.
            if (!allGranted(grantResults))
                showPermissionDialog();
            else
                onPermissionCheckDone(0);
        }

    }
}
