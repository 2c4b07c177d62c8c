/*
 * Edits the text items of a StyleObj with a set of controls above a StyleViewDisplay preview.
 * setStyleObj must be called first: it sizes the preview, fills the font list and selects the
 * first named item, and updateView then copies that item's fields into the controls. Control
 * listeners, drag and pinch gestures and the effect dialog write straight into the selected
 * StyleObjItem and redraw the preview, and many of them call updateView again to keep the controls
 * in step. The float fields itemx to itemh shadow the item's box during gestures, so they are
 * reloaded whenever the selection or the box changes in another way. Background-image and
 * double-tap requests go out through TempOnClick.
 */
package com.galnevia.sevencolor.Temp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.obj.FontObj;
import com.galnevia.sevencolor.view.ToastView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener in three roles: radio groups for item, color and alignment choices,
 * checkboxes for the show and bold boxes, and clicks for the font-size and box-size buttons.
 */
public class StyleView extends LinearLayout implements CheckBox.OnCheckedChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "TempModule";
    private static final boolean DBG = false;

    private Context mContext;
    private LinearLayout ll_tempedit;
    /**
     * Preview that draws tempObj; it is told the selected index and redrawn after each edit.
     */
    private StyleViewDisplay displayview;

    private Button btn_bgbmp;
    private Spinner sp_font;//常规字体,翻转字体,加粗字体
    /**
     * Names of the style's fonts in the same order as tempObj.list_font, backing font_adapter, so
     * spinner positions index into it.
     */
    private List<String> list_font;
    private Button btn_fontsize_add, btn_fontsize_red;
    private TextView tv_fontsize;
    private SeekBar skb_fontsize;

    private CheckBox chb_FakeBold;

    private Button btn_fonttexiao;//字体特效：


    private RadioGroup rgp_msg;
    private CheckBox chb_enable;
    private RadioButton rbt_msg1, rbt_msg2, rbt_msg3, rbt_msg4, rbt_msg5;

    private RadioGroup rgp_pos;
    private RadioButton rbt_pos_left, rbt_pos_right, rbt_pos_middle;

    private RadioGroup rgp_color;
    private RadioButton rbt_color_black, rbt_color_white, rbt_color_red, rbt_color_blue, rbt_color_orange, rbt_color_green, rbt_color_yellow;

    /**
     * Style being edited; null until setStyleObj, and updateView does nothing while it is null.
     */
    private StyleObj tempObj;
    /**
     * Selected item, only ever taken from tempObj.itemObjs; the controls write into it directly.
     */
    private StyleObjItem curr_itemObj;
    /**
     * Index of curr_itemObj in itemObjs, passed to the preview and to DoubleDown.
     */
    private int curr_index = 0;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    private final int ET_X = 1, ET_Y = 2, ET_W = 3;
    /**
     * Float copies of the selected item's x, y, w and h, so drag and pinch steps smaller than a
     * pixel add up before being cut to int; they must be reloaded from the item after any other
     * change to its box.
     */
    private float itemx = 0, itemy = 0, itemw = 0, itemh = 0;
    /**
     * Smallest font size; the size seek bar's progress is size minus this, so progress 0 is size 5
     * and progress 19 is size 24.
     */
    private final int MinFontSize = 5;
    /**
     * Integer tags put on the checkboxes so the shared onCheckedChanged can tell them apart.
     */
    private final int CHB_ENABLE = 6;
    private final int CHB_UnderLine = 7;
    private final int CHB_StrikeThru = 8;
    private final int CHB_FakeBold = 9;
    private final int CHB_ITALIC_LEFT = 10;
    private final int CHB_ITALIC_RIGHT = 11;

    /**
     * Buttons that move the selected item's right edge (w) and bottom edge (h) in steps of 5.
     */
    private ImageView img_wadd, img_wred, img_hadd, img_hred;


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's tag holds a number as a string; its tens digit picks the setting
        // and its ones digit the value.
        RadioButton rbt = findViewById(group.getCheckedRadioButtonId());
        String x_str = (String) rbt.getTag();
        int x = Integer.parseInt(x_str);
        switch (x) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Tags 10 to 14 select item 0 to 4; the box shadows are reloaded before updateView
                // so the next gesture starts from this item's box.
                x -= 10;
                curr_itemObj = tempObj.itemObjs[x];
                itemx = curr_itemObj.x;
                itemy = curr_itemObj.y;
                itemw = curr_itemObj.w;
                itemh = curr_itemObj.h;
                updateView();
                curr_index = x;
                displayview.setIndex(x);
                displayview.invalidate();
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // Tags 20 to 26 become color indexes 0 to 6, the order updateView uses for black,
                // white, red, blue, orange, green and yellow.
                x -= 20;
                curr_itemObj.color = x;
                displayview.invalidate();
                break;
            case 30:
            case 31:
            case 32:
                // Tags 30 to 32 become alignment 0 to 2; updateView reads 0 as left, 1 as middle
                // and anything else as right.
                x -= 30;
                curr_itemObj.alignment = x;
                displayview.invalidate();
                break;

        }
    }

    /**
     * Inflates the styleview layout into this layout, looks up the controls and attaches their
     * listeners; the controls hold no item data until setStyleObj supplies a style.
     */
    public StyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (list_font == null) {
            list_font = new ArrayList<>();
        }
        LayoutInflater.from(context).inflate(R.layout.styleview, this);
        ll_tempedit = findViewById(R.id.ll_temp_edit);
        displayview = findViewById(R.id.temp_view);
        btn_bgbmp = findViewById(R.id.btn_bgbmp);
        btn_bgbmp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background button only forwards to the TempOnClick receiver, when one is
                // set.
                if (tempOnClick != null) {
                    tempOnClick.bmpBtn();
                }
            }
        });
        sp_font = findViewById(R.id.sp_temp_font);
        btn_fontsize_add = findViewById(R.id.btn_font_size_add);
        btn_fontsize_red = findViewById(R.id.btn_font_size_red);
        tv_fontsize = findViewById(R.id.tv_font_size);
        skb_fontsize = findViewById(R.id.skb_font_size);
        chb_FakeBold = findViewById(R.id.chb_FakeBold);
        btn_fonttexiao = findViewById(R.id.btn_font_texiao);
        chb_FakeBold.setOnCheckedChangeListener(this);

        this.btn_fontsize_add.setOnClickListener(this);
        this.btn_fontsize_red.setOnClickListener(this);
        btn_fonttexiao.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w(TAG, "切换特效 ");
                showFontTeXaio();
            }
        });

        rgp_msg = findViewById(R.id.rg_msg);
        chb_enable = findViewById(R.id.chb_show);
        chb_enable.setOnCheckedChangeListener(this);
        rgp_msg.setOnCheckedChangeListener(this);
        rbt_msg1 = findViewById(R.id.rbt_msg1);
        rbt_msg2 = findViewById(R.id.rbt_msg2);
        rbt_msg3 = findViewById(R.id.rbt_msg3);
        rbt_msg4 = findViewById(R.id.rbt_msg4);
        rbt_msg5 = findViewById(R.id.rbt_msg5);


        rgp_pos = findViewById(R.id.rg_pos);
        rbt_pos_left = findViewById(R.id.rbt_pos_left);
        rbt_pos_right = findViewById(R.id.rbt_pos_right);
        rbt_pos_middle = findViewById(R.id.rbt_pos_middle);
        rgp_pos.setOnCheckedChangeListener(this);

        rgp_color = findViewById(R.id.rg_color);
        rbt_color_black = findViewById(R.id.rbt_color_black);
        rbt_color_white = findViewById(R.id.rbt_color_white);
        rbt_color_red = findViewById(R.id.rbt_color_red);
        rbt_color_blue = findViewById(R.id.rbt_color_blue);
        rbt_color_orange = findViewById(R.id.rbt_color_orange);
        rbt_color_green = findViewById(R.id.rbt_color_green);
        rbt_color_yellow = findViewById(R.id.rbt_color_yellow);
        rgp_color.setOnCheckedChangeListener(this);

        // The adapter is bound to list_font itself, so setStyleObj can refill that list and just
        // call notifyDataSetChanged.
        font_adapter = new ArrayAdapter<String>(mContext, R.layout.font_spinner, list_font);
        font_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_font.setAdapter(font_adapter);
        sp_font.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen position's name becomes the selected item's font.
                curr_itemObj.font_name = list_font.get(position);
                updateView();
                displayview.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // These tags must match the cases in onCheckedChanged(CompoundButton), which casts each
        // tag to Integer.
        chb_enable.setTag(CHB_ENABLE);
        chb_FakeBold.setTag(CHB_FakeBold);
        // Both detectors are fed from onTouchEvent: the scale detector resizes the box on pinch,
        // the gesture detector moves it on drag and reports double taps.
        mScaleDetector = new ScaleGestureDetector(context, new SimpleScaleListenerImpl());
        mGestureDetector = new GestureDetector(context, new SimpleGestureListenerImpl());

        img_wadd = findViewById(R.id.img_w_add);
        img_wred = findViewById(R.id.img_w_red);
        img_hadd = findViewById(R.id.img_h_add);
        img_hred = findViewById(R.id.img_h_red);
        img_wadd.setOnClickListener(this);
        img_wred.setOnClickListener(this);
        img_hadd.setOnClickListener(this);
        img_hred.setOnClickListener(this);
    }

    /**
     * Binds a style: the preview takes the picture's pixel size, the spinner its font names and
     * the five item buttons their names. Buttons with an empty name are hidden, and the first
     * named item in order 0 to 4 is checked and selected; at least one item needs a name, or
     * curr_index is still -1 at the itemObjs lookup.
     */
    public void setStyleObj(StyleObj obj) {
        tempObj = obj;
        ViewGroup.LayoutParams params = displayview.getLayoutParams();
        params.width = tempObj.pic_w;
        params.height = tempObj.pic_h;
        displayview.setLayoutParams(params);

        List<FontObj> list_font_local = tempObj.list_font;
        // Cleared and refilled in place because font_adapter holds this same list.
        list_font.clear();
        for (FontObj fontObj : list_font_local) {
            this.list_font.add(fontObj.getName());
        }

        this.font_adapter.notifyDataSetChanged();
        displayview.setTempObj(tempObj);


        rbt_msg1.setText(tempObj.itemObjs[0].name);
        rbt_msg2.setText(tempObj.itemObjs[1].name);
        rbt_msg3.setText(tempObj.itemObjs[2].name);
        rbt_msg4.setText(tempObj.itemObjs[3].name);
        rbt_msg5.setText(tempObj.itemObjs[4].name);

        curr_index = -1;
        if (!TextUtils.isEmpty(tempObj.itemObjs[0].name)) {
            rbt_msg1.setVisibility(View.VISIBLE);
            curr_index = 0;
            // Checking a button in rgp_msg also fires this class's onCheckedChanged, which selects
            // the item by the button's tag.
            rbt_msg1.setChecked(true);
        } else {
            rbt_msg1.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(tempObj.itemObjs[1].name)) {
            rbt_msg2.setVisibility(View.VISIBLE);
            if (curr_index == -1) {
                curr_index = 1;
                rbt_msg2.setChecked(true);
                rgp_msg.check(rbt_msg2.getId());
            }
        } else {
            rbt_msg2.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(tempObj.itemObjs[2].name)) {
            rbt_msg3.setVisibility(View.VISIBLE);
            if (curr_index == -1) {
                curr_index = 2;
                rbt_msg3.setChecked(true);
                rgp_msg.check(rbt_msg3.getId());
            }
        } else {
            rbt_msg3.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(tempObj.itemObjs[3].name)) {
            rbt_msg4.setVisibility(View.VISIBLE);
            if (curr_index == -1) {
                curr_index = 3;
                rbt_msg4.setChecked(true);
            }
        } else {
            rbt_msg4.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(tempObj.itemObjs[4].name)) {
            rbt_msg5.setVisibility(View.VISIBLE);
            if (curr_index == -1) {
                curr_index = 4;
                rbt_msg5.setChecked(true);
            }
        } else {
            rbt_msg5.setVisibility(View.GONE);
        }
        // The chosen item becomes current and its box is copied into the float shadows used by
        // gestures.
        this.curr_itemObj = tempObj.itemObjs[curr_index];
        displayview.setIndex(curr_index);

        itemx = curr_itemObj.x;
        itemy = curr_itemObj.y;
        itemw = curr_itemObj.w;
        itemh = curr_itemObj.h;
        // area_type 0 items take their height from the font size, so the four resize buttons are
        // hidden for them.
        if (this.curr_itemObj.area_type == 0) {
            this.img_hadd.setVisibility(View.GONE);
            this.img_hred.setVisibility(View.GONE);
            this.img_wadd.setVisibility(View.GONE);
            this.img_wred.setVisibility(View.GONE);
        }

        updateView();
        displayview.invalidate();
    }

    /**
     * Copies the selected item's fields into the controls, selecting item 0 first when nothing is
     * selected. Checking the boxes and radio buttons fires their listeners, which write the same
     * values back.
     */
    private void updateView() {
        if (tempObj == null) {
            return;
        }
        if (curr_itemObj == null) {
            curr_itemObj = tempObj.itemObjs[0];
            curr_index = 0;
            displayview.setIndex(0);
            itemx = curr_itemObj.x;
            itemy = curr_itemObj.y;
            itemw = curr_itemObj.w;
            itemh = curr_itemObj.h;
        }

        chb_enable.setChecked(curr_itemObj.enable);//显示
        // indexOf gives -1 when the item's font is not among the style's font names.
        int position = list_font.indexOf(curr_itemObj.font_name);
        sp_font.setSelection(position);


        // Values outside 0 to 6 leave the color group unchanged.
        int color = curr_itemObj.color;
        if (color == 0) {
            rbt_color_black.setChecked(true);
        } else if (color == 1) {
            rbt_color_white.setChecked(true);
        } else if (color == 2) {
            rbt_color_red.setChecked(true);
        } else if (color == 3) {
            rbt_color_blue.setChecked(true);
        } else if (color == 4) {
            rbt_color_orange.setChecked(true);
        } else if (color == 5) {
            rbt_color_green.setChecked(true);
        } else if (color == 6) {
            rbt_color_yellow.setChecked(true);
        }
        int alignment = curr_itemObj.alignment;
        if (alignment == 0) {
            rbt_pos_left.setChecked(true);
        } else if (alignment == 1) {
            rbt_pos_middle.setChecked(true);
        } else {
            rbt_pos_right.setChecked(true);
        }
        chb_FakeBold.setChecked(curr_itemObj.FakeBold);
        // fonttype 1 and 2 have their own labels; any other value shows the label for type 0, the
        // same default the effect dialog uses.
        if (curr_itemObj.fonttype == 1) {
            this.btn_fonttexiao.setText(R.string.font_texiao_1);
        } else if (curr_itemObj.fonttype == 2) {
            this.btn_fonttexiao.setText(R.string.font_texiao_2);
        } else {
            this.btn_fonttexiao.setText(R.string.font_texiao_0);
        }

        // Progress is size minus MinFontSize, e.g. size 24 gives progress 19; the bar's range is
        // then set to the picture height.
        skb_fontsize.setProgress(curr_itemObj.size - MinFontSize);
        this.skb_fontsize.setMax(tempObj.pic_h);
        // The listener is replaced on each call. Moving the bar sets the size to MinFontSize plus
        // progress and, for area_type 0, sets the bottom edge to y plus size, e.g. y 10 and size
        // 24 give h 34.
        skb_fontsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int font_size = MinFontSize + progress;
                tv_fontsize.setText("" + font_size);
                curr_itemObj.size = font_size;

                if (curr_itemObj.area_type == 0) {
                    curr_itemObj.h = curr_itemObj.y + curr_itemObj.size;
                }
                // updateView sets the same progress again, and SeekBar does not call back for an
                // unchanged value, so this does not loop.
                updateView();
                displayview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        tv_fontsize.setText("" + curr_itemObj.size);
    }

    /**
     * Handles the show and bold checkboxes by their Integer tags; the value goes straight to the
     * selected item and the preview is redrawn.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int tag = (Integer) buttonView.getTag();
        switch (tag) {
            case CHB_ENABLE:
                curr_itemObj.enable = isChecked;
                displayview.invalidate();
                break;
            case CHB_FakeBold:
                curr_itemObj.FakeBold = isChecked;
                displayview.invalidate();
                break;

        }
    }


    /**
     * Each event goes to both detectors, and returning true keeps the rest of the touch sequence
     * coming, which they need to follow drags and pinches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        return true;
    }


    private ArrayAdapter<String> font_adapter;

    /**
     * Handles the font-size and box-size buttons; every branch ends by reloading the float shadows
     * from the item and refreshing, so a later gesture starts from the new box.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_font_size_add:
                // Steps the size bar by one within 0 to its max and stores MinFontSize plus
                // progress as the size; setProgress also fires the bar's listener, which makes the
                // same change.
                int p = skb_fontsize.getProgress();
                int max = skb_fontsize.getMax();
                if (p < max) {
                    p++;
                    skb_fontsize.setProgress(p);
                    int font_size = p + MinFontSize;

                    tv_fontsize.setText("" + font_size);
                    curr_itemObj.size = font_size;
                    if (curr_itemObj.area_type == 0) {
                        curr_itemObj.h = curr_itemObj.y + curr_itemObj.size;
                    }
                }
                break;
            case R.id.btn_font_size_red:
                p = skb_fontsize.getProgress();
                max = skb_fontsize.getMax();
                if (p > 0) {
                    p--;
                    skb_fontsize.setProgress(p);
                    int font_size = p + MinFontSize;
                    tv_fontsize.setText("" + font_size);
                    curr_itemObj.size = font_size;
                    if (curr_itemObj.area_type == 0) {
                        curr_itemObj.h = curr_itemObj.y + curr_itemObj.size;
                    }
                }
                break;
            case R.id.img_w_add:
                // w is the right edge; it grows by 5 up to StyleConstant.Width.
                curr_itemObj.w += 5;
                if (curr_itemObj.w > StyleConstant.Width) {
                    curr_itemObj.w = StyleConstant.Width;
                }
                break;
            case R.id.img_w_red:
                // Shrinking stops once the left edge has reached the right edge; otherwise the
                // right edge moves in by 5 and the left edge is pulled along if it now lies past
                // it, e.g. x 100 and w 103 become w 98 and x 98.
                if (curr_itemObj.x >= curr_itemObj.w) {
                    break;
                }
                curr_itemObj.w -= 5;
                if (curr_itemObj.x > curr_itemObj.w) {
                    curr_itemObj.x = curr_itemObj.w;
                }
                break;
            case R.id.img_h_add:
                // The bottom edge h follows the same steps of 5, capped at StyleConstant.Height,
                // with y pulled up when it passes h.
                curr_itemObj.h += 5;
                if (curr_itemObj.h > StyleConstant.Height) {
                    curr_itemObj.h = StyleConstant.Height;
                }
                break;
            case R.id.img_h_red:
                if (curr_itemObj.y >= curr_itemObj.h) {
                    break;
                }
                curr_itemObj.h -= 5;
                if (curr_itemObj.y > curr_itemObj.h) {
                    curr_itemObj.y = curr_itemObj.h;
                }
                break;
        }
        itemx = curr_itemObj.x;
        itemy = curr_itemObj.y;
        itemw = curr_itemObj.w;
        itemh = curr_itemObj.h;
        updateView();
        displayview.invalidate();
    }


    /**
     * Controls of the effect dialog, looked up again each time it opens.
     */
    private RadioGroup rgp_font;//字体特效：
    private RadioButton rbt_tx0, rbt_tx1, rbt_tx2;
    private LinearLayout ll_font_tx2;
    private TextView tv_font_tx2;
    private SeekBar sBar_font_tx2;
    /**
     * Effect type and stretch chosen in the dialog; they reach the item only when the dialog is
     * confirmed.
     */
    private int tmp_fonttype = 0;
    private double tmp_fontlashi = 0;

    /**
     * Opens a dialog to choose the selected item's font effect, type 0, 1 or 2, with a stretch
     * factor in tenths for type 2. Choices are staged in tmp_fonttype and tmp_fontlashi; the
     * confirm button copies them to the item and refreshes, and cancel drops them.
     */
    private void showFontTeXaio() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.temp_fonttexiao, null);
        rgp_font = view.findViewById(R.id.rgp_font_tx);
        rbt_tx0 = view.findViewById(R.id.rbt_font_tx0);
        rbt_tx1 = view.findViewById(R.id.rbt_font_tx1);
        rbt_tx2 = view.findViewById(R.id.rbt_font_tx2);
        // Attached before the initial button is checked so that check already sets the type and
        // layout; it uses ll_font_tx2, tv_font_tx2 and sBar_font_tx2, which are looked up below
        // before any check happens.
        rgp_font.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.w(TAG, "onCheckedChanged()。。。");
                switch (checkedId) {
                    case R.id.rbt_font_tx0:
                        ll_font_tx2.setVisibility(View.GONE);
                        tmp_fonttype = 0;
                        ToastView.showToast(mContext, R.string.font_texiao_tip0);
                        break;
                    case R.id.rbt_font_tx1:
                        tmp_fonttype = 1;
                        ll_font_tx2.setVisibility(View.GONE);
                        ToastView.showToast(mContext, R.string.font_texiao_tip1);
                        break;
                    case R.id.rbt_font_tx2:
                        tmp_fonttype = 2;
                        ll_font_tx2.setVisibility(View.VISIBLE);
                        tv_font_tx2.setText(tmp_fontlashi + "倍");
                        // The bar holds the stretch times 10, e.g. 1.5 is progress 15.
                        sBar_font_tx2.setProgress((int)(tmp_fontlashi * 10));
                        ToastView.showToast(mContext, R.string.font_texiao_tip2);
                        break;
                }
            }
        });
        ll_font_tx2 = view.findViewById(R.id.ll_font_2);
        tv_font_tx2 = view.findViewById(R.id.tv_font_tx2);
        sBar_font_tx2 = view.findViewById(R.id.seek_font_tx2);
        // With no item selected the dialog is not shown.
        if (curr_itemObj == null) {
            return;
        }

        // The staged values start from the item; tmp_fontlashi is set before a button is checked
        // because the type 2 branch displays it.
        tmp_fonttype = curr_itemObj.fonttype;
        tmp_fontlashi = curr_itemObj.font_lashen;
        if (curr_itemObj.fonttype == 1) {
            rbt_tx1.setChecked(true);
        } else if (curr_itemObj.fonttype == 2) {
            rbt_tx2.setChecked(true);
        } else {
            rbt_tx0.setChecked(true);
        }
        sBar_font_tx2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.w(TAG, "progress = " + progress);
                // Progress back to stretch in tenths, e.g. 15 gives 1.5.
                tmp_fontlashi = progress / 10.0;
                tv_font_tx2.setText(tmp_fontlashi + "倍");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the confirm button copies the staged choices into the item.
                curr_itemObj.fonttype = tmp_fonttype;
                curr_itemObj.font_lashen = tmp_fontlashi;
                updateView();
                displayview.invalidate();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Receiver for background-image and double-tap requests; it may stay null, and each call site
     * checks for that.
     */
    private TempOnClick tempOnClick = null;

    public void setOnClick(TempOnClick onClick) {
        this.tempOnClick = onClick;
    }

    /**
     * DoubleDown receives the index of the selected item when it is double tapped; bmpBtn is
     * called from the background button.
     */
    public interface TempOnClick {
        void DoubleDown(int index);

        void bmpBtn();
    }


    /**
     * Moves the selected item's box by drag and reports double taps inside it.
     */
    private class SimpleGestureListenerImpl extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (curr_itemObj == null) {
                return true;
            }

            int font_size = curr_itemObj.size;
            // Drags are ignored while a pinch is in progress, so the two gestures never both
            // change the box.
            if (scale_enable) {
                return true;
            }
            // Scroll distances are the previous position minus the new one, so subtracting them
            // moves both edges with the finger, e.g. x 50, w 150 and distanceX -10 give x 60 and w
            // 160.
            itemx -= distanceX;
            itemw -= distanceX;
            itemh -= distanceY;
            itemy -= distanceY;

            // The left and top edges stay inside the picture with room for one font size, and the
            // right and bottom edges stay between the font size and the picture size.
            if (itemx < 0) {
                itemx = 0;
            } else if (itemx > (tempObj.pic_w - font_size)) {
                itemx = (tempObj.pic_w - font_size);
            }
            if (itemy < 0) {
                itemy = 0;
            } else if (itemy > (tempObj.pic_h - font_size)) {
                itemy = (tempObj.pic_h - font_size);
            }

            if (itemw < font_size) {
                itemw = font_size;
            } else if (itemw > tempObj.pic_w) {
                itemw = tempObj.pic_w;
            }
            if (itemh < font_size) {
                itemh = font_size;
            } else if (itemh > tempObj.pic_h) {
                itemh = tempObj.pic_h;
            }

            curr_itemObj.x = (int) itemx;
            curr_itemObj.y = (int) itemy;
            curr_itemObj.w = (int) itemw;
            // Only area_type 1 keeps the dragged bottom edge; other items keep a one-line height
            // of y plus size.
            if (curr_itemObj.area_type == 1) {
                curr_itemObj.h = (int) itemh;
            } else {
                curr_itemObj.h = curr_itemObj.y + curr_itemObj.size;
            }
            updateView();
            displayview.invalidate();
            return true;
        }



        @Override
        public boolean onDoubleTap(MotionEvent e) {

            float x = e.getX();
            float y = e.getY();
            // A tap counts when it lies strictly inside the box from (x, y) to (w, h).
            if (curr_itemObj.x < x && x < curr_itemObj.w && curr_itemObj.y < y && y < curr_itemObj.h) {
                if (tempOnClick != null) {
                    tempOnClick.DoubleDown(curr_index);
                }
            }

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }
    }

    /**
     * True from the first scale step until onScaleEnd; onScroll ignores drags while it is set.
     */
    private boolean scale_enable = false;
    /**
     * Span change already applied to the box during the current pinch, per axis.
     */
    private float scale_dx = 0, scale_dy = 0;

    /**
     * Resizes the selected item's box by pinch, moving only its right and bottom edges.
     */
    private class SimpleScaleListenerImpl extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (curr_itemObj == null) {
                return true;
            }
            scale_enable = true;

            int font_size = curr_itemObj.size;

            // onScale returns false, so the detector keeps the previous span from the start of the
            // pinch and these are totals since then; subtracting the amount already applied gives
            // the step, e.g. totals 4 then 10 widen the box by 4 then 6.
            float x = detector.getCurrentSpanX() - detector.getPreviousSpanX();
            float y = detector.getCurrentSpanY() - detector.getPreviousSpanY();
            // A zero total on an axis restarts that axis's count.
            if (x == 0) {
                scale_dx = 0;
            }
            if (y == 0) {
                scale_dy = 0;
            }
            itemw = itemw + x - scale_dx;
            itemh = itemh + y - scale_dy;
            scale_dx = x;
            scale_dy = y;

            // The right edge stays at least one font size past the left edge and within the
            // picture width, and the bottom edge likewise within the picture height.
            if (itemw < (itemx + font_size)) {
                itemw = itemx + font_size;
            } else if (itemw > tempObj.pic_w) {
                itemw = tempObj.pic_w;
            }
            if (itemh < (itemy + font_size)) {
                itemh = itemy + font_size;
            } else if (itemh > tempObj.pic_h) {
                itemh = tempObj.pic_h;
            }

            curr_itemObj.x = (int) itemx;
            curr_itemObj.w = (int) itemw;
            curr_itemObj.y = (int) itemy;
            // As with a drag, only area_type 1 keeps the pinched bottom edge.
            if (curr_itemObj.area_type == 1) {
                curr_itemObj.h = (int) itemh;
            } else {
                curr_itemObj.h = curr_itemObj.y + curr_itemObj.size;
            }

            updateView();
            displayview.invalidate();
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Ends the pinch, letting drags move the box again.
            scale_enable = false;
        }
    }
}
