/*
 * Form that adds one participant to the current room. onCreateView opens the user's local
 * database, reads the screen type and the current room id stored by room selection, and then calls
 * init. init hides the message rows the room has not enabled and labels the rest with the room's
 * mark names. The add button posts the five field texts, with the token and room id, as JSON. The
 * reply reaches mhandler, which saves a local InfoObj under the id the server returned and then
 * asks whether to add another entry or leave; each clear icon empties its own field.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.comm.MHKey;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.view.Config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MHKey so the message codes used by mhandler, such as Http_Err and Http_AddInfoRes,
 * resolve without qualification.
 */
public class SingleAddFragment extends Fragment implements View.OnClickListener, MHKey {

    /**
     * Local database set up in onCreateView; the current-room lookup and DBStaff.insert both go
     * through it.
     */
    private DB db;

    /**
     * Starts as Screen_NON and is replaced in onCreateView from the stored screen size; its type
     * selects which record the current room id is read from.
     */
    private ScreenEnum screenEnum = ScreenEnum.Screen_NON;

    private Button btn_add;

    private RelativeLayout layoutMsg1;
    private RelativeLayout layoutMsg2;
    private RelativeLayout layoutMsg3;
    private RelativeLayout layoutMsg4;
    private RelativeLayout layoutMsg5;

    private EditText editMsg1;
    private EditText editMsg2;
    private EditText editMsg3;
    private EditText editMsg4;
    private EditText editMsg5;
    private TextView textMark1;
    private TextView textMark2;
    private TextView textMark3;
    private TextView textMark4;
    private TextView textMark5;
    private ImageView cleanMsg1;
    private ImageView cleanMsg2;
    private ImageView cleanMsg3;
    private ImageView cleanMsg4;
    private ImageView cleanMsg5;

