/*
 * Hosts a two-page pager of pending and history task lists, with a pair of toggle buttons and a
 * delete button kept in step with the visible page. Page 0 is pending and page 1 is history;
 * button clicks move the pager, and pager callbacks set the buttons, so both paths apply the same
 * clickable and selected states. The delete button is held statically so other code can show or
 * enable it through the static setters, while deletion itself goes to the history fragment's
 * shared instance. Fetched task JSON arrives in onComplete, replaces the stored tasks and is then
 * forwarded to the registered TaskListener.
 */
package com.minozo.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.adapters.TasksPagerAdapter;
import com.minozo.database.DataSource;
import com.minozo.fragments.HistoryTasksFragment;
import com.minozo.fragments.UpcomingTasksFragment;
import com.minozo.interfaces.CompletionListener;
import com.minozo.interfaces.TaskListener;
import com.minozo.utility.MyTabFactory;
import com.minozo.vo.TaskDetails;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasksActivity extends FragmentActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener,CompletionListener {
	private static final String TAG="TasksActivity";
	ImageButton mImgBtnBack;
	/**
	 * Static so the static setters can reach it; it is only assigned in initViews, so those
	 * setters must not run before this activity is created.
	 */
	private static ImageButton mIbDelete;
	private TasksPagerAdapter mAdapter;
	private Button mBtnPending, mBtnTaskHistory;
	private ViewPager mViewPager;
	/**
	 * Value of the FromWhere extra, passed to the pager adapter; null when the extra is absent.
	 */
	private String fromWhere;
	
	public TaskListener mListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasks);

		Intent intent = getIntent();
		if (intent != null) {
			fromWhere = intent.getStringExtra("FromWhere");

		}
		initViews();
	}

	private void initViews() {

		// binding
		mImgBtnBack = (ImageButton) findViewById(R.id.activity_tasks_ib_back);
		mImgBtnBack.setOnClickListener(this);
		mIbDelete = (ImageButton) findViewById(R.id.activity_tasks_ib_delete);
		mIbDelete.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.activity_tasks_viewpager);
		mBtnPending = (Button) findViewById(R.id.activity_tasks_btn_pending);
		mBtnTaskHistory = (Button) findViewById(R.id.activity_tasks_btn_taskHistory);
		mBtnPending.setOnClickListener(this);
		mBtnTaskHistory.setOnClickListener(this);

		// The adapter is built only after onCreate has read fromWhere, because it receives that
		// value.
		mAdapter = new TasksPagerAdapter(getSupportFragmentManager(), fromWhere);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);
	}

	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tasks_tab_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.tvTabText);
		tv.setText(text);
		return view;
	}

	private static void AddTab(TasksActivity activity, TabHost tabHost,
			TabHost.TabSpec tabSpec) {
		tabSpec.setContent(new MyTabFactory(activity));
		tabHost.addTab(tabSpec);
		// Records when a tab was added; onComplete measures the fetch duration from this shared
		// static value.
		startTime = new Date().getTime();
	}

	static long startTime=0;

	@Override
	public void onBackPressed() {
		Intent intentNew = new Intent(this, HistoryActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing history screen and drops the activities
		// above it instead of stacking a new one.
		intentNew.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intentNew);
		finish();
	}

	public static void setDeleteClickable(boolean isCheck){

		mIbDelete.setClickable(isCheck);
	}

	public static void setDeleteVisible(boolean isCheck) {

		if (isCheck) {
			mIbDelete.setVisibility(View.VISIBLE);
		} else {
			mIbDelete.setVisibility(View.GONE);

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.activity_tasks_ib_back:
				onBackPressed();
				break;
			case R.id.activity_tasks_ib_delete:
				AlertDialog.Builder dialogTask = new AlertDialog.Builder(this);
				// Not cancelable, so the user must pick one of the two buttons.
				dialogTask.setMessage("Are you sure you want to delete?").setCancelable(false);
				// The positive slot carries the "no" label and only dismisses; the negative slot
				// below carries "yes" and performs the deletion.
				dialogTask.setPositiveButton(R.string.no,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialogTask.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Deletion acts on the history fragment's shared static instance, not on a
						// fragment taken from the pager adapter.
						HistoryTasksFragment fragment=	HistoryTasksFragment.getInstance();
						fragment.callDelete();

					}
				});

				dialogTask.create();
				dialogTask.show();
				break;
			case R.id.activity_tasks_btn_pending:
				// Page 0 is the pending list; its button is made unclickable while selected so
				// repeat taps do nothing, and delete is hidden.
				mViewPager.setCurrentItem(0);
				mBtnPending.setClickable(false);
				mBtnTaskHistory.setClickable(true);

				mBtnPending.setSelected(true);
				mBtnTaskHistory.setSelected(false);
				mIbDelete.setVisibility(View.GONE);
				break;
			case R.id.activity_tasks_btn_taskHistory:
				mViewPager.setCurrentItem(1);

				mBtnPending.setClickable(true);

				mBtnPending.setSelected(false);
				mBtnTaskHistory.setSelected(true);
				mBtnTaskHistory.setClickable(false);
				mIbDelete.setVisibility(View.VISIBLE);
				// On the history page the delete button is shown but stays inert until
				// setDeleteClickable(true) is called.
				mIbDelete.setClickable(false);


				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// Notifies the adapter on every scroll-state change, so the pager re-checks its pages.
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Runs on every scroll callback and reapplies button and delete states from the current
		// item, so a swipe ends in the same states as a button tap; on page 1 delete is shown but
		// disabled.
		int pos=mViewPager.getCurrentItem();
		if(pos==1){
			mIbDelete.setVisibility(View.VISIBLE);
			mIbDelete.setClickable(false);
			mBtnPending.setSelected(false);
			mBtnTaskHistory.setSelected(true);
			mBtnPending.setClickable(true);
			mBtnTaskHistory.setClickable(false);

		}
		else{
			mBtnPending.setClickable(false);
			mBtnPending.setSelected(true);
			mBtnTaskHistory.setSelected(false);
			mBtnTaskHistory.setClickable(true);
			mIbDelete.setVisibility(View.GONE);
		}


	}

	@Override
	public void onPageSelected(int arg0) {
		if(arg0==0)
		{
			mBtnPending.setClickable(false);
			mBtnTaskHistory.setClickable(true);
			mBtnPending.setSelected(true);
			mBtnTaskHistory.setSelected(false);
			// Calls onResume on the fragment's shared instance directly, re-running its resume
			// logic for the newly selected page.
			UpcomingTasksFragment.getInstance().onResume();
		}
		else
		{
			mBtnPending.setClickable(true);
			mBtnTaskHistory.setClickable(false);
			mBtnPending.setSelected(false);
			mBtnTaskHistory.setSelected(true);
			HistoryTasksFragment.getInstance().onResume();
		}
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void setTaskListener(TaskListener task) {
		mListener = task;
		Log.i(TAG, "TASKLISTENERE called");
	}

	@Override
	public void onComplete(Object response, int operationCode) {
		switch (operationCode) {
			// get tasks operation
			case 23:
				Log.i(TAG, "OPERATION_GET_TASKS");
				// Elapsed time uses integer division, so 2500 ms since startTime logs as 2
				// seconds.
				long responseTime=new Date().getTime();
				Log.i(TAG, "Total time taken : "+(responseTime-startTime)/1000+" seconds");
				if (null != response) {
					DataSource dataSource1=new DataSource(TasksActivity.this);
					dataSource1.open();
					// All stored tasks are deleted before parsing, so a response with no
					// taskDetails array leaves the table empty.
					dataSource1.deleteAllTasks();
					dataSource1.close();
					JSONObject objTask = (JSONObject) response;
					try {
						if (objTask.has("taskDetails")) {
							JSONArray arrayTaskDetails = objTask
									.getJSONArray("taskDetails");
							DataSource dataSource=new DataSource(TasksActivity.this);
							dataSource.open();
							for (int count = 0; count < arrayTaskDetails.length(); count++) {
								// A missing key or wrong type in any entry throws JSONException,
								// which ends the loop; entries processed before it stay inserted.
								JSONObject objTaskDetails = arrayTaskDetails
										.getJSONObject(count);
								String address = objTaskDetails
										.getString("address");
								String primaryNumber = objTaskDetails
										.getString("primaryNumber");
								String taskCreationTime = objTaskDetails
										.getString("createTime");
								int taskId=objTaskDetails.getInt("taskId");
								String jobNumber=objTaskDetails.getString("jobNumber");
								int clientId = objTaskDetails.getInt("clientId");
								String comment = objTaskDetails.getString("comment");
								int contractorId = objTaskDetails.getInt("contractorId");
								String status = objTaskDetails.getString("status");
								// Only task ids that the data source reports as missing are
								// inserted.
								boolean  isTaskNotExist=dataSource.isTaskMissing(taskId);
								if(isTaskNotExist){
									TaskDetails taskDetails=new TaskDetails();
									taskDetails.setAddress(address);
									taskDetails.setPrimaryNumber(primaryNumber);
									taskDetails.setTaskTime(taskCreationTime);
									taskDetails.setTaskId(taskId);
									taskDetails.setClientId(clientId);
									taskDetails.setComment(comment);
									taskDetails.setContractorId(contractorId);
									taskDetails.setTaskStatus(status);
									taskDetails.setJobNumber(jobNumber);

									dataSource.insertFetchedTasks(taskDetails);
								}

							}
							dataSource.close();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The listener is told even when the response is null and receives the same raw
				// response object.
				if (null != mListener) {
					mListener.onFinish(response);

				}

				break;

			default:
				break;
		}
	}


}
