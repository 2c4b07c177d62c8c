// Stands in for com.github.barteksc.pdfviewer.PDFView of AndroidPdfViewer, which Maven Central does not serve
// (it renders through the native pdfium). This one renders no pages: it reads the PDF and shows its name and page count.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {

        private final String assetName;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        /**
         * Reads the asset and counts its page objects.
         */
        public void load() {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                Matcher matcher = Pattern.compile("/Type\\s*/Page(?!s)").matcher(out.toString("ISO-8859-1"));
                int pages = 0;
                while (matcher.find()) {
                    pages++;
                }
                setText(assetName + ": " + pages + " pages");
            } catch (IOException e) {
                setText(assetName + ": " + e);
            }
        }
    }
}