    /**
     * Read once when the view is created. A later change of current room does not reach an open
     * form, and every add posts to this id.
     */
    private String room_id;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_add, container, false);

        db = DB.getInstance(getContext());
        db.setUserName(Config.getInstance().getUserObj().getUser());
        // The screen size is read under type 0 with default 0 and converted with ScreenEnum.byType
        // before the room lookup depends on it.
        screenEnum = ScreenEnum.byType(DBInfo.getInt(db, 0, DBKey.Key_ScreenSize, 0));

        // Falls back to an empty string when nothing is stored for this screen type.
        room_id = DBInfo.getString(db, screenEnum.type, DBKey.Key_RoomCurr, "");

        init(view);

        return view;
    }

    private void init(View view) {
        btn_add = view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);

        layoutMsg1 = view.findViewById(R.id.layout_msg_1);
        layoutMsg2 = view.findViewById(R.id.layout_msg_2);
        layoutMsg3 = view.findViewById(R.id.layout_msg_3);
        layoutMsg4 = view.findViewById(R.id.layout_msg_4);
        layoutMsg5 = view.findViewById(R.id.layout_msg_5);
        textMark1 = view.findViewById(R.id.text_mark_1);
        textMark2 = view.findViewById(R.id.text_mark_2);
        textMark3 = view.findViewById(R.id.text_mark_3);
        textMark4 = view.findViewById(R.id.text_mark_4);
        textMark5 = view.findViewById(R.id.text_mark_5);
        editMsg1 = view.findViewById(R.id.edit_msg_1);
        editMsg2 = view.findViewById(R.id.edit_msg_2);
        editMsg3 = view.findViewById(R.id.edit_msg_3);
        editMsg4 = view.findViewById(R.id.edit_msg_4);
        editMsg5 = view.findViewById(R.id.edit_msg_5);
        cleanMsg1 = view.findViewById(R.id.clean_msg_1);
        cleanMsg1.setOnClickListener(this);
        cleanMsg2 = view.findViewById(R.id.clean_msg_2);
        cleanMsg2.setOnClickListener(this);
        cleanMsg3 = view.findViewById(R.id.clean_msg_3);
        cleanMsg3.setOnClickListener(this);
        cleanMsg4 = view.findViewById(R.id.clean_msg_4);
        cleanMsg4.setOnClickListener(this);
        cleanMsg5 = view.findViewById(R.id.clean_msg_5);
        cleanMsg5.setOnClickListener(this);

        // RoomList must already hold the rooms, as GroupSelectActivity fills it. If it is empty or
        // has no room with this id, the loop body never runs and all five rows keep their layout
        // visibility with default labels.
        for (int i = 0; i < RoomList.getInstance().size(); i++) {
            if (RoomList.getInstance().getList().get(i).getRoom_id().equals(room_id)) {
                int enable_marks = RoomList.getInstance().getList().get(i).getEnable_marks();
                // Bit n-1 of enable_marks controls field n. With enable_marks = 5 (binary 101),
                // fields 1 and 3 are shown with their mark names, while fields 2, 4 and 5 are
                // hidden with their labels.
                if (((enable_marks >> 0) & 0x01) == 1) {
                    textMark1.setText(RoomList.getInstance().getList().get(i).getMarkName(1));
                } else {
                    textMark1.setVisibility(View.GONE);
                    layoutMsg1.setVisibility(View.GONE);
                }
                if (((enable_marks >> 1) & 0x01) == 1) {
                    textMark2.setText(RoomList.getInstance().getList().get(i).getMarkName(2));
                } else {
                    textMark2.setVisibility(View.GONE);
                    layoutMsg2.setVisibility(View.GONE);
                }
                if (((enable_marks >> 2) & 0x01) == 1) {
                    textMark3.setText(RoomList.getInstance().getList().get(i).getMarkName(3));

                } else {
                    textMark3.setVisibility(View.GONE);
                    layoutMsg3.setVisibility(View.GONE);
                }
                if (((enable_marks >> 3) & 0x01) == 1) {
                    textMark4.setText(RoomList.getInstance().getList().get(i).getMarkName(4));
                } else {
                    textMark4.setVisibility(View.GONE);
                    layoutMsg4.setVisibility(View.GONE);
                }
                if (((enable_marks >> 4) & 0x01) == 1) {
                    textMark5.setText(RoomList.getInstance().getList().get(i).getMarkName(5));
                } else {
                    textMark5.setVisibility(View.GONE);
                    layoutMsg5.setVisibility(View.GONE);
                }
                // Only the first room whose id matches is used.
                break;
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                //入库
                Log.w("Constraints", "保存到数据库");
                // All five fields are sent even when their rows are hidden; a hidden field sends
                // whatever text it holds.
                JSONObject object = new JSONObject();
                try {
                    object.put("token", Config.getInstance().getToken());
                    object.put("room_id", room_id);
                    object.put("msg1", editMsg1.getText().toString());
                    object.put("msg2", editMsg2.getText().toString());
                    object.put("msg3", editMsg3.getText().toString());
                    object.put("msg4", editMsg4.getText().toString());
                    object.put("msg5", editMsg5.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AddGroupInfo(object.toString());
                break;

            case R.id.clean_msg_1:
                editMsg1.setText("");
                break;
            case R.id.clean_msg_2:
                editMsg2.setText("");
                break;
            case R.id.clean_msg_3:
                editMsg3.setText("");
                break;
            case R.id.clean_msg_4:
                editMsg4.setText("");
                break;
            case R.id.clean_msg_5:
                editMsg5.setText("");
                break;
        }
    }

    /**
     * Shown after a successful add. Continuing only dismisses the dialog and leaves the five
     * fields with their previous text, so the next entry starts from those values. Exiting
     * finishes the host activity.
     */
    private void showContinueDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.make_sure_continue);
        builder.setPositiveButton(R.string.continue_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.exit_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.show();
    }

    //添加单个用户信息
    private void AddGroupInfo(String json) {
        // Posts the JSON body built in onClick. Both outcomes are passed to mhandler so the toast,
        // database insert and dialog run on the handler's thread rather than the callback's.
        String url = "https://backend.example:5678/participant/add";
        new HttpRequest().PostCmd(url, json, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Message msg = new Message();
                msg.what = Http_AddInfoRes;
                msg.obj = result;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int state, String exception) {
                Message msg = new Message();
                msg.what = Http_Err;
                // The state and the exception text are joined with no separator before being
                // toasted, as in the room screen.
                msg.obj = state + exception;
                mhandler.sendMessage(msg);
            }
        });
    }

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Http_Err:
                    // Nothing is shown once the user has left the screen.
                    if (getContext() != null)
                        Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                case Http_AddInfoRes:
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // A reply without a string id makes getString throw. The catch below then
                        // skips both the local insert and the dialog.
                        String ngroupid = object.getString("id");

                        InfoObj infoObj = new InfoObj();
                        infoObj.setId(ngroupid);
                        infoObj.setRoom_id(room_id);
                        // Field texts are read when the reply arrives, not when the request was
                        // sent, so edits made while waiting reach the local copy but not the
                        // server.
                        infoObj.setMsg(1, editMsg1.getText().toString());
                        infoObj.setMsg(2, editMsg2.getText().toString());
                        infoObj.setMsg(3, editMsg3.getText().toString());
                        infoObj.setMsg(4, editMsg4.getText().toString());
                        infoObj.setMsg(5, editMsg5.getText().toString());

                        // The local row is stored under the id the server returned, together with
                        // the room id this form was opened with.
                        DBStaff.insert(db, infoObj);

                        // The dialog needs the host activity, which may be gone if the reply
                        // arrives after the fragment was detached; the local insert above still
                        // happens.
                        if (getActivity() != null)
                            showContinueDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    break;
            }
        }
    };
}
