/*
 * Mutable record describing one sender: an id and name, a free-form JSON content payload, a kind
 * from the nested enum, role and status strings, a lock flag, and two separate sets of counters
 * for sent, completed, draft, archived and trashed items. Values arrive either through the
 * all-fields constructor or through the no-argument constructor followed by setters. No method
 * reads one field to work out another, so keeping them consistent is up to the callers.
 */
package com.dorsadex.communitytoolkit.vo;

import com.alibaba.fastjson.JSONObject;

public class SenderVo {

	private JSONObject content;

	public JSONObject getContent() {
		return content;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	/**
	 * Fixed set of sender kinds; nothing in this class links it to the role string, so the two can
	 * disagree.
	 */
	public enum SenderType {
		OWNER, MANAGER, REGULAR
	};

	public SenderType getSenderType() {
		return senderType;
	}

	public void setSenderType(SenderType senderType) {
		this.senderType = senderType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Declared after their accessors, which Java allows; senderType and email have no initialiser
	 * and stay null until set.
	 */
	private SenderType senderType;
	private String email;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Boxed, so unlike the int counters it can return null when the full constructor is given null
	 * over the false default.
	 */
	public Boolean getIsLocked() {
		return isLocked;
	}

	public void setIsLocked(Boolean isLocked) {
		this.isLocked = isLocked;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getUsageSent() {
		return usageSent;
	}

	public void setUsageSent(int usageSent) {
		this.usageSent = usageSent;
	}

	public int getUsageCompleted() {
		return usageCompleted;
	}

	public void setUsageCompleted(int usageCompleted) {
		this.usageCompleted = usageCompleted;
	}

	public int getUsageDrafts() {
		return usageDrafts;
	}

	public void setUsageDrafts(int usageDrafts) {
		this.usageDrafts = usageDrafts;
	}

	public int getUsageArchived() {
		return usageArchived;
	}

	public void setUsageArchived(int usageArchived) {
		this.usageArchived = usageArchived;
	}

	public int getUsageTrashed() {
		return usageTrashed;
	}

	public void setUsageTrashed(int usageTrashed) {
		this.usageTrashed = usageTrashed;
	}

	public int getNumOfSent() {
		return numOfSent;
	}

	public void setNumOfSent(int numOfSent) {
		this.numOfSent = numOfSent;
	}

	public int getNumOfCompleted() {
		return numOfCompleted;
	}

	public void setNumOfCompleted(int numOfCompleted) {
		this.numOfCompleted = numOfCompleted;
	}

	public int getNumOfDrafts() {
		return numOfDrafts;
	}

	public void setNumOfDrafts(int numOfDrafts) {
		this.numOfDrafts = numOfDrafts;
	}

	public int getNumOfArchived() {
		return numOfArchived;
	}

	public void setNumOfArchived(int numOfArchived) {
		this.numOfArchived = numOfArchived;
	}

	public int getNumOfTrashed() {
		return numOfTrashed;
	}

	public void setNumOfTrashed(int numOfTrashed) {
		this.numOfTrashed = numOfTrashed;
	}

	/**
	 * A no-argument instance keeps these defaults: unlocked, status ACTIVE and every counter zero,
	 * while id, names and role stay null.
	 */
	private String id;
	private String firstName;
	private String lastName;
	private Boolean isLocked = false;
	private String role;
	private String status = "ACTIVE";
	/**
	 * The usage and numOf counters are stored independently; neither set is ever computed from the
	 * other.
	 */
	private int usageSent = 0;
	private int usageCompleted = 0;

	private int usageDrafts = 0;
	private int usageArchived = 0;
	private int usageTrashed = 0;
	private int numOfSent = 0;
	private int numOfCompleted = 0;
	private int numOfDrafts = 0;
	private int numOfArchived = 0;
	private int numOfTrashed = 0;

	@Override
	public String toString() {
		// Prints only content, senderType and email, so the id, names, status and counters never
		// appear in its output.
		return "SenderVo [content=" + content + ", senderType=" + senderType + ", email=" + email + "]";
	}

	/**
	 * Copies each argument straight into its field with no checks, overriding the field defaults,
	 * so passing null for isLocked or status leaves them null.
	 */
	public SenderVo(JSONObject content, SenderType senderType, String email, String id, String firstName,
			String lastName, Boolean isLocked, String role, String status, int usageSent, int usageCompleted,
			int usageDrafts, int usageArchived, int usageTrashed, int numOfSent, int numOfCompleted, int numOfDrafts,
			int numOfArchived, int numOfTrashed) {

		super();
		this.content = content;
		this.senderType = senderType;
		this.email = email;
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.isLocked = isLocked;
		this.role = role;
		this.status = status;
		this.usageSent = usageSent;
		this.usageCompleted = usageCompleted;
		this.usageDrafts = usageDrafts;
		this.usageArchived = usageArchived;
		this.usageTrashed = usageTrashed;
		this.numOfSent = numOfSent;
		this.numOfCompleted = numOfCompleted;
		this.numOfDrafts = numOfDrafts;
		this.numOfArchived = numOfArchived;
		this.numOfTrashed = numOfTrashed;

	}

	/**
	 * Leaves the field initialisers in force, for callers that fill the object through setters.
	 */
	public SenderVo() {
		super();
	}

}
