/*
 * Loads signing-package summaries from a REST API, filters them for the view, and then deletes
 * them or downloads them as local zip files. Loading fills UserData.allPackages in one of two
 * ways: per sender and status through loadAllPackages, or across the whole date range through
 * getTransactionSummry. filterPackages narrows allPackages into UserData.filteredPackages, so it
 * must run before the delete and download methods, which act only on filtered packages flagged for
 * download. getUsageReport sets the per-sender usage counts that loadAllPackages checks for
 * managers, so it should run before loading. Several remote calls are retried up to three times.
 */
package com.dorsadex.bulkDownloadTool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.utils.FileUtil;
import com.dorsadex.bulkDownloadTool.utils.ZipUtil;
import com.dorsadex.bulkDownloadTool.view.Process2;
import com.dorsadex.bulkDownloadTool.vo.CheckComboStore;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.bulkDownloadTool.vo.ReportVo;
import com.dorsadex.bulkDownloadTool.vo.TimezoneVo;
import com.dorsadex.communitytoolkit.service.RestService;
import com.dorsadex.communitytoolkit.utils.StringUtil;
import com.dorsadex.communitytoolkit.vo.SenderVo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.zone.ZoneRulesException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressWarnings("all")
public class PackageService {
	private static PackageService packageService;

