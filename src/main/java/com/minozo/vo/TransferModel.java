package com.minozo.vo;

import android.content.Context;
import android.net.Uri;

import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.minozo.utility.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of one transfer of one file. Each model gets a new id when it is created and is kept in a
 * static table under that id, so a notification carrying the id can find it again to pause,
 * resume or abort it. Models are never removed from the table.
 */
public abstract class TransferModel {

	public enum Status {
		IN_PROGRESS, PAUSED, CANCELED, COMPLETED, FAILED
	}

	/**
	 * Ids start at 1, because NetworkService reads -1 as "no notification id".
	 */
	private static int sNextId = 1;
	private static final Map<Integer, TransferModel> sModels = new HashMap<Integer, TransferModel>();

	private final Context mContext;
	private final Uri mUri;
	private final TransferManager mManager;
	private final int mId;

	public TransferModel(Context context, Uri uri, TransferManager manager) {
		mContext = context;
		mUri = uri;
		mManager = manager;
		synchronized (sModels) {
			mId = sNextId++;
			sModels.put(mId, this);
		}
	}

	/**
	 * Returns null when no model was created with this id.
	 */
	public static TransferModel getTransferModel(int id) {
		synchronized (sModels) {
			return sModels.get(id);
		}
	}

	public int getId() {
		return mId;
	}

	public Context getContext() {
		return mContext;
	}

	public Uri getUri() {
		return mUri;
	}

	/**
	 * The file name part of the Uri, as UploadParalalFiles names its files; used as the last part
	 * of the upload key.
	 */
	public String getFileName() {
		return Util.getFileName(mUri.toString());
	}

	public abstract Status getStatus();

	public abstract Transfer getTransfer();

	public abstract void abort();

	public abstract void pause();

	public abstract void resume();
}
