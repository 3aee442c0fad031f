/*
 * Shows pending tasks from the local database, sorted by the date in their task time. On first
 * view, on resume and on pull-to-refresh, it starts a BackgroundTask with operation code 23 when
 * the network is available, or otherwise reloads only from the database. onFinish is the
 * TaskListener callback registered with TasksActivity in onAttach. When it receives a non-null
 * result, it reloads the list and updates the launcher badge to the number of pending tasks.
 * Rejecting a task marks it Rejected locally, refreshes the badge and, when online, starts
 * TaskService. Starting a task either returns its identifiers as the activity result or opens
 * HistoryActivity, then finishes the activity.
 */
package com.minozo.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valrino.mb_badgelibrary.ShortcutBadger;
import com.minozo.R;
import com.minozo.activities.HistoryActivity;
import com.minozo.activities.TasksActivity;
import com.minozo.adapters.TasksAdapter;
import com.minozo.asynctask.BackgroundTask;
import com.minozo.database.DataSource;
import com.minozo.interfaces.TaskListener;
import com.minozo.service.TaskService;
import com.minozo.utility.Util;
import com.minozo.vo.TaskDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class UpcomingTasksFragment extends Fragment implements
        TaskListener, TasksAdapter.ButtonInterface {

    // variable declarations
    public static final String TAG = "UpcomingTasksFragment";
    /**
     * Set in onCreateView; getInstance does not read it.
     */
    private static UpcomingTasksFragment upcomingTasksFragment;
    private static  UpcomingTasksFragment fragment;
    private Activity mActivity;
    ListView mListViewTasks;
    TasksAdapter tasksAdapter;
    SharedPreferences sharedPreferences;

    boolean isAdapterSet=false;
    SharedPreferences.Editor editor;
    /**
     * Latest request; startBackgroundTask will not start another until this one has FINISHED.
     */
    BackgroundTask backgroundTask;

    private TextView mTvErrorMessage;
    private DataSource dataSource;
    /**
     * getTasks appends without clearing, so each caller clears this list first; skipping that
     * would show every task twice.
     */
    private List<TaskDetails> taskList = new ArrayList<TaskDetails>();
    private JSONObject objTaskRequest;
    private TaskDetails taskDetails;
    private boolean rejectStatus = false;

    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * Only whether this is null matters, in OnStartTask.
     */
    private String fromWhere;
    /**
     * Returns a new fragment with no arguments each call, so fromWhere stays null for it.
     */
    public static UpcomingTasksFragment getInstance() {
        return new UpcomingTasksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromWhere = bundle.getString("fromWhere");

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upcoming_tasks,
                container, false);
        upcomingTasksFragment=this;
        // initViews reads sharedPreferences, so initParams must run first.
        initParams();
        try {
            initViews(rootView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void initViews(View rootView) throws JSONException {
        mListViewTasks = (ListView) rootView
                .findViewById(R.id.fragment_upcoming_tasks_list_view_tasks);
        mTvErrorMessage=(TextView)rootView.findViewById(R.id.fragment_upcoming_tasks_tv_errorMessage);
        objTaskRequest = new JSONObject();
        // A missing stored value is sent as an empty string.
        objTaskRequest.put("sessionId", sharedPreferences.getString(
                "sessionId", ""));
        objTaskRequest.put("contractorId", sharedPreferences.getString(
                "contractorId", ""));

        // get task data from SQLLite database and refresh the list.
        pullToRefreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.fragment_upcoming_tasks_pull_to_refresh);
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        Log.d(TAG, "start pull to refresh");
                                // The list is cleared only when its new rows are read, so a
                                // refresh that gets no answer keeps it as it is.
                                // Offline refresh reloads only the local database.
                                if (Util.isNetworkAvailable(getActivity())) {
                                    startBackgroundTask(objTaskRequest,
                                            23);
                                } else {
                                    taskList.clear();
                                    getTasks();
                                }


                    }
                })
                .setup(pullToRefreshLayout);

        // Get the tasks from the web server by using the background task
        if (Util.isNetworkAvailable(getActivity())) {
            // onResume follows onCreateView, so on first display its own request is usually
            // skipped by the running-task guard. Offline, the list is loaded twice, but each load
            // clears first.
            startBackgroundTask(objTaskRequest, 23);
        } else {
            taskList.clear();
            getTasks();
        }
    }

    private void initParams() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = sharedPreferences.edit();
    }

    public void startBackgroundTask(JSONObject jsonObject, int operationCode)
    {
        Log.i(TAG, "operationCode : " + operationCode);

        // A second refresh while a request is pending only logs and returns; the refresh indicator
        // is cleared later by onFinish.
        if (backgroundTask != null
                && !backgroundTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            Log.i(TAG, "Task is already running.");
            return;
        }

        // The host activity must be a TasksActivity, or this cast throws.
        backgroundTask = new BackgroundTask(getActivity(),
                (TasksActivity) getActivity(), operationCode);
        backgroundTask.execute(jsonObject);
    }

    @Override
    public void onFinish(Object obj) {
        Log.d(TAG,"in Onfinish");
        JSONObject objTask = (JSONObject) obj;
        if (objTask != null) {
            taskList.clear();
            getTasks();
            setBadgeCount();
        } else {
          // A null result leaves the current rows untouched and only stops the refresh indicator.
          if(pullToRefreshLayout != null)
          {
            pullToRefreshLayout.setRefreshComplete();
          }
        }
    }
    // task sort comparator
            public static  Comparator<TaskDetails> TaskTimeComparator = new Comparator<TaskDetails>(){

                // Times are parsed as dd-MM-yyyy and compared as dates, oldest first. If either
                // time fails to parse, its date stays null and format throws.
                @Override
                        public int compare(TaskDetails first, TaskDetails second) {
                            Date firstDate = null;
                            Date secondDate =null;
                            // parse reads only the leading date and ignores any text after it, so
                            // two tasks on the same day compare equal and keep their order under
                            // the stable Collections.sort.
                            SimpleDateFormat input = new SimpleDateFormat("dd-MM-yyyy");

                    try {
                                firstDate = input.parse(first.getTaskTime());
                                secondDate = input.parse(second.getTaskTime());
                    } catch (ParseException e) {
                                e.printStackTrace();
                     }
                        String dateOne = input.format(firstDate);
                        String dateTwo = input.format(secondDate);
                        // For example, 15-12-2014 sorts before 02-01-2015, although as plain
                        // strings "02-01-2015" would come first.
                        return firstDate.compareTo(secondDate);
                        }};
                        // get tasks from the data base and refresh it in the list
                        public void getTasks() {
                        isAdapterSet=true;
                        DataSource dataSource=new DataSource(getActivity());
                        dataSource.open();
                        // Only Pending tasks are read and appended to whatever taskList already
                        // holds.
                        taskList.addAll(dataSource.getTaskDetails(new String[]{"Pending"}));
                        dataSource.close();
                        Collections.sort(taskList, TaskTimeComparator);
                        tasksAdapter = new TasksAdapter(getActivity(),
                        taskList,this,TAG);
                        mListViewTasks.setAdapter(tasksAdapter);
                        if(isAdapterSet){
                        if (taskList==null||taskList.isEmpty()) {
                        mTvErrorMessage
                        .setVisibility(View.VISIBLE);
                        } else {
                        mTvErrorMessage.setVisibility(View.GONE);
                        }
                        }

                        // Both the online and offline refresh paths end here, so the indicator is
                        // cleared after either.
                        if (pullToRefreshLayout != null)
                        {
                        pullToRefreshLayout.setRefreshComplete();
                        }
                        tasksAdapter.notifyDataSetChanged();
                        }


    @Override
    public void onAttach(Activity activity) {
        // Registers this fragment as TasksActivity's task listener, which requires the host to be
        // a TasksActivity.
        mActivity = activity;
        ((TasksActivity) getActivity()).setTaskListener(this);
        super.onAttach(activity);
    }

    @Override
    public void onBtnClick(int id, int position, TaskDetails taskDetails) {
        // Only the reject button is handled. Any exception, including one from a missing activity,
        // is caught and ignored.
        tasksAdapter.notifyDataSetChanged();
        try {
            this.taskDetails = taskDetails;
            if (id == R.id.row_tasks_btn_reject) {
                    dataSource = new DataSource(getActivity());
                    dataSource.open();
                    if (taskDetails!=null) {
                    // The task is marked Rejected in the database before any network step, so the
                    // change is kept even when offline.
                    dataSource.changeTaskStatusFlag(1, taskDetails.getTaskId(),
                            "Rejected");
                    }
                    dataSource.close();
                    // The badge counts only Pending tasks, so the rejected task is no longer
                    // included.
                    setBadgeCount();
                    if (Util.isNetworkAvailable(getActivity())) {

                        rejectTasks();

                    }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mActivity is set in onAttach. objTaskRequest was built in initViews, which runs before
        // onResume.
        if (mActivity != null) {
            if (Util.isNetworkAvailable(mActivity)) {
                startBackgroundTask(objTaskRequest,
                        23);
            } else {
                taskList.clear();
                getTasks();
                setBadgeCount();
            }
        }
    }

    /**
     * Starts TaskService in the background; this fragment gets no result back from it.
     */
    protected void rejectTasks() {
        Intent taskServiceIntent = new Intent(getActivity().getBaseContext(), TaskService.class);
        getActivity().startService(taskServiceIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void OnStartTask(int id, int position, TaskDetails taskDetails) {
        if (id == R.id.row_tasks_btn_start) {
            // When the fragment was given a fromWhere argument, the task's ID, job number and
            // primary number go back to the calling activity. Otherwise HistoryActivity opens with
            // START_SCAN set.
            if (fromWhere!=null) {
                Intent intent = new Intent();
                intent.putExtra("taskID", taskDetails.getTaskId());
                intent.putExtra("jobNumber", taskDetails.getJobNumber());
                intent.putExtra("primaryNumber", taskDetails.getPrimaryNumber());
                Log.d(TAG,"TASK ID"+taskDetails.getTaskId());
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            else{
                Intent intent = new Intent(getActivity(),
                        HistoryActivity.class);
                intent.putExtra("taskID", taskDetails.getTaskId());
                intent.putExtra("primaryNumber", taskDetails.getPrimaryNumber());
                intent.putExtra("jobNumber", taskDetails.getJobNumber());
                intent.putExtra("START_SCAN", true);
                Log.d(TAG,"TASK ID"+taskDetails.getTaskId());
                getActivity().startActivity(intent);


            }
            // Runs in both branches, so starting a task always closes this screen.
            getActivity().finish();
        }
    }
    /**
     * Queries the database separately into a local list that hides the field, so the displayed
     * rows are not affected. For example, 3 pending tasks set the launcher badge to 3.
     */
    public void setBadgeCount(){
        DataSource dataSource=new DataSource(getActivity());
        dataSource.open();
        List<TaskDetails> taskList=dataSource.getTaskDetails(new String[]{"Pending"});
        dataSource.close();
        int count=taskList.size();
        // set notification count
        ShortcutBadger.with(getActivity().getApplicationContext())
                .count(count);
    }

}
