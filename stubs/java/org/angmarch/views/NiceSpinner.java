// Stands in for org.angmarch.views.NiceSpinner of the nice-spinner library, which Maven Central does not serve.
package org.angmarch.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the selected entry of its data list; a click opens the list, and the picked index is
 * reported to the item click listener.
 */
public class NiceSpinner extends TextView {

    private List<String> dataSource = new ArrayList<>();
    private AdapterView.OnItemClickListener onItemClickListener;

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    /**
     * Copies the list and selects its first entry.
     */
    public void attachDataSource(List<String> list) {
        dataSource = new ArrayList<>(list);
        setText(dataSource.isEmpty() ? "" : dataSource.get(0));
    }

    public void addOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void showDropDown() {
        new AlertDialog.Builder(getContext())
                .setItems(dataSource.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setText(dataSource.get(which));
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(null, NiceSpinner.this, which, which);
                        }
                    }
                })
                .show();
    }
}
