/*
 * Holds one image record: ids, primary and seal numbers, image bytes, comments, links and a URI
 * string. It also holds upload state (isImgUploadedOns3, mUploadedImgName) and an android Uri,
 * which only setters fill.
 */
package com.minozo.vo;

import android.net.Uri;

public class ImageDetails {

	private String mID, mImgUID, mUniqueID, mPrimaryNumber, mSealNumber;
	/**
	 * Kept by reference, so getImage returns the very array that was passed in.
	 */
	private byte[] mImage;
	private String mComments, mImageLinks;
	private String mUniq;
	private String mImageURI;
	private boolean isImgUploadedOns3;
	private String mUploadedImgName;
	private Uri mUri;

	/**
	 * Leaves every object field null and isImgUploadedOns3 false.
	 */
	public ImageDetails() {

	}

	/**
	 * Parameter order differs from field order: ImgURI is the third argument and goes into
	 * mImageURI, and uniq comes before comments and imagelinks. mUploadedImgName,
	 * isImgUploadedOns3 and mUri are not set here, so they stay null or false.
	 */
	public ImageDetails(String iD, String ImgUID, String ImgURI,
			String uniqueID, String primaryNum, String sealNum, byte[] image,
			String uniq, String comments, String imagelinks) {
		mID = iD;
		mImgUID = ImgUID;
		mUniqueID = uniqueID;
		mPrimaryNumber = primaryNum;
		mSealNumber = sealNum;
		mImage = image;
		mComments = comments;
		mImageLinks = imagelinks;
		mUniq = uniq;
		mImageURI = ImgURI;
	}
	
	public String getUniq() {
		return mUniq;
	}

	public void setUniq(String mUniq) {
		this.mUniq = mUniq;
	}
	
	public String getImageURI() {
		return mImageURI;
	}

	public void setImageURI(String mImageURI) {
		this.mImageURI = mImageURI;
	}

	public String getImgUID() {
		return mImgUID;
	}

	public void setImgUID(String mImgUID) {
		this.mImgUID = mImgUID;
	}

	public String getUploadedImgName() {
		return mUploadedImgName;
	}

	public void setUploadedImgName(String mUploadedImgName) {
		this.mUploadedImgName = mUploadedImgName;
	}

	public boolean isImgUploadedOns3() {
		return isImgUploadedOns3;
	}

	public void setImgUploadedOns3(boolean isImgUploadedOns3) {
		this.isImgUploadedOns3 = isImgUploadedOns3;
	}

	/**
	 * mImageURI (a String) and mUri (a Uri) are separate fields; setting one does not update the
	 * other.
	 */
	public Uri getUri() {
		return mUri;
	}

	public void setUri(Uri mUri) {
		this.mUri = mUri;
	}

	public String getID() {
		return mID;
	}

	public void setID(String mID) {
		this.mID = mID;
	}

	public String getUniqueID() {
		return mUniqueID;
	}

	public void setUniqueID(String mUniqueID) {
		this.mUniqueID = mUniqueID;
	}

	public String getPrimaryNumber() {
		return mPrimaryNumber;
	}

	public void setPrimaryNumber(String mPrimaryNumber) {
		this.mPrimaryNumber = mPrimaryNumber;
	}

	public String getSealNumber() {
		return mSealNumber;
	}

	public void setSealNumber(String mSealNumber) {
		this.mSealNumber = mSealNumber;
	}

	public byte[] getImage() {
		return mImage;
	}

	public void setImage(byte[] mImage) {
		this.mImage = mImage;
	}

	public String getComments() {
		return mComments;
	}

	public void setComments(String mComments) {
		this.mComments = mComments;
	}

	public String getImageLinks() {
		return mImageLinks;
	}

	public void setImageLinks(String mImageLinks) {
		this.mImageLinks = mImageLinks;
	}

}
