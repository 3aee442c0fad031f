/*
 * On each start, loads the locally stored tasks whose status is "Rejected" and sends one reject
 * request per task, each on its own AsyncTask in the shared thread pool. A response with status
 * true arrives on the main thread and is applied to the local row named by its taskId. If the
 * server says the task was already deleted, the row is deleted; otherwise changeTaskStatusFlag is
 * called with 0 and an empty string. START_NOT_STICKY means the system does not recreate the
 * service after killing it, and onBind returns null, so binding yields no interface.
 */
package com.minozo.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.minozo.database.DataSource;
import com.minozo.servercommunication.APICalls;
import com.minozo.vo.TaskDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for performing reject tasks operation in background
 */
public class TaskService extends Service {
    private static final String TAG = "TaskService";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    RejectTask backgroundTask;
    private List<TaskDetails> taskList = new ArrayList<TaskDetails>();
    private int taskId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This is called by the system each time the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are fetched on every start because reject reads the session ID from them.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
        reject();
        return START_NOT_STICKY;
    }


    /**
     * This method is responsible for reject tasks which having status name as rejected
     */
    private void reject() {
        DataSource dataSource = new DataSource(this);
        dataSource.open();
        // The database stays open only long enough to copy the rejected rows into taskList; an
        // empty list sends no request.
        taskList = dataSource.getRejectedList("Rejected");
        dataSource.close();

        for (TaskDetails taskDetails : taskList) {
            JSONObject objRejectTaskRequest = new JSONObject();
            taskId = taskDetails.getTaskId();
            Log.d(TAG, "taskId : " + taskId);
            try {
                // A missing session ID is sent as an empty string. A JSONException is only
                // printed, and the request is still sent with whatever fields were added.
                objRejectTaskRequest.put("sessionId", sharedPreferences.getString("sessionId", ""));
                objRejectTaskRequest.put("taskId", taskDetails.getTaskId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RejectTask rejectTask = new RejectTask();
            // THREAD_POOL_EXECUTOR runs the requests in parallel instead of one after another on
            // the default serial executor; three rejected tasks, for example, start three
            // concurrent calls.
            rejectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,objRejectTaskRequest);

        }
    }

    /**
     * This method is used to start AsyncTask  for reject operation  in background for each individual task.
     * @param requestObject
     */
    void startBackgroundTask(JSONObject requestObject, int operationCode) {
        Log.i(TAG, "operationCode : " + operationCode);
        // A new task starts only if none exists yet or the last one has FINISHED. A call made
        // while one is pending or running is only logged and its request dropped; operationCode is
        // only logged.
        if (backgroundTask != null && !backgroundTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            Log.i(TAG, "Task is already running.");
        } else {
            backgroundTask = new RejectTask();
            backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestObject);
        }
    }

    class RejectTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected JSONObject doInBackground(Object... params) {
            // Runs off the main thread; the cast assumes the first argument is the JSONObject
            // built for the request.
            return APICalls.rejectTask((JSONObject) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            JSONObject jsonObject = (JSONObject) result;
            if (jsonObject != null) {
                try {
                    boolean status = jsonObject.getBoolean("status");
                    String message = jsonObject.getString("message");
                    // The local row is chosen by the taskId echoed in the response, not by the
                    // request. A missing status, message or taskId key throws JSONException and
                    // leaves the row unchanged.
                    int taskId = jsonObject.getInt("taskId");
                    if (status) {
                        // Only this exact message deletes the row. Any other successful message
                        // updates the status flag instead, and a false status changes nothing.
                        if (message.equals("This task has already deleted.")) {

                            DataSource dataSource = new DataSource(TaskService.this);
                            dataSource.open();
                            dataSource.deleteTask(taskId);
                            dataSource.close();
                        } else {
                            DataSource dataSource = new DataSource(TaskService.this);
                            dataSource.open();
                            dataSource.changeTaskStatusFlag(0, taskId, "");
                            dataSource.close();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
