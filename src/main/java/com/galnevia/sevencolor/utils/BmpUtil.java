/*
 * Bitmap helpers. getCleanBmp draws a white label image sized to a screen type, with the MAC as a
 * centered QR code, an optional card name at the top left and red MAC/count text near the bottom.
 * Other methods decode resources at their file's pixel size, write bitmaps as PNG files, and draw
 * one bitmap onto a mutable copy of another.
 */
package com.galnevia.sevencolor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.galnevia.sevencolor.R;
import com.sl.comm.ScreenType;
import com.yt.android.zxing.encode.EncodeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BmpUtil {

    @SuppressLint("ResourceType")
    private static Bitmap createQr(String url) {
        EncodeHelper encodeHelper = new EncodeHelper();
        return encodeHelper.encodeQr(url, 300, 300);
    }

    /**
     * The QR is centered by integer division; on an 800x480 screen a 300x300 code lands at (250,
     * 90). The card name uses the default black paint at baseline y 32, so 30-pixel text stays
     * inside the top edge.
     */
    public static Bitmap getCleanBmp(Context context, String mac, ScreenType screenType, int count, String cardName) {
        Bitmap cleanQr = createQr(mac);
        Bitmap newbmp = Bitmap.createBitmap(screenType.getWidth(), screenType.getHeight(), Bitmap.Config.ARGB_8888);
        newbmp.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(newbmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setFilterBitmap(true);
        p.setDither(true);
        canvas.drawBitmap(cleanQr, (newbmp.getWidth() - cleanQr.getWidth()) / 2, (newbmp.getHeight() - cleanQr.getHeight()) / 2, p);

        p.setTextSize(30f);
        if (!TextUtils.isEmpty(cardName)) {
            canvas.drawText(cardName, 2f, 32f, p);
        }

        TextPaint textPaint = new TextPaint();  //设置画笔
        //这里设置字体
        textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "bmpfont.ttf"));
        textPaint.setARGB(255, 255, 0, 0);  //设置画笔的颜色
        textPaint.setTextSize(30f);  //设置画笔的文字大小
        textPaint.setAntiAlias(true);  //设置画笔的为抗锯齿
        textPaint.setDither(true);  //设置画笔为抖动
        textPaint.setFilterBitmap(true);  //设置为可过滤的
        Rect textBounds = new Rect();
        String showName = "";
        // A count of 0 draws the MAC alone; otherwise the newline makes StaticLayout put the count
        // on a second line.
        if (count != 0) {
            showName = mac + "\n" + count;
        } else {
            showName = mac;
        }
        textPaint.getTextBounds(showName, 0, showName.length(), textBounds);
        // Places the text block's top 108 pixels above the bottom; for a 480-pixel height that is
        // y 372, enough room for two 30-pixel lines.
        float offy = newbmp.getHeight()-108;
        Log.w("BmpUtil", "offy " + offy);

        // Layout width equals the screen width, so ALIGN_CENTER centers each line horizontally
        // across the whole image.
        StaticLayout staticLayout = new StaticLayout(showName, textPaint, screenType.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);

        // save/restore keeps the translation from affecting anything drawn on this canvas
        // afterwards.
        canvas.save();  //保存画布
        canvas.translate(0, offy);//设置整个画布的位移

        staticLayout.draw(canvas);//staticLayout的draw()方法实际上就像canvas.drawText()一样，都是在canvas上直接画了一个文字

        canvas.restore();  //恢复之前保存的画布
        //保存画布后一直到恢复画布之间，只要增加位移大小，那么画布整体就在原来基础上增加位移商都（这种方法也适用于画布的缩放、旋转、错切等）
        return newbmp;
    }

    /**
     * Setting the target density to the resource's own density with scaling off decodes the image
     * at its file's pixel size, whatever the device density.
     */
    public static Bitmap getBitmap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        options.inTargetDensity = value.density;
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Creates missing parent folders and the file, then overwrites it as PNG, where the quality
     * value has no effect because PNG is lossless. IO errors are caught and not reported to the
     * caller.
     */
    public static void saveBitmap(Bitmap b, String strFilePath) {
        try {
            File f = new File(strFilePath);
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
            FileOutputStream fOut = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
        }
    }


    /**
     * Names the file by the current millisecond time under external storage and returns it even if
     * writing failed, since the File object exists before the write.
     */
    public static File bitmapChangeFile(Bitmap bitmap) {
        File file = null;
        FileOutputStream out = null;
        try {
            file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    @SuppressLint("ResourceType")
    public static Bitmap getCardBmp(Context context, Bitmap thumbBmp, Bitmap entryBmp, int width, int height) {
        Bitmap bitmap;
        if (thumbBmp == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            TypedValue value = new TypedValue();
            context.getResources().getValue(R.mipmap.ic_empty, value, true);
            options.inTargetDensity = value.density;
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_empty, options).copy(Bitmap.Config.ARGB_8888, true);
        } else {
            bitmap = thumbBmp.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setFilterBitmap(true);
        p.setDither(true);
        canvas.drawBitmap(entryBmp, width, height, p);
        canvas.save();
        return bitmap;
    }
}
