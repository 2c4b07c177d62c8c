/*
 * Supplies a fourth guide page that is just its inflated layout, with no listeners or data.
 */
package com.galnevia.sevencolor.activity.welcome;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnevia.sevencolor.R;

public class NavigationFragment4 extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false, so the host, not this call, places the view in the container.
        View view = inflater.inflate(R.layout.fragment_navigation4, container, false);

        return view;
    }
}
