/*
 * Copies each Uri in the list into a cache file and collects an UploadFile holding its key and
 * file, then uploads these files one at a time. uploadToAWS starts the file at pos. The listener
 * on its observer increments pos on COMPLETED and calls uploadToAWS again, so each transfer starts
 * only after the previous one ends. When pos reaches the list size, a single "image_uploaded"
 * broadcast carries every original Uri string. The fields id, mExtension, extensionFromPath and
 * mFile are overwritten for each Uri and read by saveTempFile, so each Uri must be handled fully
 * before the next.
 */
package com.minozo.vo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.minozo.utility.Logger;
import com.minozo.utility.UploadFile;
import com.minozo.utility.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class UploadParalalFiles {
    private String TAG = UploadParalalFiles.class.getSimpleName();
    private Context context;
    private ArrayList<Uri> uris;
    private TransferUtility transferUtility;
    private String tag;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor editor;
    private File mFile;
    private String mExtension;
    /**
     * Incremented before each copy, so the first temp file is named with 1. upload() never resets
     * it.
     */
    private int id;
    private boolean extensionFromPath;
    /**
     * Created on the first successful copy. If no Uri can be copied it stays null: the size log
     * then throws, the outer catch swallows it, and no upload or broadcast happens.
     */
    private ArrayList<UploadFile> uploadFilesList;
    /**
     * Index of the next entry in uploadFilesList to upload. It increases only on COMPLETED, and
     * upload() does not reset it.
     */
    private int pos = 0;


    public UploadParalalFiles(Context context,ArrayList<Uri> uris, TransferUtility
            transferUtility, String tag) {
        this.context = context;
        this.uris = uris;
        this.transferUtility = transferUtility;
        this.tag = tag;

        mPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        editor = mPreferences.edit();
    }

    public String getFileName(Uri uri) {
        return Util.getFileName(uri.toString());
    }

    public int getId() {
        return id;
    }





    /**
     * Returns once the first transfer has been started. The remaining files are started from the
     * listener callbacks.
     */
    public void upload(){
        Logger.addRecordToLog(context,"UploadParalalFiles "," upload() : uris.size(): "+uris.size());
        try {

            for (Uri uri : uris) {
                id = id + 1;
                mExtension = MimeTypeMap
                        .getSingleton()
                        .getExtensionFromMimeType(
                                context.getContentResolver().getType(uri));

                //if mExtension is null, try to get from url
                if (mExtension == null) {
                    mExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                    extensionFromPath = true;
                } else
                    extensionFromPath = false;



                    // Reads the id and mExtension that were just set for this Uri.
                    File file = saveTempFile(uri);
                Logger.addRecordToLog(context,"UploadParalalFiles "," upload() file path : "+(file != null ? file.getAbsolutePath() : null));


                if (file != null) {
                    try {

                        Logger.addRecordToLog(context, "UploadParalalFiles ", " upload() flag: " + extensionFromPath);

                        UploadFile uploadFile;
                        // For example, with name "photo" and MIME-derived extension "png", the key
                        // ends "/photo.png". A path-derived extension is left off, giving
                        // "/photo".
                        if (extensionFromPath) {
                            uploadFile = new UploadFile(Util.getPrefix(context)
                                    + mPreferences.getString("companyId", null) + "/" +
                                    getFileName(uri), file);

                        } else {

                            uploadFile = new UploadFile(Util.getPrefix(context)
                                    + mPreferences.getString("companyId", null) + "/" +
                                    getFileName(uri) + "." + mExtension, file);
                        }
                        if (uploadFilesList == null)
                            uploadFilesList = new ArrayList<>();

                        // Entries keep the order of uris. Uris whose copy failed are skipped, so
                        // list positions need not match positions in uris.
                        uploadFilesList.add(uploadFile);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }


            Logger.addRecordToLog(context, "UploadParalalFiles ", " upload() uploadFilesList.size() : "+uploadFilesList.size());

            uploadToAWS(transferUtility, uploadFilesList);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Copies one Uri into a new cache file named from the current id and extension, and returns
     * the mFile field, or null when the Uri could not be copied.
     */
    private File saveTempFile(Uri uri) {

        Log.i("Upload","saveTempFile() UploadModel called");

        Logger.addRecordToLog(context, "UploadParalalFiles ", " saveTempFile() called: ");
        ContentResolver cr = context.getContentResolver();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = cr.openInputStream(uri);

            mFile = File.createTempFile("s3_demo_file_" + getId(), mExtension, context.getCacheDir());
            out = new FileOutputStream(mFile,false);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "", e);
            // No file for this Uri, rather than the one copied for the Uri before it.
            mFile = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exc) {
                    Log.e(TAG, "", exc);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exc) {
                    Log.e(TAG, "", exc);
                }
            }
        }
        return mFile;
    }

    /**
     * uploadedFileArrayList and failedFileArrayList are created anew on every call, so each holds
     * entries only for the single file started in that call.
     */
    private void uploadToAWS(TransferUtility transferUtility,
                             final ArrayList<UploadFile> imageFileArrayList){

        Logger.addRecordToLog(context, "UploadParalalFiles ", " uploadToAWS() called: ");
        Logger.addRecordToLog(context, "UploadParalalFiles ", " uploadToAWS() TransferUtility : "+transferUtility);
        Logger.addRecordToLog(context, "UploadParalalFiles ", " uploadToAWS() imageFileArrayList.size() : "+imageFileArrayList.size());
        final ArrayList<String> uploadedFileArrayList = new ArrayList<>();
        final ArrayList<String> failedFileArrayList = new ArrayList<>();
        try {

            if (pos  < imageFileArrayList.size()) {

                Logger.addRecordToLog(context, "UploadParalalFiles ", " uploadToAWS() pos : "+pos);
                UploadFile uploadFileObj = imageFileArrayList.get(pos);
                final File file = uploadFileObj.getFile();
                final TransferObserver observer = transferUtility.upload(
                        "example-bucket".toLowerCase(Locale.US),
                        uploadFileObj.getKey(),
                        file
                );

                observer.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {

                        System.out.println("Id:- " + id);

                        // Records the path, increments pos and calls uploadToAWS from inside the
                        // callback, which starts the next file or sends the final broadcast.
                        if (state == TransferState.COMPLETED) {

                            // Handle a completed upload.
                            uploadedFileArrayList.add(observer.getAbsoluteFilePath());
                            failedFileArrayList.remove(file.getAbsolutePath());
                            Logger.addRecordToLog(context, "UploadParalalFiles ", " onStateChanged() COMPLETED : ");
                            pos ++;
                            uploadToAWS(transferUtility,imageFileArrayList);

                        } else if(state == TransferState.FAILED){

                            // Retry the same file
                            failedFileArrayList.add(file.getAbsolutePath());
                            Logger.addRecordToLog(context, "UploadParalalFiles ", " onStateChanged() FAILED : ");
                            // pos is left unchanged, so this call starts a new transfer of the
                            // same file under the same key.
                            uploadToAWS(transferUtility,imageFileArrayList);
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long current, long total) {

                        // Computed in long and truncated; an empty file (a total of 0) counts as all sent.
                        int percentage = total > 0 ? (int) ((current * 100) / total) : 100;
                        System.out.println("percent:- " + percentage);
                        Logger.addRecordToLog(context, "UploadParalalFiles ", " onProgressChanged() percentage : " + percentage);
                    }



                    @Override
                    public void onError(int id, Exception ex) {

                        // Only records the path. It neither advances pos nor retries; the retry
                        // comes from the FAILED branch of onStateChanged.
                        failedFileArrayList.add(file.getAbsolutePath());
                        ex.printStackTrace();
                        Logger.addRecordToLog(context, "UploadParalalFiles ", " onError() exception : " + ex.getMessage());
                        System.out.println("Id:- " + id + " in exception");

                    }
                });


            }else {

                //all file uploaded successfully

                ArrayList<String> urilist= new ArrayList<>();
                Logger.addRecordToLog(context, "UploadParalalFiles ", " uploadToAWS() pos is greater");
                // The list comes from uris, not from the uploaded files, so it includes Uris that
                // were skipped when their copy failed.
                for (Uri uri : uris) {

                    urilist.add(uri.toString());
                    Log.i(TAG,uri.toString());
                }

                Logger.addRecordToLog(context, "UploadParalalFiles ", " uploadToAWS() uris.size() : "+uris.size());
                Logger.addRecordToLog(context, "UploadParalalFiles ", " uploadToAWS() IMAGE_UPLOADED Broadcast send");


                Intent intent = new Intent();
                // Uses the same action that UploadModel sends for the "IMAGE_UPLOADED" tag, but
                // here "image_uri" is a string list rather than a single string.
                intent.setAction("image_uploaded");
                intent.putStringArrayListExtra("image_uri", urilist);
                context.sendBroadcast(intent);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
