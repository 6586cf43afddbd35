/*
 * Draws each speed dial row from the activity's speedDialItems itself instead of through
 * SimpleAdapter's binding, and reuses child views through a ViewHolder tag. Each row is classed as
 * voicemail, emergency, assigned contact or free from the label under its empty key and from its
 * IDs. That class decides visibility, the photo, and which of the four shared listeners each
 * control gets. Every clickable child takes the slot number (position + spinRange) as its view ID,
 * which is how the listeners find the row. In pick mode, taps on taken rows are rerouted to the
 * activity's alreadyAssignedListener.
 */
package com.android.dialer.speeddial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.contacts.common.ContactPhotoManager;
import com.android.contacts.common.DefaultImageRequest;
import com.kk.dialer.R;

import java.util.ArrayList;
import java.util.HashMap;

final class SpeedDialAdapter extends SimpleAdapter {
    /**
     * One listener instance of each kind serves every row; they tell rows apart by view ID.
     */
    private View.OnClickListener addContactListener = new AddContactListener(this);
    private View.OnClickListener deleteListener = new DeleteClickListener(this);
    private View.OnClickListener callListener = new CallClickListener(this);
    private View.OnClickListener quickContactListener = new QuickContactListener(this);
    final SpeedDialActivity activity;
    private LayoutInflater inflater;
    private int layoutRes;

    public SpeedDialAdapter(SpeedDialActivity speedDialActivity, Context context, ArrayList items,
                      String[] from, int[] to) {
        super(context, items, R.layout.speed_dial_list_item, from, to);
        activity = speedDialActivity;
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        layoutRes = R.layout.speed_dial_list_item;
    }

