/*
 * Builds the first guide page, whose picture is chosen by the device language check.
 */
package com.galnevia.sevencolor.activity.welcome;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.comm.Utils;

public class NavigationFragment1 extends Fragment {
    private TextView btnNext;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the ViewPager adds the page itself; attaching here as well
        // would add the view twice.
        View view = inflater.inflate(R.layout.fragment_navigation1, container, false);
        btnNext = view.findViewById(R.id.text_next);
        ImageView showImg = view.findViewById(R.id.show_img);
        // When Utils.isEnLanguage returns true for this context the page shows nga_2, otherwise
        // nga_1, so both images must exist.
        final boolean isEn = Utils.isEnLanguage(getContext());
        if (isEn) {
            showImg.setImageResource(R.mipmap.nga_2);
        } else {
            showImg.setImageResource(R.mipmap.nga_1);
        }
        btnNext = view.findViewById(R.id.text_next);

        return view;
    }
}
