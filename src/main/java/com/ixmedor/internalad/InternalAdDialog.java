package com.ixmedor.internalad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Full-screen dialog that shows an ad's unzipped image from "<externalCache>/InternalAd/<id>/",
 * with the given bitmap as its close control. A tap on the ad reports onClick; closing reports
 * onFinish(true).
 */
public class InternalAdDialog extends Dialog {

    public InternalAdDialog(JSONObject adDataObject, Context context, Bitmap closeBitmap, final InternalAdCallback callback) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setContentView(R.layout.internal_ad_dialog);
        // Neither the back key nor a touch outside can close the dialog, so the close image is the
        // way out that reports onFinish(true).
        setCancelable(false);

        ImageView adImage = findViewById(R.id.internal_ad_image);
        // A missing "id" gives 0, so the folder is InternalAd/0. An absent or empty folder leaves
        // the image blank.
        adImage.setImageBitmap(loadAdImage(new File(context.getExternalCacheDir(), "InternalAd/" + adDataObject.optInt("id"))));
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick();
            }
        });

        ImageView closeImage = findViewById(R.id.internal_ad_close);
        // When no bitmap is given, the layout's own close image stays.
        if (closeBitmap != null) {
            closeImage.setImageBitmap(closeBitmap);
        }
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onFinish(true);
            }
        });
    }

    /**
     * The first file, by name, that decodes as an image; subfolders are searched too.
     */
    private static Bitmap loadAdImage(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        // listFiles order is unspecified. Sorting by path makes the chosen image the same on every
        // device.
        Arrays.sort(files);
        for (File file : files) {
            // Files that don't decode, such as a text file, give null and are passed over. Folders
            // are searched depth first.
            Bitmap bitmap = file.isDirectory() ? loadAdImage(file) : BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }
}