    /**
     * Recycled views keep the IDs, visibility and listeners of the row they last showed, so each
     * branch below sets them again.
     */
    public final View getView(int i, View view, ViewGroup parent) {
        // Listeners set here are only defaults; the photo and data container listeners are
        // replaced for each row below.
        if (view == null) {
            ViewHolder viewHolder = new ViewHolder(this);
            view = inflater.inflate(layoutRes, parent, false);
            viewHolder.indexView = (TextView) view.findViewById(R.id.spdl_idx);
            viewHolder.nameView = (TextView) view.findViewById(R.id.name);
            viewHolder.phoneView = (TextView) view.findViewById(R.id.phone);
            viewHolder.deleteButton = (Button) view.findViewById(R.id.spd_delete_button);
            viewHolder.deleteButton.setOnClickListener(deleteListener);
            viewHolder.deleteContainer = (RelativeLayout) view.findViewById(R.id.spd_delete_button_container);
            viewHolder.deleteContainer.setOnClickListener(deleteListener);
            viewHolder.photoView = (ImageView) view.findViewById(R.id.spdl_item_photo);
            viewHolder.photoView.setOnClickListener(quickContactListener);
            viewHolder.dataContainer = (LinearLayout) view.findViewById(R.id.spld_list_item_data);
            viewHolder.addContactContainer = (LinearLayout) view.findViewById(R.id.spdl_add_contact_container);
            viewHolder.addContactContainer.setOnClickListener(addContactListener);
            view.findViewById(R.id.speed_list_item_container).setOnClickListener(null);
            view.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Items built by populateList, applyEntries and clearSlot all carry the empty-key label,
        // so both comparisons have a string to test.
        boolean isAssigned = ((String) ((HashMap) activity.speedDialItems.get(i)).get("")).equals(activity.getString(R.string.del));
        boolean isVoicemail = ((String) ((HashMap) activity.speedDialItems.get(i)).get("")).equals(activity.getString(R.string.voicemail));
        // E.g. position 0 with spinRange 1 is slot 1.
        int index = i + activity.spinRange;
        // Slot 0 shows as "00", and any other slot shows in decimal.
        if (index == 0) {
            viewHolder.indexView.setText("00");
        }
        viewHolder.indexView.setTextColor(activity.getResources().getColor(R.color.speeddial_text_idx_added));
        if (index != 0) {
            viewHolder.indexView.setText(String.format("%d", Integer.valueOf(index)));
        }
        // The final index colour is the added colour for assigned rows and the default colour
        // otherwise.
        viewHolder.indexView.setTextColor(activity.getResources().getColor(R.color.speeddial_text_idx_default));
        if (isAssigned) {
            viewHolder.indexView.setTextColor(activity.getResources().getColor(R.color.speeddial_text_idx_added));
        }
        // DeleteClickListener passes this ID to clearSlot as the slot number.
        viewHolder.deleteButton.setId(index);
        viewHolder.deleteContainer.setId(index);
        // Voicemail and free rows have no delete control.
        if (isVoicemail || !isAssigned) {
        	viewHolder.deleteButton.setVisibility(View.GONE);
            viewHolder.deleteContainer.setVisibility(View.GONE);
        } else {
        	viewHolder.deleteButton.setVisibility(View.VISIBLE);
            viewHolder.deleteContainer.setVisibility(View.VISIBLE);
        }
        String rawContactId = (String) ((HashMap) activity.speedDialItems.get(i)).get("raw_contact_id");
        String contactId = (String) ((HashMap) activity.speedDialItems.get(i)).get("contact_id");
        // Only the emergency row keeps a background; a recycled view drops it.
        viewHolder.photoView.setBackground(null);
        // Voicemail shows a letter tile built from its name, and taps on both the photo and the
        // data area dial through CallClickListener.
        if (isVoicemail) {
            ContactPhotoManager.getInstance(activity.getApplicationContext())
                        .loadPhoto(viewHolder.photoView, null, false, new DefaultImageRequest((String) ((HashMap) activity.speedDialItems.get(i)).get("name"), null, 3, true));
            viewHolder.photoView.setVisibility(View.VISIBLE);
            viewHolder.photoView.setOnClickListener(callListener);
            viewHolder.dataContainer.setOnClickListener(callListener);
            viewHolder.dataContainer.setBackgroundResource(R.drawable.list_item_background);
            viewHolder.photoView.setId(index);
            viewHolder.photoView.setContentDescription(activity.getString(R.string.voicemail));
        } else if (activity.isEmergencySlot(index) && ((String) ((HashMap) activity.speedDialItems.get(i)).get("")).equals(activity.getString(R.string.ltn_service))) {
            viewHolder.photoView.setBackground(activity.getResources().getDrawable(R.drawable.speed_emergency));
            viewHolder.photoView.setVisibility(View.VISIBLE);
            viewHolder.photoView.setOnClickListener(callListener);
            viewHolder.dataContainer.setOnClickListener(callListener);
            viewHolder.dataContainer.setBackgroundResource(R.drawable.list_item_background);
            viewHolder.photoView.setId(index);
        } else if (rawContactId != null && rawContactId.length() > 0 && !rawContactId.equals("-1")
                && contactId != null && contactId.length() > 0 && !contactId.equals("-1")) {
            long photoId = Long.parseLong((String) ((HashMap) activity.speedDialItems.get(i)).get("photo_id"));
            // A positive photo ID loads the stored thumbnail; otherwise a default image is built
            // from the name.
            if (photoId > 0L) {
                ContactPhotoManager.getInstance(activity.getApplicationContext())
                        .loadThumbnail(viewHolder.photoView, photoId, false, true, null);
            } else {
                ContactPhotoManager.getInstance(activity.getApplicationContext())
                    .loadPhoto(viewHolder.photoView, null, false, new DefaultImageRequest((String) ((HashMap) activity.speedDialItems.get(i)).get("name"), null, true));
            }
            viewHolder.photoView.setVisibility(View.VISIBLE);
            viewHolder.photoView.setOnClickListener(quickContactListener);
            viewHolder.photoView.setId(index);
        } else {
            // A row with no contact and no special role shows no photo, and clearing the bitmap
            // keeps a recycled view from showing an old one.
            viewHolder.photoView.setImageBitmap(null);
            viewHolder.photoView.setVisibility(View.GONE);
        }
        viewHolder.nameView.setText((CharSequence) ((HashMap) activity.speedDialItems.get(i)).get("name"));
        viewHolder.phoneView.setText((CharSequence) ((HashMap) activity.speedDialItems.get(i)).get("phone"));
        // AddContactListener receives this ID and hands it to pickNumber as the slot.
        viewHolder.addContactContainer.setId(index);
        viewHolder.dataContainer.setId(index);
        if (isVoicemail) {
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.dataContainer.setFocusable(true);
            viewHolder.phoneView.setVisibility(View.GONE);
            viewHolder.addContactContainer.setVisibility(View.GONE);
        } else if (isAssigned) {
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.phoneView.setVisibility(View.VISIBLE);
            viewHolder.dataContainer.setFocusable(false);
            viewHolder.deleteButton.setFocusable(true);
            viewHolder.addContactContainer.setVisibility(View.GONE);
            viewHolder.dataContainer.setOnClickListener(null);
            viewHolder.dataContainer.setBackgroundResource(android.R.color.transparent);
        } else {
            viewHolder.nameView.setVisibility(View.GONE);
            viewHolder.phoneView.setVisibility(View.GONE);
            viewHolder.addContactContainer.setVisibility(View.VISIBLE);
            // Read aloud as the slot number followed by the add-contact text, e.g. "5, " and then
            // that text.
            viewHolder.addContactContainer.setContentDescription(index + ", " + activity.getString(R.string.description_add_contact));
            viewHolder.addContactContainer.setBackgroundResource(R.drawable.list_item_background);
            viewHolder.dataContainer.setFocusable(true);
            viewHolder.dataContainer.setOnClickListener(addContactListener);
            viewHolder.dataContainer.setBackgroundResource(R.drawable.list_item_background);
        }
        // In pick mode, the photo of any row except voicemail and emergency, and the data area of
        // taken rows, only show the already-assigned toast; free rows keep addContactListener.
        if (activity.pickMode) {
            if (!(isVoicemail || activity.isEmergencySlot(index))) {
                viewHolder.photoView.setOnClickListener(activity.alreadyAssignedListener);
            }
            if (isAssigned || isVoicemail || activity.isEmergencySlot(index)) {
                viewHolder.dataContainer.setOnClickListener(activity.alreadyAssignedListener);
            }
        }
        return view;
    }
}
