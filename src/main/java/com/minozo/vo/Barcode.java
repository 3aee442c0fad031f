/*
 * Holds one scanned barcode record as plain mutable fields with getters and setters. It carries
 * location strings, barcode number and type, a date, a MAC address, the image as bytes or a file
 * path, s3ImagePath with its flags, container and job data, and sync, report and delete flags.
 * Nothing here validates or converts values: coordinates and date stay strings, so parsing is up
 * to callers. An instance is either built empty and filled by setters, or built at once through
 * the long constructor.
 */
package com.minozo.vo;

import java.util.ArrayList;

public class Barcode {

	private String id, latitude, longitude, barcodeNumber, barcodeType, date, macAddress, address, remarks, oldBarcodeNumber,
			containerNumber, uniqueId, transID, countryName, uniq, imageFilePath, s3ImagePath, jobNumber, jobImage;
	/**
	 * isDeletable is set to false explicitly, which matches the default, so every flag starts
	 * false in the no-argument constructor.
	 */
	private boolean isOnline, isDeletable = false, isContainer, isSynced, isReported,s3Flag,jobImage_s3Flag;
	/**
	 * Stored and returned by reference with no copy, so changes made to the array through any
	 * holder are seen here.
	 */
	private byte[] barcodeImage;
	/**
	 * Neither constructor sets this, so it stays null until setImgDetailsList is called.
	 */
	private ArrayList<ImageDetails> imgDetailsList;
	/**
	 * A plain int, so an unset task reads as 0 rather than null.
	 */
	private int taskId;

	/**
	 * Leaves every String, the array and the list null, every flag false and taskId 0.
	 */
	public Barcode() {

	}

	/**
	 * Assigns every field except imgDetailsList. Many neighbouring parameters share a type, such
	 * as runs of Strings or booleans, so swapping two arguments still compiles; keep the declared
	 * order exactly.
	 */
	public Barcode(String id, String latitude, String longitude, String barcodeNumber, String barcodeType, String date,
				   String macAddress, boolean isOnline, byte[] barcodeImage, String address, String remarks,
				   String oldBarcodeNumber, boolean isDeletable, String containerNumber, String uniqueId, boolean isContainer,
				   String transID, boolean isSynced, boolean isReported, String countryName, String uniq, String imageFilePath,
				   String s3ImagePath, boolean s3Flag, int taskId, String jobNumber, String jobImage, boolean jobImage_s3Flag) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.barcodeNumber = barcodeNumber;
		this.barcodeType = barcodeType;
		this.date = date;
		this.macAddress = macAddress;
		this.isOnline = isOnline;
		this.barcodeImage = barcodeImage;
		this.address = address;
		this.remarks = remarks;
		this.oldBarcodeNumber = oldBarcodeNumber;
		this.isDeletable = isDeletable;
		this.containerNumber = containerNumber;
		this.uniqueId = uniqueId;
		this.isContainer = isContainer;
		this.transID = transID;
		this.isSynced = isSynced;
		this.isReported = isReported;
		this.countryName = countryName;
		this.uniq = uniq;
		this.imageFilePath = imageFilePath;
		this.s3ImagePath = s3ImagePath;
		this.s3Flag = s3Flag;
		this.taskId = taskId;
		this.jobNumber = jobNumber;
		this.jobImage = jobImage;
		this.jobImage_s3Flag = jobImage_s3Flag;
	}

	/**
	 * Uses the get prefix rather than is, as getS3Flag does, unlike the other boolean accessors
	 * here.
	 */
	public boolean getJobImage_s3Flag() {
		return jobImage_s3Flag;
	}

	public void setJobImage_s3Flag(boolean jobImage_s3Flag) {
		this.jobImage_s3Flag = jobImage_s3Flag;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

	public String getJobImage() {
		return jobImage;
	}

	public void setJobImage(String jobImage) {
		this.jobImage = jobImage;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public ArrayList<ImageDetails> getImgDetailsList() {
		return imgDetailsList;
	}

	/**
	 * Keeps the caller's list itself, so later additions through either reference are shared.
	 */
	public void setImgDetailsList(ArrayList<ImageDetails> imgDetailsList) {
		this.imgDetailsList = imgDetailsList;
	}

	public String getUniq() {
		return uniq;
	}

	public void setUniq(String uniq) {
		this.uniq = uniq;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public boolean isReported() {
		return isReported;
	}

	public void setReported(boolean isReported) {
		this.isReported = isReported;
	}

	public boolean isSynced() {
		return isSynced;
	}

	public void setSynced(boolean isSynced) {
		this.isSynced = isSynced;
	}

	public boolean isContainer() {
		return isContainer;
	}

	public void setContainer(boolean isContainer) {
		this.isContainer = isContainer;
	}

	public String getTransID() {
		return transID;
	}

	public void setTransID(String transID) {
		this.transID = transID;
	}

	public String getContainerNumber() {
		return containerNumber;
	}

	public void setContainerNumber(String containerNumber) {
		this.containerNumber = containerNumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isDeletable() {
		return isDeletable;
	}

	public void setDeletable(boolean isDeletable) {
		this.isDeletable = isDeletable;
	}

	public String getOldBarcodeNumber() {
		return oldBarcodeNumber;
	}

	public void setOldBarcodeNumber(String oldBarcodeNumber) {
		this.oldBarcodeNumber = oldBarcodeNumber;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getBarcodeNumber() {
		return barcodeNumber;
	}

	public void setBarcodeNumber(String barcodeNumber) {
		this.barcodeNumber = barcodeNumber;
	}

	public String getBarcodeType() {
		return barcodeType;
	}

	public void setBarcodeType(String barcodeType) {
		this.barcodeType = barcodeType;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public byte[] getBarcodeImage() {
		return barcodeImage;
	}

	public void setBarcodeImage(byte[] barcodeImage) {
		this.barcodeImage = barcodeImage;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	public void setImageFilePath(String imageFilePath) {
		this.imageFilePath = imageFilePath;
	}

	public String getS3ImagePath() {
		return s3ImagePath;
	}

	public void setS3ImagePath(String s3ImagePath) {
		this.s3ImagePath = s3ImagePath;
	}

	public boolean getS3Flag() {
		return s3Flag;
	}

	public void setS3Flag(boolean s3Flag) {
		this.s3Flag = s3Flag;
	}



}