	private PackageService() {
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on later calls.
	 * The constructor is private, so this is the only way to get one.
	 */
	public static PackageService getInstance() {
		return packageService == null ? (packageService = new PackageService()) : packageService;
	}

	/**
	 * Deletes each filtered package whose download flag is set. The view receives each package's
	 * outcome as soon as it is known, and the returned map keeps the outcomes in processing order.
	 * Failure messages are joined one per line and passed to the view after the loop; when every
	 * delete succeeds, that text is empty.
	 */
	public Map<String, Boolean> deleteSelectedPackages(Process2 view) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		StringBuilder errorMsg = new StringBuilder(200);
		List<PackageVo> selectedPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload()).collect(Collectors.toList());
		for (PackageVo packageVo : selectedPackages) {
			if (packageVo.isDownload()) {
				boolean copySuccess = false;
				try {
					int count = 0;
					int maxTries = 3;
					while (true) {
						try {
							RestService.getInstance().doDelete(
									UserData.apiUrl + "/packages/" + packageVo.getId(),
									UserData.ownerCredential);
							copySuccess = true;
							break;
						} catch (Exception e) {
							e.printStackTrace();
							// count records failed attempts. The third failure rethrows to the
							// outer catch, which records the message and leaves copySuccess false.
							// For example, failures on tries one and two followed by success on
							// try three give true.
							if (++count == maxTries) {
								throw e;
							}
						}
					}
				} catch (Exception e) {
					errorMsg.append(packageVo.getId() + " : " + e.getMessage()).append("\n");
				}
				view.setDownloadStatus(packageVo.getId(), copySuccess);
				result.put(packageVo.getId(), copySuccess);
			}
		}
		view.setErrorMsg(errorMsg.toString());
		return result;
	}

	/**
	 * Downloads each filtered package whose download flag is set. Outcomes and error text reach
	 * the view and the result map in the same way as in deleteSelectedPackages.
	 */
	public Map<String, Boolean> downloadCompletedPackages(Process2 view) {
		Map<String, Boolean> result = new LinkedHashMap<>();
		StringBuilder errorMsg = new StringBuilder(200);
		List<PackageVo> selectedPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload()).collect(Collectors.toList());
		for (PackageVo packageVo : selectedPackages) {
			if (packageVo.isDownload()) {
				boolean copySuccess = false;
				String packageName = packageVo.getReportVO().getPackage_Name();
				try {
					// The flattened flag is the inverse of download_active_document, which matches
					// the flatten request parameter. Here it only affects the zip's file name.
					downloadPackage_withAuditOrAttachment(packageVo, packageName, !UserData.download_active_document);
					copySuccess = true;
				} catch (Exception e) {
					errorMsg.append(packageVo.getId() + " : " + e.getMessage()).append("\n");
				}
				view.setDownloadStatus(packageVo.getId(), copySuccess);
				result.put(packageVo.getId(), copySuccess);
			}
		}
		view.setErrorMsg(errorMsg.toString());
		return result;
	}

	/**
	 * Builds the local zip name from the package name and id. For example, name "Lease", id "abc",
	 * flattened, with audit gives "Lease _ abc_flattened_" followed by the with_audit bundle text.
	 */
	private void downloadPackage_withAuditOrAttachment(PackageVo packageVo, String packageName, Boolean isFlattened)
			throws Exception {
		String fileName = packageName + " _ " + packageVo.getId();
		if (isFlattened) {
			fileName = fileName + "_flattened";
		}
		// A name longer than transactionNameLimit is replaced by the id alone. This also drops the
		// _flattened suffix, but the audit suffix is still appended afterwards.
		if (packageName.length() > UserData.transactionNameLimit) {
			fileName = packageVo.getId();
		}

		if (UserData.download_includeAudit) {
			fileName = fileName + "_" + UserData.getBundleString("with_audit");
		}
		// Replaces each of the characters \ / : * ? " < > | with an underscore, so "Q1: Lease"
		// becomes "Q1_ Lease".
		fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
		String localLoc = UserData.folderPath + "/" + fileName + ".zip";
		int count = 0;
		int maxTries = 3;
		// The whole zip build is retried up to three times. A failed attempt deletes its partial
		// file before it throws, so each try starts from an empty path.
		while (true) {
			try {
				downloadPackageInZip(packageVo, localLoc);
				break;
			} catch (Exception e) {
				e.printStackTrace();
				if (++count == maxTries) {
					throw e;
				}
			}
		}
	}

	/**
	 * Fetches the package download and optional attachments, then writes one zip to zipFile. The
	 * zip holds the documents, then the evidence summary, then the attachments inside a folder.
	 * Any exception propagates so that the caller can retry.
	 */
	private void downloadPackageInZip(PackageVo packageVo, String zipFile)
			throws Exception {
		RestService instance = RestService.getInstance();
		byte[] evidenceSummary = null;
		Map<String, byte[]> documentBytes = new HashMap<>();
		Map<String, String> downloadParams = new HashMap<>();
		downloadParams.put("evidenceSummary", UserData.download_includeAudit ? "true" : "false");
		downloadParams.put("documents", UserData.download_includeSignedDocument ? "true" : "false");
		downloadParams.put("flatten", UserData.download_active_document ? "false" : "true");

		String downloadUrl = StringUtil.buildUrl(UserData.apiUrl + "/packages/" + packageVo.getId() + "/download",
				downloadParams);
		byte[] downloadZipByte = instance.doGetByteArray(downloadUrl, packageVo.getAccountVo());
		// When signed documents are not requested, the whole response body is stored as the
		// evidence summary without unzipping. Otherwise the response is unzipped: the entry named
		// "evidence-summary" becomes the summary, and every other entry is a document.
		if (!UserData.download_includeSignedDocument) {
			evidenceSummary = downloadZipByte;
		} else {
			Map<String, byte[]> signedDocMap = ZipUtil.extractFilesFromZip(downloadZipByte);
			Map<String, Integer> fileNameCount = new HashMap<>();
			for (Map.Entry<String, byte[]> entry : signedDocMap.entrySet()) {
				String fileName = entry.getKey();
				byte[] fileData = entry.getValue();
				if (fileName.equals("evidence-summary")) {
					evidenceSummary = fileData;
					continue;
				} else {
					try {
						String formula = UserData.documentNameFormula;
						if (!StringUtil.isEmpty(formula)) {
							JSONObject packageJSON = packageVo.getPackageJSON();
							String finalFileName = fileName;
							// The document is found by matching its "name" to the zip entry name.
							// When nothing matches, get() throws NoSuchElementException, which is
							// caught below, and the entry keeps its zip name.
							Optional<Object> documentJSON = packageJSON.getJSONArray("documents")
									.stream().
											filter(doc -> ((JSONObject) doc).getString("name").equals(finalFileName)).findFirst();
							fileName = replacePlaceholders(formula, packageJSON, (JSONObject) documentJSON.get());
							fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
						}
						String fileNameBeforeFilter = fileName;
						// Repeated names get a count before the extension. Three entries named
						// "a.b" become "a.b", "a_1.b" and "a_2.b"; a name without an extension
						// just gets the suffix appended. The count is keyed by the name before any
						// suffix is added.
						Integer fileNameCountOrDefault = fileNameCount.getOrDefault(fileNameBeforeFilter, 0);
						if (fileNameCountOrDefault > 0) {
							String extension = "";
							int extensionIndex = fileName.lastIndexOf('.');
							if (extensionIndex != -1) {
								extension = fileName.substring(extensionIndex);
								fileName = fileName.substring(0, extensionIndex) + "_" + fileNameCountOrDefault + extension;
							} else {
								fileName = fileName + "_" + fileNameCountOrDefault;
							}
						}
						fileNameCount.put(fileNameBeforeFilter, fileNameCountOrDefault + 1);
					} catch (Exception e) {
						UserData.info(e.getMessage());
					}
					UserData.info("fileName: " + fileName);
					UserData.info("fileNameCount: " + fileNameCount);
					documentBytes.put(fileName, fileData);
				}
			}
		}
		Map<String, byte[]> attachments = new HashMap<>();
		if (UserData.download_includeAttachment && packageVo.getAttachmentMap().size() > 0) {
			for (Map.Entry<String, String> entry : packageVo.getAttachmentMap().entrySet()) {
				String id = entry.getKey();
				String fileName = entry.getValue();
				// Each attachment is fetched by its id with a separate GET. A failure here fails
				// the whole attempt, so the package is retried.
				byte[] attachmentByteArray = instance.doGetByteArray(UserData.apiUrl + "/packages/" + packageVo.getId() + "/attachment/" + id, packageVo.getAccountVo());
				// A name already taken gets a number before its extension, as documents do:
				// "Photo ID_Bea Beta_photo.jpg", then "Photo ID_Bea Beta_photo_1.jpg".
				String uniqueName = fileName;
				for (int n = 1; attachments.containsKey(uniqueName); n++) {
					int extensionIndex = fileName.lastIndexOf('.');
					uniqueName = extensionIndex == -1 ? fileName + "_" + n
							: fileName.substring(0, extensionIndex) + "_" + n + fileName.substring(extensionIndex);
				}
				attachments.put(uniqueName, attachmentByteArray);
			}
		}
		// Entry names are written in UTF-8. Documents come from a HashMap, so their order inside
		// the zip is not fixed.
		try (FileOutputStream fos = new FileOutputStream(zipFile);
			 ZipOutputStream zos = new ZipOutputStream(fos, StandardCharsets.UTF_8);
			 ) {

			if (documentBytes != null && documentBytes.size() > 0) {
				for (Map.Entry<String, byte[]> entry : documentBytes.entrySet()) {
					String fileName = entry.getKey();
					byte[] attachmentByteArray = entry.getValue();
					// ".pdf" is appended to every document name, whatever name the formula or the
					// zip produced.
					zipBytes(fileName + ".pdf", attachmentByteArray, zos);
				}
			}
			if (evidenceSummary != null && evidenceSummary.length > 0) {
				String evidenceSummaryFileName = UserData.getBundleString("evidence_summary");
				evidenceSummaryFileName = evidenceSummaryFileName + "_" + packageVo.getId();
				evidenceSummaryFileName = evidenceSummaryFileName + ".pdf";
				evidenceSummaryFileName = evidenceSummaryFileName.replaceAll("[\\\\/:*?\"<>|]", "_");
				zipBytes(evidenceSummaryFileName, evidenceSummary, zos);
			}
			if (attachments.size() > 0) {
				for (Map.Entry<String, byte[]> entry : attachments.entrySet()) {
					String fileName = entry.getKey();
					String uploadedAttachmentFolderName = UserData.getBundleString("uploaded_attachments");
					uploadedAttachmentFolderName = uploadedAttachmentFolderName + "_" + packageVo.getId();
					uploadedAttachmentFolderName = uploadedAttachmentFolderName.replaceAll("[\\\\/:*?\"<>|]", "_");
					// The folder name is sanitized before "/" is added. This keeps the folder
					// separator intact, so every attachment sits under one folder per package.
					String relativePath = uploadedAttachmentFolderName + "/" + fileName;
					UserData.info("relativePath: " + relativePath);
					byte[] attachmentByteArray = entry.getValue();
					zipBytes(relativePath, attachmentByteArray, zos);
				}
			}
		} catch (Exception e) {
			// Try-with-resources has already closed both streams by the time this catch runs. The
			// partial file can therefore be deleted before the exception is rethrown.
			File file = new File(zipFile);
			Files.deleteIfExists(file.toPath());
			throw e;
		}
	}

	/**
	 * Writes one complete entry. closeEntry finishes it so that the next putNextEntry call starts
	 * a fresh one.
	 */
	private void zipBytes(String filename, byte[] input, ZipOutputStream zos) throws IOException {
		ZipEntry entry = new ZipEntry(filename);
		entry.setSize(input.length);
		zos.putNextEntry(entry);
		zos.write(input);
		zos.closeEntry();
	}

	/**
	 * Stores the usage counts for the date range on each SenderVo in sendersCredential; senders in
	 * the report but not in that map are skipped. On any exception the whole report is fetched
	 * again, up to three times in total. Senders already updated before a failure keep their
	 * values until they are overwritten.
	 */
	public void getUsageReport(String from, String to ) {
		int retry = 3;
		while(retry -- > 0) {
			try {
				JSONObject doGet = RestService.getInstance().doGet(
						UserData.apiUrl + "/reports/usage?from=" + from + "&to=" + to, UserData.ownerCredential);
				JSONArray sendersJsonArray = doGet.getJSONArray("senders");
				for (int i = 0; i < sendersJsonArray.size(); i++) {
					JSONObject senderJsonObject = sendersJsonArray.getJSONObject(i);
					String senderId = senderJsonObject.getJSONObject("sender").getString("id");
					if (UserData.sendersCredential.containsKey(senderId)) {
						SenderVo senderVo = UserData.sendersCredential.get(senderId);
						JSONObject statusJsonObject = senderJsonObject.getJSONObject("packages");
						UserData.info(JSON.toJSONString(statusJsonObject));
						// A status key missing from the response counts as 0.
						int usage_completed = statusJsonObject.containsKey("completed") ? statusJsonObject.getIntValue("completed") : 0;
						int usage_sent = statusJsonObject.containsKey("sent") ? statusJsonObject.getIntValue("sent") : 0;
						int usage_trashed = statusJsonObject.containsKey("trashed") ? statusJsonObject.getIntValue("trashed") : 0;
						int usage_archived = statusJsonObject.containsKey("archived") ? statusJsonObject.getIntValue("archived") : 0;
						int usage_draft = statusJsonObject.containsKey("draft") ? statusJsonObject.getIntValue("draft") : 0;
						int usage_expired = statusJsonObject.containsKey("expired") ? statusJsonObject.getIntValue("expired") : 0;
						int usage_declined = statusJsonObject.containsKey("declined") ? statusJsonObject.getIntValue("declined") : 0;
						int usage_optedout = statusJsonObject.containsKey("opted_out") ? statusJsonObject.getIntValue("opted_out") : 0;
						senderVo.setUsageArchived(usage_archived);
						senderVo.setUsageCompleted(usage_completed);
						// Drafts combine draft, expired, declined and opted_out, as the draft query
						// returns all four.
						senderVo.setUsageDrafts(usage_draft + usage_expired + usage_declined + usage_optedout);
						senderVo.setUsageSent(usage_sent);
						senderVo.setUsageTrashed(usage_trashed);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			break;
		}
	}

	/**
	 * Loads five statuses for each sender. A non-manager always loads all five. A manager skips
	 * any status whose usage count from getUsageReport is zero or less; since those counts default
	 * to whatever SenderVo holds, getUsageReport should run first.
	 */
	public void loadAllPackages(String from, String to) {
		for (Map.Entry<String, SenderVo> entry : UserData.sendersCredential.entrySet()) {
			SenderVo senderVo = entry.getValue();
			UserData.info(senderVo.toString());
			try {
				if (!UserData.isManager || senderVo.getUsageSent() > 0) {
					loadStatusPackages(senderVo, from, to, "sent");
				}
				if (!UserData.isManager || senderVo.getUsageCompleted() > 0) {
					loadStatusPackages(senderVo, from, to, "completed");
				}
				if (!UserData.isManager || senderVo.getUsageDrafts() > 0) {
					loadStatusPackages(senderVo, from, to, "draft");
				}
				if (!UserData.isManager || senderVo.getUsageArchived() > 0) {
					loadStatusPackages(senderVo, from, to, "archived");
				}
				// The empty branch is the skip: a manager with no trashed usage does not load
				// trashed packages. This is the same rule as the other statuses, written in
				// inverted form.
				if (UserData.isManager && senderVo.getUsageTrashed() <= 0) {

				} else {
					loadStatusPackages(senderVo, from, to, "trashed");
				}
			} catch (Exception e) {
				//do nothing
			}
		}
	}

	/**
	 * Loads one status of one sender. A failure is logged and leaves the sender's other statuses
	 * to load.
	 */
	private void loadStatusPackages(SenderVo senderVo, String from, String to, String query) {
		try {
			loadPackagesPerCondition(senderVo, from, to, query);
		} catch (Exception e) {
			UserData.info(senderVo.getId() + " " + query + ": " + e.getMessage());
		}
	}

	/**
	 * Rebuilds filteredPackages from allPackages. The keyword must appear in the package name or
	 * description. The sender text must appear in the id, email, first name or last name. All
	 * matching ignores case, and an empty keyword or sender skips that test.
	 */
	public void filterPackages(Process2 view, String keyword, String sender, CheckComboStore[] stores) {
		UserData.filteredPackages = new LinkedHashMap<>();
		// Collecting into a LinkedHashMap keeps the iteration order of allPackages. Keys come from
		// a map, so the merge function never sees duplicates.
		UserData.filteredPackages = UserData.allPackages.entrySet().stream().filter(entry -> {
			String packageId = entry.getKey();
			PackageVo packageVo = entry.getValue();
			String package_Name = packageVo.getReportVO().getPackage_Name();
			String description = packageVo.getPackageJSON().getString("description");
			String sender_id = packageVo.getReportVO().getSender_Id();
			String sender_email = packageVo.getReportVO().getEmail();
			// A package whose owner is not among the loaded senders has no sender names.
			String sender_first_name = Objects.toString(packageVo.getReportVO().getFirst_Name(), "");
			String sender_last_name = Objects.toString(packageVo.getReportVO().getLast_Name(), "");
			String status = packageVo.getReportVO().getStatus();

			boolean isSelected = true;
			if (!StringUtil.isEmpty(keyword)) {
				isSelected &= package_Name.toLowerCase().contains(keyword.toLowerCase()) || description.toLowerCase().contains(keyword.toLowerCase());
			}
			if (!StringUtil.isEmpty(sender)) {
				isSelected &= sender_id.toLowerCase().contains(sender.toLowerCase())
						|| sender_email.toLowerCase().contains(sender.toLowerCase())
						|| sender_first_name.toLowerCase().contains(sender.toLowerCase())
						|| sender_last_name.toLowerCase().contains(sender.toLowerCase());
			}
			if (stores != null && stores.length > 0) {
				for (CheckComboStore store : stores) {
					// A checkbox whose id equals the status, ignoring case, decides the package:
					// an unchecked box drops it. A status with no matching box leaves the package
					// selected.
					if (store.getId().equalsIgnoreCase(status)) {
						isSelected &= store.getState();
					}
				}
			}
			return isSelected;
		}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
		// A one-element array works as a mutable counter inside the lambda, numbering packages 1
		// to n in filtered order. Download flags are cleared, so a new filter starts with nothing
		// selected.
		int[] ordinal = { 1 };
		UserData.filteredPackages.values().stream().forEach(pkg -> {
			pkg.setIndex(ordinal[0]++);
			pkg.setDownload(false);
		});
		view.initLabel();
		for (PackageVo packageVo : UserData.filteredPackages.values()) {
			view.addLabels(packageVo);
		}
	}

	/**
	 * Pages through one sender's packages for one status, 1000 at a time, using 1-based inclusive
	 * ranges. A total of 2500 gives three pages: 1-1000, 1001-2000 and 2001-3000. A total of 0
	 * makes no page requests. A row that fails to build is printed and skipped.
	 */
	private void loadPackagesPerCondition(SenderVo senderVo, String from, String to, String query) throws JSONException, IOException{
		int pageSize = 1000;
		int count = getTotalPackageCount(senderVo, from, to, query);
		Map<String, PackageVo> curStatusPkgs = new LinkedHashMap<>();
		int totalPages = (int) Math.ceil(count / (double) pageSize);
		for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
			int pageFrom = pageIndex  * pageSize + 1;
			int pageTo = pageFrom + pageSize - 1;
			JSONArray results = fetchPackagesForPage(senderVo, from, to, query, pageFrom, pageTo);
			for(int i = 0; i < results.size(); i++){
				JSONObject packageJSON = results.getJSONObject(i);
				try {
					PackageVo packageVo = injectPackageData(packageJSON, senderVo);
					if (shouldIncludePackage(senderVo, packageJSON)) {
						curStatusPkgs.put(packageVo.getId(), packageVo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// Entries with the same id, for example one loaded under another sender, are overwritten.
		// The count stored per status is the number of included rows, not the reported total.
		UserData.allPackages.putAll(curStatusPkgs);
		switch(query) {
			case "sent":
				senderVo.setNumOfSent(curStatusPkgs.size());
				break;
			case "completed":
				senderVo.setNumOfCompleted(curStatusPkgs.size());
				break;
			case "draft":
				senderVo.setNumOfDrafts(curStatusPkgs.size());
				break;
			case "archived":
				senderVo.setNumOfArchived(curStatusPkgs.size());
				break;
			case "trashed":
				senderVo.setNumOfTrashed(curStatusPkgs.size());
				break;
		}
	}

	/**
	 * Requests a one-row page (from=1&to=1) only to read totalElements. If that field is missing,
	 * parseInt throws NumberFormatException. The exception is caught by loadStatusPackages, so
	 * this status is skipped.
	 */
	private int getTotalPackageCount(SenderVo senderVo, String from, String to, String query) throws JSONException, IOException{
		JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl
				+ "/reports/transaction-summary?from=1&to=1&startDate="
				+ from + "&endDate=" + to + "&status=" + query + "&senderId=" + senderVo.getId(), UserData.ownerCredential);
		return Integer.parseInt(doGet.getString("totalElements"));
	}

	private JSONArray fetchPackagesForPage(SenderVo senderVo, String from, String to, String query, int pageFrom, int pageTo) throws JSONException, IOException{
		JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl
				+ "/reports/transaction-summary?from=" + pageFrom + "&to=" + pageTo + "&startDate="
				+ from + "&endDate=" + to + "&status=" + query + "&senderId=" + senderVo.getId(), UserData.ownerCredential);

		return doGet.getJSONArray("content");
	}

	/**
	 * With load_includeSignerOnly off, only packages whose ownerUid equals the sender being loaded
	 * are kept.
	 */
	private boolean shouldIncludePackage(SenderVo senderVo, JSONObject packageJSON) throws JSONException {
		String senderId = packageJSON.getString("ownerUid");
		boolean shouldInclude = UserData.load_includeSignerOnly || senderId.equals(senderVo.getId());
		return shouldInclude;
	}

	/**
	 * Every package gets UserData.ownerCredential as its account, so all downloads use the owner's
	 * credential. Owner details are copied when the owner is a known sender. Otherwise the email
	 * field holds the ownerUid and the names stay unset. Only attachment requirements with status
	 * "COMPLETE" enter the attachment map, mapping id to file name.
	 */
	private PackageVo injectPackageData(JSONObject packageJSON, SenderVo senderVo) throws JSONException {
		PackageVo packageVo = new PackageVo();
		String ownerUid = packageJSON.getString("ownerUid");
		SenderVo accountVo = UserData.sendersCredential.get(ownerUid);
		packageVo.setAccountVo(UserData.ownerCredential);
		packageVo.setPackageJSON(packageJSON);
		packageVo.setId(packageJSON.getString("uid"));
		ReportVo reportVo = new ReportVo();
		reportVo.setComplete_Date(packageJSON.getString("completionDate"));
		reportVo.setCreate_Date(packageJSON.getString("creationDate"));
		reportVo.setLatest_Update_Date(packageJSON.getString("updateDate"));
		reportVo.setPackage_ID(packageJSON.getString("uid"));
		String packageName = packageJSON.getString("name");
		reportVo.setPackage_Name(packageName);
		reportVo.setStatus(packageJSON.getString("statusAsString"));
		reportVo.setSender_Id(ownerUid);
		if (accountVo != null) {
			reportVo.setEmail(accountVo.getEmail());
			reportVo.setFirst_Name(accountVo.getFirstName());
			reportVo.setLast_Name(accountVo.getLastName());
			reportVo.setSender_Type(accountVo.getRole());
		} else {
			reportVo.setEmail(ownerUid);
		}
		packageVo.setReportVO(reportVo);

		JSONArray roleArray = packageJSON.getJSONArray("roles");
		for (int signerIndex = 0; signerIndex < roleArray.size(); signerIndex++) {
			JSONObject signerJSON = roleArray.getJSONObject(signerIndex);
			// Attachments are named after the role's first signer.
			JSONArray signersArray = signerJSON.getJSONArray("signers");
			JSONObject signerNode = signersArray != null && signersArray.size() > 0 ? signersArray.getJSONObject(0) : new JSONObject();

			//find the attachment
			JSONArray attachmentArray = signerJSON.getJSONArray("attachmentRequirements");
			if (attachmentArray != null && attachmentArray.size() > 0) {
				for (int k = 0; k < attachmentArray.size(); k++) {
					JSONObject attachmentNode = attachmentArray.getJSONObject(k);
					String status = attachmentNode.getString("status");
					if (!StringUtil.isEmpty(status) && "COMPLETE".equals(status)) {
						String id = attachmentNode.getString("id");
						String attachmentName = attachmentNode.getString("name");
						// Requirement "Photo ID", signer Bea Beta and a single file "photo.jpg"
						// give "Photo ID_Bea Beta_photo.jpg". With several files the name becomes
						// "Photo ID_Bea Beta.zip".
						String attachmentFileName = attachmentName + "_" + signerNode.getString("firstName") + " " + signerNode.getString("lastName");
						//several files come as one zip, a single file keeps its own name
						JSONArray filesArray = attachmentNode.getJSONArray("files");
						if (filesArray.size() > 1) {
							attachmentFileName += ".zip";
						} else {
							JSONObject fileNode = filesArray.getJSONObject(0);
							String fileName = fileNode.getString("name");
							attachmentFileName += "_" + fileName;
						}

						// remove illegal file name characters
						attachmentFileName = FileUtil.validateFileName(attachmentFileName);
						packageVo.getAttachmentMap().put(id, attachmentFileName);
					}
				}
			}
		}
		return packageVo;
	}

	/**
	 * Loads every package in the date range with no sender or status filter and merges the results
	 * into allPackages. Pages are requested in steps of 1000. No attachment data is gathered,
	 * unlike injectPackageData.
	 */
	public void getTransactionSummry(String fromDate, String toDate, Process2 view) {
		int index = 1;
		int count = 0;
		int curCount = 0;
		Map<String, PackageVo> transactionSummaryPkgs = new LinkedHashMap<>();
		// The total is read from the first successful page only. index advances by 1000 only after
		// a page succeeds, so a failed page is requested again, up to three times. With a total of
		// 0 the loop ends after one request. Paging ends once the pages cover the total, even when
		// they held fewer packages, or when a page fails three times.
		int retry;
		do {
			retry = 3;
			while (retry-- > 0) {
				try {
					JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl
							+ "/reports/transaction-summary?from=" + index + "&to=" + (index + 999) + "&startDate="
							+ fromDate + "&endDate=" + toDate, UserData.ownerCredential);
					if (count == 0) {
						count = Integer.parseInt(doGet.getString("totalElements"));
					}
					JSONArray results = doGet.getJSONArray("content");
					for (int i = 0; i < results.size(); i++) {
						JSONObject packageJSON = results.getJSONObject(i);
						try {
							packageJSON = JSON.parseObject(packageJSON.toJSONString(), Feature.InitStringFieldAsEmpty);
							PackageVo packageVo = new PackageVo();
							String ownerUid = packageJSON.getString("ownerUid");
							SenderVo accountVo = UserData.sendersCredential.get(ownerUid);
							packageVo.setAccountVo(UserData.ownerCredential);
							packageVo.setPackageJSON(packageJSON);
							packageVo.setId(packageJSON.getString("uid"));
							ReportVo reportVo = new ReportVo();
							reportVo.setComplete_Date(packageJSON.getString("completionDate"));
							reportVo.setCreate_Date(packageJSON.getString("creationDate"));
							reportVo.setLatest_Update_Date(packageJSON.getString("updateDate"));
							reportVo.setPackage_ID(packageJSON.getString("uid"));
							String packageName = packageJSON.getString("name");
							reportVo.setPackage_Name(packageName);
							reportVo.setStatus(packageJSON.getString("statusAsString"));
							reportVo.setSender_Id(ownerUid);
							if (accountVo != null) {
								reportVo.setEmail(accountVo.getEmail());
								reportVo.setFirst_Name(accountVo.getFirstName());
								reportVo.setLast_Name(accountVo.getLastName());
								reportVo.setSender_Type(accountVo.getRole());
							} else {
								reportVo.setEmail(ownerUid);
							}
							packageVo.setReportVO(reportVo);
							transactionSummaryPkgs.put(packageVo.getId(), packageVo);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					index += 1000;
					curCount += results.size();
				} catch (Exception e) {
					UserData.info(e.getMessage());
					continue;
				}
				break;
			}
		} while (retry >= 0 && curCount < count && index <= count);
		UserData.allPackages.putAll(transactionSummaryPkgs);
	}

	/**
	 * The returned set always starts with a fixed GMT entry whose zone is null. After it come API
	 * zones whose ids ZoneId can resolve, in response order. When all three requests fail, the set
	 * comes back empty.
	 */
	public Set<TimezoneVo> loadTimezones() {
		Set<TimezoneVo> allTimezones = new LinkedHashSet<>();
		int retry = 3;
		while (retry-- > 0) {
			try {
				JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/eslTimeZones", UserData.ownerCredential);
				allTimezones.add(new TimezoneVo() {
					{
						setLabel("(GMT 0:00) GMT");
						setZoneId(null);
					}
				});
				allTimezones.addAll(
						doGet.getJSONArray("results").stream()
								.filter(t -> {
									try {
										String zoneIdString = ((JSONObject) t).getString("id");
										zoneIdString = zoneIdString.replaceFirst("Canada/East-Saskatchewan", "America/Regina");
										// Resolving with SHORT_IDS also accepts three-letter
										// aliases. An id that no zone rules cover throws
										// ZoneRulesException; it is logged and dropped here, so
										// the map step below only sees ids that resolve.
										ZoneId.of(zoneIdString, ZoneId.SHORT_IDS);
										return true;
									} catch (ZoneRulesException e) {
										UserData.info(e.getMessage());
										return false;
									}
								})
								.map(t -> new TimezoneVo() {
									{
										String zoneIdString = ((JSONObject) t).getString("id");
										zoneIdString = zoneIdString.replaceFirst("Canada/East-Saskatchewan", "America/Regina");
										// Three-letter ids are resolved through the SHORT_IDS
										// alias map, for example "EST" to "-05:00". Longer ids are
										// parsed directly.
										if (zoneIdString.length() == 3) {
											setZoneId(ZoneId.of(zoneIdString, ZoneId.SHORT_IDS));
										} else {
											setZoneId(ZoneId.of(zoneIdString));
										}
										setLabel(((JSONObject) t).getString("label"));
										UserData.info(((JSONObject) t).getString("label"));
									}
								})
								.collect(Collectors.toCollection(LinkedHashSet::new))
				);
			} catch (JSONException | IOException e) {
        		UserData.info(e.getMessage());
				continue;
			}
			break;
		}
		return allTimezones;
	}

	/**
	 * Splits the formula just before each "{" and just after each "}", so each placeholder stays a
	 * whole part. For example, "{transaction_name}-{document_name}" splits into three parts and
	 * gives "Lease-Contract". Text outside braces is copied unchanged, and an unknown placeholder
	 * such as "{date}" is kept literally.
	 */
	public static String replacePlaceholders(String formula, JSONObject packageJSON, JSONObject documentJSON) {
		StringBuilder updatedFormula = new StringBuilder();
		String[] parts = formula.split("(?=\\{)|(?<=\\})");

		for (String part : parts) {
			if (part.startsWith("{") && part.endsWith("}")) {
				String placeholder = part.substring(1, part.length() - 1);
				Set<String> placeholderSet = new LinkedHashSet<String>() {{
					add("transaction_name");
					add("transaction_id");
					add("transaction_desc");
					add("document_name");
					add("document_id");
					add("document_desc");
					add("fieldname");
					add("fieldid");
				}};
				boolean findPlaceholder = false;
				for (String preserved : placeholderSet) {
					if (placeholder.equals(preserved)) {
						switch (placeholder) {
							case "transaction_name":
								updatedFormula.append(packageJSON.getString("name"));
								break;
							case "transaction_id":
								updatedFormula.append(packageJSON.getString("uid"));
								break;
							case "transaction_desc":
								updatedFormula.append(packageJSON.getString("description"));
								break;
							case "document_name":
								updatedFormula.append(documentJSON.getString("name"));
								break;
							case "document_id":
								updatedFormula.append(documentJSON.getString("id"));
								break;
							case "document_desc":
								updatedFormula.append(documentJSON.getString("description"));
								break;
						}
						findPlaceholder = true;
						break;
					} else if (placeholder.startsWith(preserved)) {
						// A placeholder that begins with a known name but is not equal to it takes
						// this branch. Only the "fieldname" and "fieldid" prefixes append
						// anything. The values of every matching field across all documents'
						// approvals are joined, so no match appends nothing.
						packageJSON.getJSONArray("documents")
								.stream()
								.flatMap(doc -> ((JSONObject) doc).getJSONArray("approvals").stream())
								.flatMap(approval -> ((JSONObject) approval).getJSONArray("fields").stream())
								.forEach(field -> {
									JSONObject fieldJSON = (JSONObject) field;
									String fieldName = fieldJSON.getString("name");
									String fieldId = fieldJSON.getString("id");
									if (placeholder.startsWith("fieldname")) {
										// Skips exactly one separator character after the prefix,
										// so "fieldname:Amount" looks for fields named "Amount".
										String fieldnameInPlaceholder = placeholder.substring("fieldname".length() + 1);
										if (fieldName.equals(fieldnameInPlaceholder)) {
											updatedFormula.append(fieldJSON.getString("value"));
										}
									} else if (placeholder.startsWith("fieldid")) {
										String fieldidInPlaceholder = placeholder.substring("fieldid".length() + 1);
										if (fieldId.equals(fieldidInPlaceholder)) {
											updatedFormula.append(fieldJSON.getString("value"));
										}
									}
								});
						findPlaceholder = true;
						break;
					}
				}
				// Reached only when no name in the set equals or prefixes the placeholder; the
				// original braced text is then kept.
				if (!findPlaceholder) {
					updatedFormula.append(part);
				}
			} else {
				updatedFormula.append(part);
			}
		}
		return updatedFormula.toString();
	}
}
