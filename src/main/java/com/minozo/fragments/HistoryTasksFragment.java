/*
 * Shows tasks whose status is Done or Rejected, read from the local database and listed in the
 * reverse of the order the database returns them. Pull-to-refresh, onResume and callDelete all
 * clear the shared task list and call getTasks, which reloads it, builds a new TasksAdapter and
 * shows the empty-list message when nothing was found. Row clicks keep a running count of checked
 * rows, and TasksActivity's delete control is enabled only while that count is above zero.
 */
package com.minozo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.minozo.R;
import com.minozo.activities.TasksActivity;
import com.minozo.adapters.TasksAdapter;
import com.minozo.database.DataSource;
import com.minozo.vo.TaskDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class HistoryTasksFragment extends Fragment implements TasksAdapter.ButtonInterface,AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView, so getInstance returns null until a view has been created and
     * afterwards the fragment whose view was created last.
     */
    private static HistoryTasksFragment historyTasksFragment;
    private ListView mListViewTasks;
    private TextView mTvErrorMessage;
    private TasksAdapter tasksAdapter;
    private boolean isAdapterSet=false;
    private DataSource dataSource;
    /**
     * Each new adapter is given this same list object, which is cleared and refilled in place
     * rather than replaced.
     */
    private List<TaskDetails> taskList=new ArrayList<TaskDetails>();

    public static final String TAG="HistoryTasksFragment";

    private PullToRefreshLayout pullToRefreshLayout;

    /**
     * Number of rows checked since the last onResume; it drives whether delete is enabled.
     */
    private int  count;
    public static HistoryTasksFragment getInstance(){
        return historyTasksFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_history_tasks, container, false);
        historyTasksFragment=this;
        initParams();
        try {
            initViews(rootView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void initViews(View rootView) throws JSONException {
        mListViewTasks=(ListView)rootView.findViewById(R.id.fragment_history_tasks_list_view_tasks);
        mListViewTasks.setOnItemClickListener(this);
        mTvErrorMessage=(TextView)rootView.findViewById(R.id.fragment_history_tasks_tv_errorMessage);

        // The first load runs before pullToRefreshLayout is assigned, so getTasks's null check
        // skips setRefreshComplete that time.
        getTasks();
        pullToRefreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.fragment_history_tasks_pull_to_refresh);
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        Log.d(TAG, "start pull to refresh");
                                taskList.clear();
                                getTasks();

                    }
                })
                .setup(pullToRefreshLayout);


    }
    /**
     * The adapter carries out the delete, then the list is rebuilt from the database so the rows
     * match what is stored.
     */
    public void callDelete() {
            tasksAdapter.deleteTask();
        taskList.clear();
        getTasks();
    }

    /**
     * Each call opens and closes its own DataSource and replaces the ListView's adapter with a new
     * one over taskList.
     */
    protected void getTasks() {
            isAdapterSet=true;
        taskList.clear();

            DataSource dataSource=new DataSource(getActivity());
            dataSource.open();
            taskList.addAll(dataSource.getTaskDetails(new String[]{"Done","Rejected"}));
          dataSource.close();
        // If the database returns A, B, C, the list shows C, B, A.
        Collections.reverse(taskList);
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
        tasksAdapter.notifyDataSetChanged();
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshComplete();
        }
    }

    private void initParams() {

    }

    @Override
    public void onBtnClick(int id, int position, TaskDetails taskDetails) {
    }


    @Override
    public void OnStartTask(int id, int position, TaskDetails taskDetails) {
    }

    @Override
    public void onResume() {
        super.onResume();
        taskList.clear();
        // The reload builds a new adapter, and the checked count starts again from zero to match.
        count=0;
        getTasks();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row view is cast to CheckBox, so a row whose root is any other view throws
        // ClassCastException here.
        CheckBox mCbDeleteTask=(CheckBox) view;

        // Checking two rows gives 2, which enables delete; unchecking both brings it back to 0,
        // which disables it.
        if(mCbDeleteTask.isChecked()){
            count=count+1;
        }
        else{
            count=count-1;
        }
        Log.d(TAG,"CoUNT"+count);
        if(count>0){
            TasksActivity.setDeleteClickable(true);
        }
        else{
            TasksActivity.setDeleteClickable(false);
        }
    }
}
