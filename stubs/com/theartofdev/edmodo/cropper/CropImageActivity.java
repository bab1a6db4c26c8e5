// Stand-in for the Android Image Cropper (com.theartofdev.edmodo:android-image-cropper): a small working replacement; the whole image is the crop.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows no crop screen, unlike the library's activity, where the user picks an area: it stores the
 * whole image as a JPEG cache file and finishes at once with its Uri or the error.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try {
            File out = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(toJpeg(source));
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }

    /** The image re-encoded as JPEG when it decodes, else its bytes as they are. */
    private byte[] toJpeg(Uri source) throws IOException {
        if (source == null) throw new IOException("no image uri given");
        byte[] bytes;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException("cannot open " + source);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
            bytes = buffer.toByteArray();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) return bytes;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg) ? jpeg.toByteArray() : bytes;
    }
}
