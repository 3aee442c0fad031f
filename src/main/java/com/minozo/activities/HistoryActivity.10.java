package com.minozo.activities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.minozo.R;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.MarshmallowPermissionCallback;
import com.minozo.interfaces.UploadCompleteListener;
import com.minozo.utility.Logger;
import com.minozo.utility.Util;
import com.minozo.vo.Barcode;
import com.minozo.vo.Header;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryActivity extends Activity implements View.OnClickListener,
        CompletionListener, UploadCompleteListener,
        AdapterView.OnItemClickListener, MarshmallowPermissionCallback {

    boolean isGrpCheckInVisible;
    ImageView ivSyncIndicator;
    boolean isDeleteClicked;
    ArrayList<String> listDeletableIDs;
    ViewHolder holder;
    ImageButton btnOptionMenu;
    ImageButton btnDelete;
    Barcode barcode = new Barcode();
    Button btnCheckDelete;
    boolean isDeletable = false;
    private boolean syncFlag = false;
    public static Context context;
    ArrayList<Header> listContainerNumber = new ArrayList<>();
    private static int i;
    ArrayList<Barcode> listBarcodeResults;

    // Renders container groups and their barcode children, with checkbox selection for deletion.
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        HashMap<String, List<Barcode>> listChildData;
        ArrayList<Header> listContainerNumber;
        ArrayList<String> listUniqueNumber;
        Context context;

        public ExpandableListAdapter(HashMap<String, List<Barcode>> listChildData, ArrayList<Header> listContainerNumber, ArrayList<String> listUniqueNumber, Context context) {
            this.listChildData = listChildData;
            this.listContainerNumber = listContainerNumber;
            this.listUniqueNumber = listUniqueNumber;
            this.context = context;
        }

        @Override
        public int getGroupCount() {
            return this.listContainerNumber.size();
        }

        /**
         * Group positions index listUniqueNumber, so it must stay parallel to listContainerNumber.
         * A unique number with no entry in listChildData makes get return null and size() throw.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return this.listChildData.get(listUniqueNumber.get(groupPosition)).size();
        }

        @Override
        public Header getGroup(int groupPosition) {
            return this.listContainerNumber.get(groupPosition);
        }

        @Override
        public Barcode getChild(int groupPosition, int childPosition) {
            return this.listChildData.get(this.listUniqueNumber.get(groupPosition)).get(childPosition);
        }

        /**
         * Ids are plain positions and hasStableIds is false, so ids change whenever the lists are
         * reordered or shrink.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final Header header = (Header) getGroup(groupPosition);

            if (convertView == null) {
                convertView = layoutInflater.inflate
                        (R.layout.histor_spinner_textview, null);
            }

            if (isExpanded) {
                convertView.setBackgroundResource(R.drawable.selected_card_shape);
            } else {
                convertView.setBackgroundResource(R.drawable.card_shape);
            }

            TextView tvGrp = (TextView) convertView.findViewById
                    (R.id.history_spinner_tv_container_no);
            ImageView ivIndicator = (ImageView) convertView.findViewById
                    (R.id.history_spinner_iv_grp_indicator);
            // These activity fields are overwritten on every group bind, so they always point at
            // the most recently bound group row.
            ivSyncIndicator = (ImageView) convertView.findViewById
                    (R.id.row_scanned_result_iv_online_status_group);
            btnCheckDelete = (Button) convertView.findViewById(R.id.history_spinner_btn_delete);

            btnCheckDelete.setBackgroundResource(header.getIsChecked() ?
                    R.drawable.selected_checkbox : R.drawable.unselected_checkbox);

            // Toggling a group marks every barcode with the same unique id to match.
            // notifyDataSetChanged then rebinds the children so their checkboxes show the new
            // state. This path never touches listDeletableIDs, so it does not change which of the
            // delete and option buttons is shown.
            btnCheckDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    header.setIsChecked(!header.getIsChecked());

                    for (Barcode result : listBarcodeResults) {
                        String uniqueNumber = header.getUniqueId();
                        if (uniqueNumber.equals(result.getUniqueId())) {
                            result.setDeletable(header.getIsChecked());
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            tvGrp.setText(header.getContainerNumber());
            ivIndicator.setImageDrawable(getResources().getDrawable(isExpanded ? R.drawable.up_arrow : R.drawable.arrow_down));

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final Header header = this.getGroup(groupPosition);
            final Barcode barcode = (Barcode) this.getChild(groupPosition, childPosition);

            // A ViewHolder is made only when a row is inflated. Recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.row_scanned_result, null);
                holder = new ViewHolder();
                holder.tvBarcodeNumber = (TextView) convertView.findViewById(R.id.row_scanned_result_tv_barcode_number);
                holder.ivOnilneStatus = (ImageView) convertView.findViewById(R.id.row_scanned_result_iv_online_status);
                holder.checkBoxDelete = (CheckBox) convertView.findViewById(R.id.row_scanned_result_checkbox_delete);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.row_scanned_result_tv_location);
                holder.tvTime = (TextView) convertView.findViewById
                        (R.id.row_scanned_result_tv_time);
                convertView.setTag(holder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // Per-row checkboxes appear only in delete mode, and only while group-level checks are
            // hidden.
            if (isDeleteClicked && !isGrpCheckInVisible) {
                viewHolder.checkBoxDelete.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkBoxDelete.setVisibility(View.GONE);
            }

            // The listener is replaced before setChecked runs at the end of this method. That way
            // a recycled row's old listener can never write this row's state onto the previous
            // barcode. If the stored state differs from the view, setChecked fires this listener
            // and runs the whole selection update.
            viewHolder.checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    barcode.setDeletable(isChecked);

                    // Checking a container entry selects the whole group. Unchecking it clears
                    // only the header and this entry, and leaves its siblings marked.
                    if (barcode.isContainer()) {
                        header.setIsChecked(isChecked);

                        for (Barcode result : listBarcodeResults) {
                            String uniqueNumber = header.getUniqueId();
                            if (uniqueNumber.equals(result.getUniqueId()) && isChecked) {
                                result.setDeletable(isChecked);
                            }
                        }
                    } else {
                        // A plain entry only changes the group when the group was checked, which
                        // lets unchecking one entry drop the group-level selection.
                        Boolean checked = header.getIsChecked();
                        if (checked) {
                            header.setIsChecked(isChecked);

                            // Only the first container entry of this group follows the row's state.
                            for (Barcode result : listBarcodeResults) {
                                String uniqueNumber = header.getUniqueId();
                                if (uniqueNumber.equals(result.getUniqueId()) && result.isContainer()) {
                                    result.setDeletable(isChecked);
                                    break;
                                }
                            }
                        }

                    }

                    for (Barcode result : listBarcodeResults) {
                        if (result.isDeletable()) {
                            isDeletable = true;
                            break;
                        }
                    }
                    btnDelete.setEnabled(isDeletable);

                    // The contains checks keep each id in the list at most once.
                    if (isChecked) {
                        if (!listDeletableIDs.contains(barcode.getId())) {
                            listDeletableIDs.add(barcode.getId());
                        }
                    } else {
                        if (listDeletableIDs.contains(barcode.getId())) {
                            listDeletableIDs.remove(barcode.getId());
                        }
                    }
                    // The delete and option buttons take turns in the same slot. INVISIBLE keeps
                    // the hidden one's layout space, so the bar does not shift.
                    if (listDeletableIDs.size() > 0) {
                        Log.i("HistoryActivity", "VISIBLE" + listDeletableIDs.size());
                        btnDelete.setVisibility(View.VISIBLE);
                        btnOptionMenu.setVisibility(View.INVISIBLE);
                    } else {
                        Log.i("HistoryActivity", "NOT VISIBLE" + listDeletableIDs.size());
                        btnDelete.setVisibility(View.INVISIBLE);
                        btnOptionMenu.setVisibility(View.VISIBLE);
                    }
                    for (String del : listDeletableIDs) {
                        Log.i("HistoryActivity", "deletableID : " + del);
                    }
                    Log.i("HistoryActivity", "listDeletableIDs : " + listDeletableIDs.size());
                    notifyDataSetChanged();
                }
            });
            Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "ExpandableListAdapter : Barcode Number = " + barcode.getBarcodeNumber());
            Logger.addRecordToLog(HistoryActivity.this, "HistoryActivity", "ExpandableListAdapter : Barcode isSynced = " + barcode.isSynced());
            viewHolder.tvBarcodeNumber.setText(barcode.getBarcodeNumber());
            viewHolder.tvLocation.setText(barcode.getAddress());
            viewHolder.tvTime.setText(Util.changeDateFormat(barcode.getDate()));
            if (barcode.isSynced()) {
                viewHolder.ivOnilneStatus.setImageResource(R.drawable.sync_indicator_green);
            } else {
                viewHolder.ivOnilneStatus.setImageResource(R.drawable.red);
            }

            // Blue overrides the red unsynced icon only while a sync is flagged and delete mode is
            // off.
            if (syncFlag && !barcode.isSynced() && !isDeleteClicked) {
                viewHolder.ivOnilneStatus.setImageResource(R.drawable.unsync_indicator_blue);
            }

            // Checkbox state is always restored from the model, because a recycled row still
            // carries the previous row's check.
            viewHolder.checkBoxDelete.setChecked(barcode.isDeletable());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
