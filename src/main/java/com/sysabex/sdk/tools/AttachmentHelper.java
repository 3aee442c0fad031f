/*
 * Keeps one process-wide list of attachment file paths, backed by the screenshot directory from
 * ScreenshotProvider.dirPath(). Screenshots are written into that directory and picked image files
 * are copied there. The static list is rebuilt from the directory, extended by addFile and trimmed
 * by deleteAttachment or clearAttachments. getAttachmentPairs then reads every listed file into
 * Base64 name/content pairs, posting an alert through the UI handler for any file it cannot read.
 * One listener at a time is told when addFile registers a file.
 */
package com.sysabex.sdk.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;

import com.sysabex.sdk.model.AttachmentPair;
import com.sysabex.sdk.utility.ScreenshotProvider;
import com.sysabex.sdk.view.MessageDialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AttachmentHelper {
	private static AttachmentHelper 	_instance;
	/**
	 * Static, so it is shared across every caller whatever context was used; getFilePathes returns
	 * this same list object.
	 */
	private static List<String> 		_filePathes = new ArrayList<String>();
	
	/**
	 * Only canAddScreenshot checks this limit; the methods that add paths do not consult it.
	 */
	public final static int MaxAttachmentCount = 4;
	
	/**
	 * Must be set through setUIHandler before getAttachmentPairs meets an unreadable file, because
	 * the alert is posted through it.
	 */
	private Handler _uiHandler;
	private Context _context;

	private IFileLoadListener _fileLoadListener;

	public List<String> getFilePathes() {
		return _filePathes;
	}
	
	private static final String TAG = "FileWriter";
	
	private AttachmentHelper(Context ctx){
		_context = ctx;
	}
	
	public static boolean canAddScreenshot() {
		return (_filePathes.size() < MaxAttachmentCount);
	}
	
	/**
	 * Creates the single instance lazily; the context from the first call is kept and later
	 * contexts are ignored.
	 */
	public static AttachmentHelper getInstance(Context ctx){
		if(_instance==null){
			_instance = new AttachmentHelper(ctx);
		}
		
		return _instance;
	}
	
	public void setUIHandler(Handler uiHandler){
		_uiHandler = uiHandler;
	}

	/**
	 * Replaces the list with the absolute path of every entry in the screenshot directory, in
	 * File.list order, which is not guaranteed. mkdir creates only the last level, so the parent
	 * must already exist. Paths added from outside the directory are dropped.
	 */
	public void loadPathsOfSavedScreenShots() {
		
		String dirPath = ScreenshotProvider.dirPath();
		
		File dir = new File (dirPath);
		dir.mkdir();
		
		Log.i(TAG, "loadPathsOfSavedScreenShots(); dir=" + dir);
		
		if (dir.exists() && dir.isDirectory()) {
			
			String[] paths = dir.list();
			
			_filePathes.clear();
			for(int i=0; i<paths.length; i++) {
				String savedPath = dir.getAbsolutePath() + File.separator + paths[i];
				_filePathes.add(savedPath);

				Log.i(TAG, ("savedPath=" + savedPath));
			}
		}
		
	}

	/**
	 * Deletes the old file, then writes the bitmap as JPEG at quality 60 to the same path. Write
	 * errors are only logged, so a failure can leave no file at that path.
	 */
	public void overwriteBitmap(Bitmap bitmap, String filePath) {

		deleteFile(filePath);

		/*
		 * Save modified bitmap to file
		 */
		Log.i(TAG, filePath);
		File file = new File(filePath);
		try {
			
			OutputStream fOut = new FileOutputStream (file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
			fOut.flush();
			fOut.close();
			
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Image files are copied into the screenshot directory and the copy's path is used; other
	 * files keep their own path. The listener is called synchronously with a null bitmap before
	 * the path is appended, so it sees the list without the new entry.
	 */
	public void addFile(File file) {
		
		String filePath = file.getAbsolutePath();
		
		Log.i(TAG, "addFile(); filePath=" + filePath);

		if (ImageFileHelper.isImage(file) ) {
			
			filePath = saveFile(file);
		}
		
		fireFileLoaded(null, filePath, null);
		_filePathes.add(filePath);
	}
	
	/**
	 * Copies src under its own name into the screenshot directory and returns the destination
	 * path. A failed copy is only printed, so the returned path may not hold the data.
	 */
	private String saveFile(File src) {
		
		String imageFileName = src.getName();
		String dirPath = ScreenshotProvider.dirPath();
		
		File dir = new File(dirPath);
		dir.mkdir();
		
		File dest = new File(dir, imageFileName);
		try {
			FileUtility.copyFile(src, dest);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String filePath = dest.getAbsolutePath();
		Log.i(TAG, "saveBitmap(); filePath=" + filePath);
		
		return filePath;
	}

	private String saveBitmap(Bitmap screenshot, String imageFileName) {
		
		Log.i(TAG, "saveBitmap(); imageFileName=" + imageFileName);
		
		String dirPath = ScreenshotProvider.dirPath();
		
		File dir = new File(dirPath);
		dir.mkdir();
		
		File file = new File(dir, imageFileName);
		try {
			OutputStream fOut = new FileOutputStream(file);
			
			boolean compressResult = screenshot.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
			Log.i(TAG, "saveBitmap(); compressResult= " + compressResult);
			
			fOut.flush();
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String filePath = file.getAbsolutePath();
		
		Log.i(TAG, "saveBitmap(); filePath=" + filePath);
		return filePath;
	}

	/**
	 * Names the file activityName_yyyyMMdd_HHmmss.jpg. Two shots of one activity within the same
	 * second get the same name, and the second overwrites the first. The returned path is not
	 * added to the list; loadPathsOfSavedScreenShots picks it up from the directory.
	 */
	@SuppressLint("SimpleDateFormat")
	public String addBitmap(Bitmap screenshot, String activityName) {
		
		Log.i(TAG, "saveBitmap(); activityName=" + activityName);
		
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = activityName + "_" + timeStamp + ".jpg";
		
		return saveBitmap(screenshot, imageFileName);
	}
	
	/**
	 * First drops any cached bitmap for the path. The file is deleted only when it lies under the
	 * screenshot directory; files elsewhere stay on disk and ret stays true. The path leaves the
	 * list only when ret is true, so a failed delete keeps it listed and returns false.
	 */
	public boolean deleteAttachment(String filePathToDelete) {
		
		ImageFileHelper.deleteBitmap(filePathToDelete);
		
		String dirPath = ScreenshotProvider.dirPath();
		boolean ret = true;
		
		File dir = new File(dirPath);
		
		if (filePathToDelete.startsWith(dir.getAbsolutePath()))	{
			ret = deleteFile(filePathToDelete);
		}

		if (ret) {
			deletePath(filePathToDelete);
		}

		return ret;
	}

	private boolean deleteFile(String filePathToDelete) {

		Log.i(TAG, "deleteFile(); filePathToDelete=" + filePathToDelete);
		File file = new File (filePathToDelete);
		boolean deleted = file.delete();

		Log.i(TAG, "deleteFile(); deleted=" + deleted);
		return deleted;
	}

	public boolean isFileExist(String filePath) {
		Log.i(TAG, "isFileExist(); filePath=" + filePath);
		boolean isExist = false;

		if ( StringHelper.isNullOrEmpty(filePath) == false ) {
			File file = new File(filePath);
			isExist = file.exists();
			
			Log.i(TAG, "isFileExist(); isExist=" + isExist);
		}

		return isExist;
	}

	/**
	 * Reads each file whole and encodes it with Base64.DEFAULT, which wraps lines. Files for which
	 * convertFileToBytes returns null are skipped silently. On an IOException the alert is posted
	 * and the loop continues, so the result can hold fewer pairs than there are paths.
	 */
	public List<AttachmentPair> getAttachmentPairs() {
		List<AttachmentPair> attachments = new ArrayList<AttachmentPair>();
		
		for (String path : _filePathes) {
			final File file = new File(path);
			try {
				byte[] bytes = FileUtility.convertFileToBytes(file);
				if (bytes!=null) {
					String content = Base64.encodeToString(bytes, Base64.DEFAULT);
					attachments.add(new AttachmentPair(file.getName(), content));
				}
			} catch (IOException e) {
				_uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						MessageDialogUtils.showAlertDialog(
								_context,
								"access denied to " + file.getName() +
								". This file'll not be sent", null);
					}
				});
				e.printStackTrace();
			}
		}
		
		return attachments;
	}
	
	/**
	 * With a handler the listener runs later on that handler's thread; with null it runs at once
	 * on the caller's thread. addFile passes null.
	 */
	private void fireFileLoaded(final Bitmap b, final String path, Handler handler){
		if(handler!=null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					fireLoaded(b, path);
				}
			});
		} else {
			fireLoaded(b, path);
		}
	}
	
	private void fireLoaded(Bitmap b, String path){
		Log.i(TAG, "fireLoaded(); b=" + b + "; fileLoadListener=" + _fileLoadListener);
		if(_fileLoadListener!=null){
			_fileLoadListener.onFileLoaded(b, path);
		}
	}
	
	public void setFileLoadListener(IFileLoadListener listener){
		_fileLoadListener = listener;
	}
	
	public void unregisterFileLoadListener(){
		_fileLoadListener = null;
	}

	/**
	 * Removes the first equal entry and returns its former index, or -1 when the path is not
	 * listed.
	 */
	private int deletePath(String path) {

		int index = _filePathes.indexOf(path);
		if (index>-1) {
			_filePathes.remove(index);
		}

		return index;
	}

	public interface IFileLoadListener {
		public void onFileLoaded(Bitmap b, String path);
	}

	/**
	 * Clears the list first, then deletes each directory entry. File.delete fails on non-empty
	 * subdirectories, so those remain.
	 */
	public void clearAttachments() {
		_filePathes.clear();
		String dirPath = ScreenshotProvider.dirPath();
		File dir = new File(dirPath);

		if (dir.exists()) {
			String[] pathList = dir.list();

			if (pathList != null) {
				for (String filePath : pathList) {
					deleteFile(dir.getAbsolutePath() + File.separator + filePath);
				}
			}
		}
	}
	
	/**
	 * Orders paths by the number before the first underscore of the file name, e.g.
	 * ".../123_a.jpg" sorts before ".../456_b.jpg". A name whose first token is not a long, such
	 * as addBitmap's activityName_ names, makes the result 0, as does any other exception.
	 */
	public static Comparator<String> getPathComparator() {
		return new Comparator<String>() {
			@Override
			public int compare(String valA, String valB) {
				int ret = 0;
				
				try {
					String[] arOne = valA.split("/");
					String[] arTwo = valB.split("/");
					
					if (arOne == null || arTwo == null || 
						arOne.length == 0 || arTwo.length == 0) 
					{
						return 0;
					}
					
					String fileNameOne = arOne[arOne.length-1];
					String fileNameTwo = arTwo[arTwo.length-1];
					
					arOne = fileNameOne.split("_");
					arTwo = fileNameTwo.split("_");
					
					if (arOne == null || arTwo == null || 
						arOne.length == 0 || arTwo.length == 0) 
					{
						return 0;
					}
					
					Long unixTimeOne = Long.parseLong(arOne[0]);
					Long unixTimeTwo = Long.parseLong(arTwo[0]);
					
					ret = unixTimeOne.compareTo(unixTimeTwo);
				} catch (Exception ex) { ret = 0; }
				
				return ret;
			}
		};
	}
}
