/*
 * Shows a PDF bundled in the app's assets in a full-screen PDF viewer: the layout comes from
 * setContentLayoutId, the title from init and the loaded viewer from onBaseCreate, and a tap on
 * the top return button finishes the screen.
 */
package com.galnevia.sevencolor.activity.welcome;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.github.barteksc.pdfviewer.PDFView;

/**
 * 说明书
 */

public class DirectionsActivity extends BaseActivity {

    private PDFView pdfView;

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_instructions;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.directions);
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // Above Gingerbread, installs a thread policy that permits everything, so StrictMode flags
        // no disk or network work done on this thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        pdfView = findViewById(R.id.pdfView);
        pdfView = findViewById(R.id.pdfView);
        pdfView.fromAsset("galnevia_7s.pdf").load();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_return) {
            finish();
        }
    }

}
