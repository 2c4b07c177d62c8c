/*
 * Renders a style's text items over its background picture. getBmp composites the background with
 * each enabled item chosen by the enMark bits, either into a new bitmap or onto a view's canvas;
 * the canvas version also adds a watermark and a frame around one selected item. getshowItem draws
 * each item into its own transparent, picture-sized layer, in a mode chosen by fonttype. Mode 2
 * uses a stretched line bitmap from getItemBmp, mode 1 fits the size to the box, and any other
 * value uses the stored size. getStyle loads a style, its background and its fonts from the
 * database.
 */
package com.galnevia.sevencolor.Temp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.ScreenEnum;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StyleUtil {


    private static final String TAG = "StyleUtil";
    private static final boolean DBG = false;

    /**
     * Draws onto a mutable copy, so temp.bg_bmp itself is not changed. Bits 1, 2, 4, 8 and 16 of
     * enMark enable itemObjs[0] to [4], so enMark 5 draws items 0 and 2. Later items are drawn
     * over earlier ones.
     */
    public static Bitmap getBmp(StyleObj temp) {

        if(temp == null) return null;

        Bitmap bmp = temp.bg_bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp);
        if((temp.enMark & 1) == 1) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[0]);
            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 2) == 2) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[1]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 4) == 4) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[2]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 8) == 8) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[3]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 16) == 16) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[4]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }

        canvas.save();

        return bmp;
    }

    /**
     * Returns null for a disabled item. Otherwise it returns a layer the size of the whole picture
     * with the text already at its box position, so callers draw it at 0,0.
     */
    private static Bitmap getshowItem(StyleObj style, StyleObjItem item ) {

        if(!item.enable) return null;
        //背景透明
        Bitmap bmp = Bitmap.createBitmap(style.pic_w, style.pic_h, Bitmap.Config.ARGB_8888);
        // Starts fully transparent, so after drawing only the text pixels have any alpha.
        bmp.eraseColor(0x00FFFFFF);
        Canvas canvas = new Canvas(bmp);


        int x = item.x;
        int y = item.y;
        int w = item.w;
        int h = item.h;
        TextPaint textPaint =  new TextPaint();
        textPaint.setTextSize(item.size);
        Typeface fonts = style.getTypeface(item.font_name);
        textPaint.setTypeface(fonts);
        int color = StyleColor.getColor(item.color);
        textPaint.setColor(color);
        textPaint.setFakeBoldText(item.FakeBold);
        String value = item.value;
        int alignment = item.alignment;
        // w is the right edge, so this is the box width that the text is measured against and
        // wrapped to.
        int len_width = w - x;
        float len =  Layout.getDesiredWidth(item.value,textPaint);


        StaticLayout staticLayout;
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        int textSize = item.size;
        // Mode 2 skips the Layout alignment mapping; getItemBmp handles alignment itself, and the
        // result is placed at the box's top-left corner.
        if(item.fonttype == 2) {
            Bitmap item_bmp = getItemBmp(textPaint, len_width, item);
            canvas.drawBitmap(item_bmp, x, y, null);

        } else {
            if(item.fonttype == 1) {
                if (alignment == 1) {
                    align = Layout.Alignment.ALIGN_CENTER;
                } else if (alignment == 2) {
                    align = Layout.Alignment.ALIGN_RIGHT;
                }

                // getsize measures the whole value as one piece and lowers the size one step at a
                // time until it fits the box width. It also leaves textPaint set to the size it
                // returns.
                if (len > len_width) {//计算合适的字体大小
                    textSize = getsize(item.value, item.size, item.w - item.x, textPaint);
                }

                String[] values = item.value.split("\n");
                int area_h = textSize * values.length;
                int height = h - y;
                if (area_h > height) {
                    // For example, with a height of 100, three lines and a size of 40, the lines
                    // need 120, so textSize becomes 33.
                    textSize = height / values.length;
                }
                // Centers the block vertically. For example, y=20, height 100, textSize 30 and two
                // lines give start_h 40.
                int start_h = y + (height - (textSize * values.length)) / 2;

                // The paint must be updated here because the height check may have lowered
                // textSize below the size the paint was left at.
                textPaint.setTextSize(textSize);

                // Nothing is drawn when the box has no width or when the centered start is at or
                // below the bottom edge.
                if (w > x && h > start_h) {
                    // StaticLayout wraps at len_width and aligns each line within that width. The
                    // translate moves the origin to the box so the layout can draw from 0,0, and
                    // the reverse translate restores the canvas.
                    staticLayout = new StaticLayout(value, textPaint, len_width,
                            align, 1.0F, 0.0F, false);
                    //将字符串换行
                    canvas.translate(x, start_h);
                    staticLayout.draw(canvas);
                    canvas.translate(-x, -start_h);
                }
            } else {
                if (alignment == 1) {
                    align = Layout.Alignment.ALIGN_CENTER;
                } else if (alignment == 2) {
                    align = Layout.Alignment.ALIGN_RIGHT;
                }
                if(item.w > item.x  && item.h > item.y ) {

                    // area_type 1 centers the block vertically at the stored size. For example, y
                    // 20, h 220, size 40 and three lines start at 20 + (200 - 120) / 2 = 60.
                    // area_type 0 draws from the top edge. In this mode the size is never fitted
                    // to the box.
                    if (item.area_type == 1) {
                        String[] values = item.value.split("\n");
                        int area_h = item.size * values.length;
                        int start_h = h - y;
                        if (area_h < start_h) {
                            y += (start_h - (item.size * values.length)) / 2;
                        }
                        staticLayout = new StaticLayout(value, textPaint, len_width,
                                align, 1.0F, 0.0F, false);
                        //将字符串换行
                        canvas.translate(x, y);
                        staticLayout.draw(canvas);
                        canvas.translate(-x, -y);
                    } else {
                        staticLayout = new StaticLayout(value, textPaint, item.w - item.x,
                                align, 1.0F, 0.0F, false);
                        //将字符串换行
                        canvas.translate(item.x, item.y);
                        staticLayout.draw(canvas);
                        canvas.translate(-item.x, -item.y);
                    }
                }
            }
        }

        canvas.save();

        int mWidth = bmp.getWidth();
        int mHeight = bmp.getHeight();
        // One int per pixel of the whole picture, so each enabled item allocates a full-size array
        // here.
        int[] mPixel = new int[mWidth * mHeight];

        // every non-transparent pixel gets the plain text color
        bmp.getPixels(mPixel, 0, mWidth, 0, 0, mWidth, mHeight);
        for (int i = 0; i < mWidth * mHeight; i++) {
            int a = mPixel[i] & 0xFF000000;

            if (a != 0x0) {
                mPixel[i] = color;
            }
        }
        // Pixels with any alpha now carry the item color as it is, so the partial coverage of
        // antialiased edges is lost.
        bmp =  Bitmap.createBitmap(mPixel, bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);

        return bmp;

    }

    /**
     * Uses the same layout rules as getshowItem but draws straight onto the given canvas, with no
     * separate layer and no recoloring pass.
     */
    private static void showItem(Canvas canvas, StyleObj style, StyleObjItem item ) {

        if(!item.enable) return ;

        int x = item.x;
        int y = item.y;
        int w = item.w;
        int h = item.h;
        TextPaint textPaint =  new TextPaint();
        textPaint.setTextSize(item.size);
        Typeface fonts = style.getTypeface(item.font_name);
        textPaint.setTypeface(fonts);
        textPaint.setColor(StyleColor.getColor(item.color));
        textPaint.setFakeBoldText(item.FakeBold);
        String value = item.value;
        int alignment = item.alignment;
        int len_width = w - x;
        float len =  Layout.getDesiredWidth(item.value,textPaint);


        StaticLayout staticLayout;
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        int textSize = item.size;
        if(item.fonttype == 2) {
            Bitmap bmp = getItemBmp(textPaint, len_width, item);
            canvas.drawBitmap(bmp, x, y, null);

        } else {
            if(item.fonttype == 1) {
                if (alignment == 1) {
                    align = Layout.Alignment.ALIGN_CENTER;
                } else if (alignment == 2) {
                    align = Layout.Alignment.ALIGN_RIGHT;
                }

                if (len > len_width) {//计算合适的字体大小
                    textSize = getsize(item.value, item.size, item.w - item.x, textPaint);
                }

                String[] values = item.value.split("\n");
                int area_h = textSize * values.length;
                int height = h - y;
                if (area_h > height) {
                    textSize = height / values.length;
                }
                int start_h = y + (height - (textSize * values.length)) / 2;

                textPaint.setTextSize(textSize);

                if (w > x && h > start_h) {
                    staticLayout = new StaticLayout(value, textPaint, len_width,
                            align, 1.0F, 0.0F, false);
                    //将字符串换行
                    canvas.translate(x, start_h);
                    staticLayout.draw(canvas);
                    canvas.translate(-x, -start_h);
                }
            } else {
                if (alignment == 1) {
                    align = Layout.Alignment.ALIGN_CENTER;
                } else if (alignment == 2) {
                    align = Layout.Alignment.ALIGN_RIGHT;
                }
                if(item.w > item.x  && item.h > item.y ) {

                    if (item.area_type == 1) {
                        String[] values = item.value.split("\n");
                        int area_h = item.size * values.length;
                        int start_h = h - y;
                        if (area_h < start_h) {
                            y += (start_h - (item.size * values.length)) / 2;
                        }
                        staticLayout = new StaticLayout(value, textPaint, len_width,
                                align, 1.0F, 0.0F, false);
                        //将字符串换行
                        canvas.translate(x, y);
                        staticLayout.draw(canvas);
                        canvas.translate(-x, -y);
                    } else {
                        staticLayout = new StaticLayout(value, textPaint, item.w - item.x,
                                align, 1.0F, 0.0F, false);
                        //将字符串换行
                        canvas.translate(item.x, item.y);
                        staticLayout.draw(canvas);
                        canvas.translate(-item.x, -item.y);
                    }
                }
            }
        }

    }

    /**
     * Draws each line of value at a fixed pitch of item.size into a bitmap bmp_w wide, stretches
     * it vertically by font_lashen and recolors it like getshowItem. Two lines at size 64 give a
     * 128-pixel-high bitmap, which font_lashen 3.0 turns into 384. The caller draws it from the
     * box's top-left corner, so it can reach past h.
     */
    private static Bitmap getItemBmp(TextPaint paint, int bmp_w, StyleObjItem item) {
        String[] str = item.value.split("\n");
        int color = StyleColor.getColor(item.color);
        Log.w(TAG, "color = " +color);
        float ascent = 0;
        int bmp_h1 = 0;
        Paint.FontMetrics fm = paint.getFontMetrics();
        //取大的高度为基准
        bmp_h1 = (int) Math.ceil(fm.bottom - fm.top);
        //实际使用的
        bmp_h1 = item.size;

        Bitmap bmp = Bitmap.createBitmap(bmp_w, bmp_h1 * str.length, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0x00FFFF00);
        Canvas canvasTemp = new Canvas(bmp);

        // Baseline of the first line is the line height minus half the descent. Size 64 with a
        // descent of 15 gives 56.5, which is cast to 56.
        ascent = bmp_h1 - (fm.descent / 2.0f);

        // The paint alignment sets what the x argument anchors: 0 anchors the left end at 0, 1 the
        // center at bmp_w/2, and 2 the right end at bmp_w. Any other value leaves the bitmap
        // empty.
        if(item.alignment == 0) {
            paint.setTextAlign(Paint.Align.LEFT);

            int y1 = (int)ascent;
            for(int i = 0; i < str.length; i++) {
                canvasTemp.drawText(str[i], 0, y1, paint);
                y1 += bmp_h1;
            }
        } else if(item.alignment == 1) {
            paint.setTextAlign(Paint.Align.CENTER);
            int y1 = (int)ascent;
            for(int i = 0; i < str.length; i++) {
                canvasTemp.drawText(str[i], bmp_w/2, y1, paint);
                y1 += bmp_h1;
            }
        } else if(item.alignment == 2) {
            paint.setTextAlign(Paint.Align.RIGHT);
            int y1 = (int)ascent;
            for(int i = 0; i < str.length; i++) {
                canvasTemp.drawText(str[i], bmp_w, y1, paint);
                y1 += bmp_h1;
            }
        }
        canvasTemp.save();
        Matrix matrix = new Matrix();
        /**
         * matrix.postScale(float sx,float sy)
         * sx,sy分别为x,y方向上的变量，1表示不变，小于1为缩小，大于1为放大
         */
        matrix.postScale(1,(float)item.font_lashen);
        // Scales only y. The filter flag smooths the stretch, and the recoloring pass below turns
        // any partly covered pixel solid.
        bmp = Bitmap.createBitmap(bmp, 0,0,bmp_w , bmp_h1 * str.length,matrix,true);



        int mWidth = bmp.getWidth();
        int mHeight = bmp.getHeight();
        int[] mPixel = new int[mWidth * mHeight];

        bmp.getPixels(mPixel, 0, mWidth, 0, 0, mWidth, mHeight);
        for (int i = 0; i < mWidth * mHeight; i++) {
            int a = mPixel[i] & 0xFF000000;

            if (a != 0x0) {
                mPixel[i] = color;
            }
        }
        bmp =  Bitmap.createBitmap(mPixel, bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);

        return bmp;
    }

    /**
     * Returns size unchanged when len is zero or negative. Otherwise it lowers size by one until
     * the measured width is at most len. textPaint must already be set to size, because the first
     * measurement uses the paint as given, and it is left at the returned size.
     */
    private static int getsize(String value, int size, int len, TextPaint textPaint) {
        if(len <= 0) {
            return size;
        }
        float textWidth =  Layout.getDesiredWidth(value,textPaint);
        while(textWidth > len) {
            size --;
            textPaint.setTextSize(size);
            textWidth =  Layout.getDesiredWidth(value,textPaint);
        }
        return size;
    }


    /**
     * Draws a full preview onto the given canvas: the background, the enabled items as in the
     * other getBmp, the watermark at wmark_left and wmark_top, and a frame around itemObjs[index].
     * The frame is drawn even when that item is disabled, so index must be valid for itemObjs. The
     * result goes to the canvas; the return value is null.
     */
    protected static Bitmap getBmp(Canvas canvas, StyleObj temp, int index) {

        if(temp == null) return null;
        canvas.drawBitmap(temp.bg_bmp, 0, 0, null);
        if((temp.enMark & 1) == 1) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[0]);
            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 2) == 2) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[1]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 4) == 4) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[2]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 8) == 8) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[3]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if((temp.enMark & 16) == 16) {

            Bitmap show_bmp = getshowItem(temp, temp.itemObjs[4]);

            if(show_bmp != null) {
                canvas.drawBitmap(show_bmp, 0, 0, null);
            }
        }
        if(temp.bmp_wmark != null) {
            canvas.drawBitmap(temp.bmp_wmark, temp.wmark_left, temp.wmark_top, null);
        }
        // frame around the selected item
        TextPaint textPaint = new TextPaint();
        // The item's w and h are edge coordinates, so they are passed as the right and bottom
        // sides.
        drawRectangle(canvas, temp.itemObjs[index].x, temp.itemObjs[index].y, temp.itemObjs[index].w,
                temp.itemObjs[index].h, textPaint);

        return null;
    }

    /**
     * Draws one item at its stored size straight onto the canvas, with no size fitting and no
     * recoloring. When flag is set, a frame is drawn first.
     */
    private static void showItemObj(Canvas canvas, StyleObj style, StyleObjItem item, boolean flag) {

        if(!item.enable) return ;

        int x = item.x;
        int y = item.y;
        int w = item.w;
        int h = item.h;
        TextPaint textPaint =  new TextPaint();
        if(flag) {
            drawRectangle(canvas, item.x, item.y, item.w, item.h, textPaint);
        }
        textPaint.setTextSize(item.size);
        Typeface fonts = style.getTypeface(item.font_name);
        textPaint.setTypeface(fonts);
        textPaint.setColor(StyleColor.getColor(item.color));
        textPaint.setFakeBoldText(item.FakeBold);
        String value = item.value;
        int alignment = item.alignment;

        if(item.fonttype == 2) {
            Bitmap bmp = getItemBmp(textPaint, w - x, item);
            canvas.drawBitmap(bmp, x, y, null);

        } else {

            StaticLayout staticLayout;
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;

            if(alignment == 1) {
                align = Layout.Alignment.ALIGN_CENTER;
            } else if(alignment == 2) {
                align = Layout.Alignment.ALIGN_RIGHT;
            }

            if(item.w > item.x  && item.h > item.y ) {

                if (item.area_type == 1) {
                    String[] values = item.value.split("\n");
                    int area_h = item.size * values.length;
                    int start_h = h - y;
                    if (area_h < start_h) {
                        y += (start_h - (item.size * values.length)) / 2;
                    }
                    staticLayout = new StaticLayout(value, textPaint, w - x,
                            align, 1.0F, 0.0F, false);
                    //将字符串换行
                    canvas.translate(x, y);
                    staticLayout.draw(canvas);
                    canvas.translate(-x, -y);
                } else {
                    staticLayout = new StaticLayout(value, textPaint, item.w - item.x,
                            align, 1.0F, 0.0F, false);
                    //将字符串换行
                    canvas.translate(item.x, item.y);
                    staticLayout.draw(canvas);
                    canvas.translate(-item.x, -item.y);
                }
            }
        }



    }

    /**
     * Draws a frame in a fixed green, with each side drawn twice one pixel apart. It sets the
     * paint's color, so a caller that reuses the paint must set its own color afterwards, as
     * showItemObj does.
     */
    private static void drawRectangle(Canvas canvas, float left, float top, float right, float bottom, TextPaint textPaint) {

        textPaint.setColor(0xFF27CB1F);
        canvas.drawLine(left, top, right, top, textPaint);
        canvas.drawLine(left + 1, top + 1, right - 1, top + 1, textPaint);
        canvas.drawLine(right, top, right, bottom, textPaint);
        canvas.drawLine(right - 1, top, right - 1, bottom - 1, textPaint);
        canvas.drawLine(right, bottom, left, bottom, textPaint);
        canvas.drawLine(right - 1, bottom - 1, left - 1, bottom - 1, textPaint);
        canvas.drawLine(left, bottom, left, top, textPaint);
        canvas.drawLine(left - 1, bottom, left - 1, top, textPaint);

    }

    /**
     * Current local time to the second as yyyyMMddHHmmss, so two calls within the same second give
     * the same id.
     */
    public static String getStyleId(){
        return new SimpleDateFormat("yyyyMMddHHmmss").format(
                new Date(System.currentTimeMillis()));
    }

    /**
     * Looks up the style by id and loads its background picture at the ScreenEnum size. It then
     * attaches the app's font list and that background before returning the style.
     */
    public static StyleObj getStyle(Context context, DB db, ScreenEnum screenenum, String styleid){
        StyleObj style = DBStyle.queryByTempId(db, styleid);
        Bitmap bm_bg = DBPic.getBmpByPicID(db, screenenum.width, screenenum.height,
                style.getPicId());
        style.setList_font(Utils.getList_font(context));
        style.setBgBmp(bm_bg);

        return style;
    }

}
