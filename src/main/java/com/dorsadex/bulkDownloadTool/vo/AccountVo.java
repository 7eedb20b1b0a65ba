/*
 * Holds one account's sign-in data as a mutable bean: a credential kind with its secrets, client
 * id and secret, lock flag, role, status, two sets of five integer counters, and identity fields.
 * Values come in through the full constructor or the setters, and the getters return them as
 * stored. The no-argument constructor keeps the field defaults, while the full constructor
 * replaces every field, so its defaults do not survive. Only toString reshapes data, masking the
 * secrets before the object is logged.
 */
package com.dorsadex.bulkDownloadTool.vo;

public class AccountVo {
	
	/**
	 * Names which kind of secret the account uses, but nothing in this class checks that the
	 * matching field is filled.
	 */
	public static enum CredentialType {
		API_KEY,
		CREDENTIAL,
		API_TOKEN;
	}
	
	/**
	 * Covers only the credential type and the four login fields; of credential, API key and
	 * password it tells only whether they are set, as it goes to the logs. Client id and secret,
	 * lock state, role, status, counters, id, names and email are left out.
	 */
	@Override
	public String toString() {
		// With credentialType API_KEY, apiKey "k1", username "u" and the rest null, this yields
		// "AccountVo [credentialType=API_KEY, credential=null, apiKey=***, username=u,
		// password=null]", so the username is printed in plain text.
		return "AccountVo [credentialType=" + credentialType + ", credential=" + (credential == null ? null : "***")
				+ ", apiKey=" + (apiKey == null ? null : "***") + ", username=" + username + ", password="
				+ (password == null ? null : "***") + "]";
	}

	/**
	 * The API_KEY default holds only after the no-argument constructor; the full constructor and
	 * the setter may store null.
	 */
	private CredentialType credentialType = CredentialType.API_KEY;
	private String credential;
	private String apiKey;
	private String username;
	private String password;
	private String client_id;
	private String client_secret;
	/**
	 * Boxed, so it can hold null; unboxing a null from getIsLocked in a condition throws
	 * NullPointerException.
	 */
	private Boolean isLocked = false;
	private String role;
	/**
	 * A free-form string with no check against a fixed set of values; "ACTIVE" applies only when
	 * nothing overwrites it.
	 */
	private String status = "ACTIVE";

	/**
	 * These five counters start at zero and accept any int, negative included; no code here keeps
	 * them in step with the numOf counters below.
	 */
	private int usageSent = 0;
	private int usageCompleted = 0;
	private int usageDrafts = 0;
	private int usageArchived = 0;
	private int usageTrashed = 0;
	
	/**
	 * This is a second, independent set of counts for the same five categories; setting one set
	 * never changes the other.
	 */
	private int numOfSent = 0;
	private int numOfCompleted = 0;
	private int numOfDrafts = 0;
	private int numOfArchived = 0;
	private int numOfTrashed = 0;
	private String id;
	private String firstName;
	private String lastName;
	private String email;
	
	/**
	 * Each getter returns its field untouched, with no masking, so getPassword, getApiKey and
	 * getClient_secret expose the raw secrets.
	 */
	public CredentialType getCredentialType() {
		return credentialType;
	}
	public String getCredential() {
		return credential;
	}
	public String getApiKey() {
		return apiKey;
	}
	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public String getClient_id() {
		return client_id;
	}
	public String getClient_secret() {
		return client_secret;
	}
	public Boolean getIsLocked() {
		return isLocked;
	}
	public String getRole() {
		return role;
	}
	public String getStatus() {
		return status;
	}
	public int getUsageSent() {
		return usageSent;
	}
	public int getUsageCompleted() {
		return usageCompleted;
	}
	public int getUsageDrafts() {
		return usageDrafts;
	}
	public int getUsageArchived() {
		return usageArchived;
	}
	public int getUsageTrashed() {
		return usageTrashed;
	}
	public int getNumOfSent() {
		return numOfSent;
	}
	public int getNumOfCompleted() {
		return numOfCompleted;
	}
	public int getNumOfDrafts() {
		return numOfDrafts;
	}
	public int getNumOfArchived() {
		return numOfArchived;
	}
	public int getNumOfTrashed() {
		return numOfTrashed;
	}
	public String getId() {
		return id;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getEmail() {
		return email;
	}
	/**
	 * No setter validates its argument or rejects null.
	 */
	public void setCredentialType(CredentialType credentialType) {
		this.credentialType = credentialType;
	}
	public void setCredential(String credential) {
		this.credential = credential;
	}
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}
	public void setClient_secret(String client_secret) {
		this.client_secret = client_secret;
	}
	public void setIsLocked(Boolean isLocked) {
		this.isLocked = isLocked;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setUsageSent(int usageSent) {
		this.usageSent = usageSent;
	}
	public void setUsageCompleted(int usageCompleted) {
		this.usageCompleted = usageCompleted;
	}
	public void setUsageDrafts(int usageDrafts) {
		this.usageDrafts = usageDrafts;
	}
	public void setUsageArchived(int usageArchived) {
		this.usageArchived = usageArchived;
	}
	public void setUsageTrashed(int usageTrashed) {
		this.usageTrashed = usageTrashed;
	}
	public void setNumOfSent(int numOfSent) {
		this.numOfSent = numOfSent;
	}
	public void setNumOfCompleted(int numOfCompleted) {
		this.numOfCompleted = numOfCompleted;
	}
	public void setNumOfDrafts(int numOfDrafts) {
		this.numOfDrafts = numOfDrafts;
	}
	public void setNumOfArchived(int numOfArchived) {
		this.numOfArchived = numOfArchived;
	}
	public void setNumOfTrashed(int numOfTrashed) {
		this.numOfTrashed = numOfTrashed;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	/**
	 * Field initialisers run before this body, so each one is then overwritten; for example,
	 * passing null for isLocked and status leaves them null rather than false and "ACTIVE".
	 */
	public AccountVo(CredentialType credentialType, String credential, String apiKey, String username, String password,
			String client_id, String client_secret, Boolean isLocked, String role, String status, int usageSent,
			int usageCompleted, int usageDrafts, int usageArchived, int usageTrashed, int numOfSent, int numOfCompleted,
			int numOfDrafts, int numOfArchived, int numOfTrashed, String id, String firstName, String lastName,
			String email) {
		super();
		this.credentialType = credentialType;
		this.credential = credential;
		this.apiKey = apiKey;
		this.username = username;
		this.password = password;
		this.client_id = client_id;
		this.client_secret = client_secret;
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
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}
	/**
	 * Yields API_KEY, unlocked, "ACTIVE" and all ten counters at zero, with every other field null
	 * until set.
	 */
	public AccountVo() {
	}
	
	
}
