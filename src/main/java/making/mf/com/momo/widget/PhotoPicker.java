package making.mf.com.momo.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera or picks one from the gallery, started from the activity with
 * request codes 3023 (camera), 3021 (gallery) and 3025 (gallery through the document picker when
 * no gallery app answers). The host forwards its results to onActivityResult, which hands the
 * callback a bitmap and a plain local file path (no "file://"). Other codes and cancels are
 * ignored.
 */
public class PhotoPicker {
    public static final int REQUEST_GALLERY = 3021;
    public static final int REQUEST_CAMERA = 3023;
    public static final int REQUEST_CONTENT = 3025;
    // the bitmap handed back is sampled down to at most about this many pixels a side
    private static final int MAX_SIDE = 1024;

    private final Activity activity;
    private final PickCallback<Bitmap, String> callback;

    public PhotoPicker(Activity activity, PickCallback<Bitmap, String> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The camera app returns its shot as the "data" bitmap of the result; it is saved to a file.
     */
    public void openCamera() {
        start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public void openGallery() {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery pick is tried first; the document picker is used only when nothing answers
        // ACTION_PICK.
        if (pick.resolveActivity(activity.getPackageManager()) != null) {
            start(pick, REQUEST_GALLERY);
        } else {
            start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CONTENT);
        }
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles the intent
            callback.onError(requestCode, e.getMessage());
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the host forward every result here; foreign codes are ignored.
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA && requestCode != REQUEST_CONTENT) {
            return;
        }
        // A cancel or an empty result gives no callback at all.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            String path;
            Bitmap bitmap;
            if (requestCode == REQUEST_CAMERA) {
                // Without EXTRA_OUTPUT the camera app returns only a small bitmap in this extra,
                // so it is written out as JPEG (quality 90) to have a path.
                bitmap = data.getParcelableExtra("data");
                File file = newFile();
                OutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                path = file.getAbsolutePath();
            } else {
                path = toLocalPath(data.getData());
                bitmap = decode(path);
            }
            callback.onResult(bitmap, path);
        } catch (Exception e) {
            callback.onError(requestCode, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A file:// uri is its own path; any other uri (content://) is copied into the cache dir.
     */
    private String toLocalPath(Uri uri) throws Exception {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = newFile();
        InputStream in = activity.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    private File newFile() {
        // Named by the current time in milliseconds, in the cache dir.
        return new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles until the longest side fits, e.g. 4000x3000 needs a sample of 4 and gives
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
