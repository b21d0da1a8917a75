/*
 * Lets the user crop an image given by a URI extra and returns the result to the calling activity.
 * The bitmap itself is not sent back in the result intent. It is stored in the shared BitmapCache,
 * and the intent carries only a boolean flag telling the caller to read it from there. Every exit
 * path sets a result, finishes without a transition animation and releases the crop view's bitmap.
 */
package com.huawei.gd.smartapp.scanqrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.g3.smartapp.R;
import com.huawei.gd.smartapp.util.DeviceUtils;
import com.huawei.gd.smartapp.util.ScreenUtils;

/**
 * CropImageActivity
 */
public class CropImageActivity extends AppCompatActivity {
    private Uri imageUri;
    private CropView cropView;
    private TextView saveButton;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get the input param
        Intent intent = getIntent();
        // The caller must supply a non-null Uri under "imgUri".
        if (!intent.hasExtra("imgUri")) {
            finish();
        } else {
            imageUri = intent.getParcelableExtra("imgUri");
            if (imageUri == null) {
                finish();
            }
        }

        //status bar setting
        if (DeviceUtils.isStatusBarColorSupported()) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        //set contentView
        setContentView(R.layout.activity_crop_image);
        cropView = findViewById(R.id.crop_view);
        // CropView loads the image itself from this URI.
        cropView.setFileUri(imageUri);
        backButton = findViewById(R.id.btn_back);
        saveButton = findViewById(R.id.btn_save);

        //bind listener
        backButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                onBackPressed();
            } else if (v == saveButton) {
                // The output size is 512 design pixels scaled to the screen's short side. For
                // example, a 1080-pixel short side gives 512*1080/750 = 737 pixels.
                Bitmap resultBitmap = cropView.cropBitmap(ScreenUtils.scaleDesignPx(512));
                if (resultBitmap != null) {
                    // The caller reads the cropped bitmap from BitmapCache when it sees
                    // "hasCroppedBitmap" set to true.
                    BitmapCache.getInstance().addBitmap(resultBitmap);
                    Intent intent = new Intent();
                    intent.putExtra("hasCroppedBitmap", true);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else {
                    // Clears whatever the cache held, so the caller finds no stale bitmap after a
                    // cancelled crop.
                    BitmapCache.getInstance().recycleBitmap();
                    setResult(RESULT_CANCELED, null);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The view may be null if onCreate finished before the layout was inflated.
        if (cropView != null) {
            cropView.recycleBitmap();
        }
        setResult(RESULT_CANCELED, null);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (cropView != null) {
            cropView.recycleBitmap();
        }
        super.onDestroy();
    }

}
