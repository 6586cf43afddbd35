package com.android.dialer.speeddial;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Child views of one row, stored as the view's tag so recycled rows skip findViewById.
 */
final class ViewHolder {
    LinearLayout addContactContainer;
    RelativeLayout deleteContainer;
    Button deleteButton;
    LinearLayout dataContainer;
    TextView nameView;
    TextView phoneView;
    ImageView photoView;
    TextView indexView;
    final SpeedDialAdapter adapter;

    ViewHolder(SpeedDialAdapter speedDialAdapter) {
        adapter = speedDialAdapter;
    }
}
