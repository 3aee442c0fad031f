/*
 * Holds a container entry with its unique id and a check state, all changeable through setters.
 */
package com.minozo.vo;

public class Header {

	String uniqueId, containerNumber;
	/**
	 * A boxed Boolean, so it can be null; unboxing a null result of getIsChecked in a condition
	 * throws NullPointerException.
	 */
	Boolean isChecked;

	public Header(String uniqueId, String containerNumber, Boolean isChecked) {
		this.uniqueId = uniqueId;
		this.containerNumber = containerNumber;
		this.isChecked = isChecked;
	}

	public String getContainerNumber() {
		return containerNumber;
	}

	public void setContainerNumber(String containerNumber) {
		this.containerNumber = containerNumber;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Boolean getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(Boolean isChecked) {
		this.isChecked = isChecked;
	}

}
