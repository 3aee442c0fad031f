/*
 * Adapts a list of TaskDetails into list rows whose layout and behaviour depend on the TAG string
 * given at construction. When TAG is "UpcomingTasksFragment", each row shows reject and start
 * buttons. Both buttons remove the item from the list and report it through ButtonInterface. For
 * any other TAG, rows show a status area and a delete checkbox that only marks items; deleteTask
 * later removes the marked items from the list and from the database through DataSource. The list
 * passed in is stored as the same object, so the caller sees every removal made here. The checkbox
 * listener and deleteTask switch the delete control through static calls on TasksActivity.
 */
package com.minozo.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.activities.TasksActivity;
import com.minozo.database.DataSource;
import com.minozo.vo.TaskDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TasksAdapter extends BaseAdapter {
    /**
     * Static, so all instances share the context of the most recently constructed adapter;
     * dialogs, resources, animations and DataSource all use it.
     */
    static Context mContext;
    LayoutInflater inflater;
    List<TaskDetails> taskDetailsList = new ArrayList<>();
    ButtonInterface mButtonInterface;
    /**
     * Selects the row mode and also serves as the log tag; only "HistoryTasksFragment"
     * additionally gets the status icon and colour.
     */
    String TAG;
    int itemPosition = 0;

    /**
     * Leaves inflater and TAG unset, so getView needs an adapter built with the four-argument
     * constructor.
     */
    public TasksAdapter() {
    }

    public TasksAdapter(Context context, List<TaskDetails> taskDetailsList, ButtonInterface mButtonInterface,
                        String TAG) {
        super();
        this.mContext = context;
        this.TAG = TAG;
        this.mButtonInterface = mButtonInterface;
        this.taskDetailsList = taskDetailsList;

        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return taskDetailsList.size();
    }

    @Override
    public Object getItem(int position) {
        return taskDetailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift whenever an item is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        try {
            ViewHolderTaskItem viewHolderTaskItem;
            final TaskDetails taskDetails = taskDetailsList.get(position);
            // A new row is inflated only when no recycled view is offered; its looked-up children
            // are cached in the holder stored as the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_tasks, parent, false);
                viewHolderTaskItem = new ViewHolderTaskItem();
                viewHolderTaskItem.mTvPrimaryNumber = (TextView) convertView.findViewById(R.id.row_tasks_tv_barcode_number);
                viewHolderTaskItem.mTvAddress = (TextView) convertView.findViewById(R.id.row_tasks_tv_location);
                viewHolderTaskItem.mTvTaskCreationTime = (TextView) convertView.findViewById(R.id.row_tasks_tv_time);
                viewHolderTaskItem.mLayout = (LinearLayout) convertView.findViewById(R.id.row_tasks_button_layout);
                viewHolderTaskItem.mBtnReject = (Button) convertView.findViewById(R.id.row_tasks_btn_reject);
                viewHolderTaskItem.mBtnStart = (Button) convertView.findViewById(R.id.row_tasks_btn_start);
                viewHolderTaskItem.mTvTaskStatus = (TextView) convertView.findViewById(R.id.row_tasks_tv_status);
                viewHolderTaskItem.mRlStatus = (RelativeLayout) convertView.findViewById(R.id.row_tasks_rl_status);
                viewHolderTaskItem.mIvTaskStatus = (ImageView) convertView.findViewById(R.id.row_tasks_iv_status);
                viewHolderTaskItem.mIvComment = (ImageView) convertView.findViewById(R.id.row_tasks_iv_comment);
                viewHolderTaskItem.mTvComment = (TextView) convertView.findViewById(R.id.row_tasks_tv_comment);
                viewHolderTaskItem.mCbDelete = (CheckBox) convertView.findViewById(R.id.row_tasks_checkbox_delete);
                viewHolderTaskItem.mParentLayout = (LinearLayout) convertView.findViewById(R.id.row_tasks_parent_layout);
                viewHolderTaskItem.mIvTaskID = (ImageView) convertView.findViewById(R.id.row_tasks_iv_taskid);
                viewHolderTaskItem.mTvTaskID = (TextView) convertView.findViewById(R.id.row_tasks_tv_taskid);
                viewHolderTaskItem.mTvJobId = (TextView) convertView.findViewById(R.id.row_tasks_tv_jobid);

                // Visibility is set only at inflation; TAG never changes after construction, so
                // recycled rows already carry the right layout.
                if (TAG.equals("UpcomingTasksFragment")) {
                    viewHolderTaskItem.mLayout.setVisibility(View.VISIBLE);
                    viewHolderTaskItem.mRlStatus.setVisibility(View.GONE);
                    viewHolderTaskItem.mCbDelete.setVisibility(View.GONE);
                } else {
                    viewHolderTaskItem.mLayout.setVisibility(View.GONE);
                    viewHolderTaskItem.mRlStatus.setVisibility(View.VISIBLE);
                    viewHolderTaskItem.mCbDelete.setVisibility(View.VISIBLE);
                }
                convertView.setTag(viewHolderTaskItem);
            } else {
                viewHolderTaskItem = (ViewHolderTaskItem) convertView.getTag();

            }
            // A final copy lets the listeners below animate and lock this row.
            final View view = convertView;
            // Listeners are reattached on every bind so they capture this call's position and
            // taskDetails rather than those of the row's earlier item.
            if (TAG.equals("UpcomingTasksFragment")) {
                viewHolderTaskItem.mBtnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Row clicks stay disabled while the dialog is open; "no" or the end of
                        // the slide-out animation re-enables them.
                        view.setClickable(false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(mContext.getResources().getString(R.string.do_you_want_to_reject_this_task))
                                .setCancelable(false);

                        // The positive slot carries the "no" label and only dismisses; the
                        // negative slot carries "yes" and performs the rejection.
                        builder.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                view.setClickable(true);
                            }
                        });
                        builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // On "yes" the row slides out to the right; the item leaves the
                                // list when the animation starts, while the adapter refresh and
                                // the callback wait for it to end.
                                final Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
                                view.startAnimation(animation);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        taskDetailsList.remove(position);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        notifyDataSetChanged();
                                        view.setClickable(true);
                                        if (taskDetails != null) {
                                            // Passes the reject button's id with the position the
                                            // item had before removal, so the listener can tell
                                            // this callback apart.
                                            mButtonInterface.onBtnClick(v.getId(), position, taskDetails);
                                        }

                                    }
                                });
                                animation.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                viewHolderTaskItem.mBtnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        view.setClickable(false);
                        // Start needs no confirmation: the item is removed and the list redrawn at
                        // once, then OnStartTask gets the pre-removal position.
                        taskDetailsList.remove(position);
                        notifyDataSetChanged();
                        if (taskDetails != null) {
                            mButtonInterface.OnStartTask(v.getId(), position, taskDetails);
                        }
                    }
                });
            } else {
                // Marks this item, then recomputes the delete control from the whole list. For
                // example, with two items marked, unchecking one still leaves it enabled because
                // the scan finds the other.
                viewHolderTaskItem.mCbDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        taskDetailsList.get(position).setDeleted(isChecked);
                        TasksActivity.setDeleteClickable(false);
                        for (TaskDetails task : taskDetailsList) {
                            if (task.isDeleted()) {
                                TasksActivity.setDeleteClickable(true);
                                break;
                            }
                        }
                    }
                });
            }
            if (taskDetails != null) {

                if (TAG.equals("HistoryTasksFragment")) {
                    // The comparison ignores case, so "done" and "DONE" both match; every other
                    // status is drawn with the rejected icon and colour.
                    if (taskDetails.getTaskStatus().equalsIgnoreCase("Done")) {
                        viewHolderTaskItem.mIvTaskStatus.setBackground(mContext.getResources().getDrawable(R.drawable.done));
                        viewHolderTaskItem.mTvTaskStatus.setText(taskDetails.getTaskStatus());
                        viewHolderTaskItem.mTvTaskStatus.setTextColor(mContext.getResources().getColor(R.color.done_textColor));
                    } else {
                        viewHolderTaskItem.mIvTaskStatus.setBackground(mContext.getResources().getDrawable(R.drawable.rejected));
                        viewHolderTaskItem.mTvTaskStatus.setText(taskDetails.getTaskStatus());
                        viewHolderTaskItem.mTvTaskStatus.setTextColor(mContext.getResources().getColor(R.color.rejected_textColor));
                    }
                }
                // Empty strings display as "N/A"; a null value throws, and the catch below leaves
                // the rest of this row unbound.
                viewHolderTaskItem.mTvPrimaryNumber.setText((taskDetails.getPrimaryNumber().isEmpty() ? "N/A" : taskDetails.getPrimaryNumber()));
                viewHolderTaskItem.mTvAddress.setText((taskDetails.getAddress().isEmpty() ? "N/A" : taskDetails.getAddress()));

                // Parsing and reformatting with the same pattern normalises the text, for instance
                // by adding a leading zero to a single-digit day. Text that cannot be parsed
                // throws, and the catch leaves the fields bound after this point unset.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                Log.d(TAG, "Date : " + taskDetails.getTaskTime());
                Date taskDate = formatter.parse(taskDetails.getTaskTime());

                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                String date = df.format(taskDate);

                viewHolderTaskItem.mTvTaskCreationTime.setText(date.isEmpty() ? "N/A" : date);
                viewHolderTaskItem.mTvComment.setText((taskDetails.getComment().isEmpty() ? "N/A" : taskDetails.getComment()));
                // Because the listener is already attached, setChecked calls it whenever a
                // recycled box changes state. The listener then stores the same flag on this item
                // and recomputes the delete control.
                viewHolderTaskItem.mCbDelete.setChecked(taskDetails.isDeleted());
                viewHolderTaskItem.mTvTaskID.setText("" + taskDetails.getTaskId());
                viewHolderTaskItem.mTvJobId.setText(taskDetails.getJobNumber().isEmpty() ? "N/A" : taskDetails.getJobNumber());


            }
        } catch (Exception e) {
            // Any binding failure is only printed, and the row is returned in whatever state it
            // reached.
            e.printStackTrace();
        }
        // Returns the row whether it was recycled or inflated in this call.
        return convertView;
    }

    /**
     * Walks the list and drops each item marked by its checkbox. For each one it opens a
     * DataSource, deletes the row by task id, closes it and refreshes the adapter. Afterwards the
     * delete control is disabled, since no marked items remain.
     */
    public void deleteTask() {
        for (Iterator<TaskDetails> iterator = taskDetailsList.iterator(); iterator.hasNext(); ) {
            TaskDetails value = iterator.next();
            if (value.isDeleted()) {
                iterator.remove();
                taskDetailsList.remove(value);

                DataSource mDataSource = new DataSource(mContext);
                mDataSource.open();
                mDataSource.deleteTask(value.getTaskId());
                mDataSource.close();
                Log.d("TAsk Adapter", "Task Deleted");
                notifyDataSetChanged();
            }
        }
        TasksActivity.setDeleteClickable(false);
    }

    /**
     * onBtnClick fires after a reject's animation ends and OnStartTask fires on start. Each
     * receives the clicked view's id, the item's position before removal and the task itself.
     */
    public interface ButtonInterface {
        void onBtnClick(int id, int position, TaskDetails taskDetail);

        void OnStartTask(int id, int position, TaskDetails taskDetail);
    }

    /**
     * Holds one row's child views so rebinding a recycled row skips the findViewById lookups.
     */
    static class ViewHolderTaskItem {
        TextView mTvPrimaryNumber, mTvAddress, mTvTaskCreationTime, mTvTaskStatus, mTvComment, mTvTaskID, mTvJobId;
        Button mBtnReject, mBtnStart;

        ImageView mIvTaskStatus, mIvComment, mIvTaskID;
        RelativeLayout mRlStatus;
        LinearLayout mLayout, mParentLayout;
        CheckBox mCbDelete;
    }
}
