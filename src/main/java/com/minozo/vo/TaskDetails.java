package com.minozo.vo;

/**
 * Mutable record for one task fetched from the server and kept in the task_details table.
 * The no-arg constructor leaves strings null, ids 0 and deleted false.
 */
public class TaskDetails {

	/**
	 * taskTime is the creation time exactly as the server sent it; readers parse it themselves.
	 * taskStatus holds "Pending", "Done" or "Rejected".
	 */
	private String address, comment, primaryNumber, taskTime, taskStatus, jobNumber;
	private int clientId, taskId, contractorId;
	/**
	 * Set by the task list's check box; it is not stored in the database.
	 */
	private boolean deleted;

	public TaskDetails() {

	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getPrimaryNumber() {
		return primaryNumber;
	}

	public void setPrimaryNumber(String primaryNumber) {
		this.primaryNumber = primaryNumber;
	}

	public String getTaskTime() {
		return taskTime;
	}

	public void setTaskTime(String taskTime) {
		this.taskTime = taskTime;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public void setJobNumber(String jobNumber) {
		this.jobNumber = jobNumber;
	}

	/**
	 * Kept as sent by the server; the task_details table has no column for it.
	 */
	public void setContractorId(int contractorId) {
		this.contractorId = contractorId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
