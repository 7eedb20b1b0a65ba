/*
 * Loads packages, usage counts, transaction-summary rows and time zones from the REST API at
 * UserData.apiUrl through RestService, and keeps the results in the shared UserData state.
 * Packages can then be filtered, downloaded as zip files or deleted, with the status of each
 * package reported to a Process2 view. The loaders fill UserData.allPackages, filterPackages
 * rebuilds UserData.filteredPackages from it, and the download and delete methods act only on
 * filtered packages whose download flag is set. For managers, getUsageReport must run before
 * loadAllPackages, because its counts decide which status queries are made. Most remote calls are
 * attempted up to three times before a failure is recorded or passed on.
 */
package com.dorsadex.bulkDownloadTool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.utils.FileUtil;
import com.dorsadex.bulkDownloadTool.utils.StringUtil;
import com.dorsadex.bulkDownloadTool.view.Process2;
import com.dorsadex.bulkDownloadTool.vo.AccountVo;
import com.dorsadex.bulkDownloadTool.vo.CheckComboStore;
import com.dorsadex.bulkDownloadTool.vo.DocumentVo;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.bulkDownloadTool.vo.ReportVo;
import com.dorsadex.bulkDownloadTool.vo.SignerVo;
import com.dorsadex.bulkDownloadTool.vo.TimezoneVo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.zone.ZoneRulesException;
import java.util.ArrayList;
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

/**
 * Stateless apart from its single lazily created instance; all working data lives in UserData.
 */
public class PackageService {

	private static PackageService packageService;

	private PackageService() {

	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PackageService getInstance() {
		return packageService == null ? (packageService = new PackageService()) : packageService;
	}

	/**
	 * Deletes every filtered package whose download flag is set, using the owner credential. Each
	 * delete is tried up to three times. After the third failure, "id : message" is added as one
	 * line of the error text and the package is marked as failed. The view gets each package's
	 * status as it finishes and then the whole error text, which is empty when every delete
	 * succeeded. The returned map keeps the selection order and maps each id to its outcome.
	 */
	public Map<String, Boolean> deleteSelectedPackages(Process2 view) {
		Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
		StringBuilder errorMsg = new StringBuilder(200);
		List<PackageVo> selectedPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload())
				.collect(Collectors.toList());
		for (PackageVo packageVo : selectedPackages) {
			if (packageVo.isDownload()) {
				boolean copySuccess = false;
				try {
					int count = 0;
			        int maxTries = 3;
			        while(true) {
			            try {
			            	// A delete that throws is retried; only the third consecutive failure
			            	// leaves this loop, by rethrowing to the outer catch.
			            	RestService.getInstance().doDelete(UserData.apiUrl + "/packages/" + packageVo.getId(), UserData.ownerCredential);
			            	copySuccess = true;
			                break;
			            } catch (Exception e) {
			                e.printStackTrace();
			                //increase the try count
			                ++count;
			                if (count >= maxTries) {
			                    // Rethrowing the last exception lets the outer catch record its
			                    // message for this package.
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
	 * Downloads each filtered package whose download flag is set into its own zip under
	 * UserData.folderPath. Failures are collected per package in the same "id : message" form used
	 * by deleteSelectedPackages, and each outcome is shown in the view and returned in selection
	 * order.
	 */
	public Map<String, Boolean> downloadCompletedPackages(Process2 view) {
		Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
		StringBuilder errorMsg = new StringBuilder(200);
		List<PackageVo> selectedPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload())
				.collect(Collectors.toList());
		for (PackageVo packageVo : selectedPackages) {
			if (packageVo.isDownload()) {
				boolean copySuccess = false;
				String packageName = packageVo.getReportVO().getPackage_Name();			
				try {
					// Documents are requested flattened unless the user chose to download the
					// active documents.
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
	 * Builds the zip file name and retries the whole zip build up to three times, rethrowing the
	 * third failure. Example: name "Q1: Lease", id "abc", flattened, no audit gives "Q1: Lease _
	 * abc_flattened", and after character replacement "Q1_ Lease _ abc_flattened.zip".
	 */
	private void downloadPackage_withAuditOrAttachment(PackageVo packageVo, String packageName,	Boolean isFlattened) throws Exception {
		String fileName = packageName + " _ " + packageVo.getId();
		if (isFlattened) {
			fileName +="_flattened";
		}
		// A package name longer than UserData.transactionNameLimit is dropped, and the id alone
		// becomes the base name.
		if (packageName.length() > UserData.transactionNameLimit) {
			fileName = packageVo.getId();
		}
		if (UserData.download_includeAudit) {
			fileName += "_"+UserData.mybundle.getString("with_audit");
		} 
		// Replaces each of the characters \ / : * ? " < > | with an underscore, so the name can be
		// used as a file name.
		fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
		String localLoc = UserData.folderPath + "/" + fileName + ".zip";
		int count = 0;
		int maxTries = 3;
		while(true) {
		    try {
		    	// Each attempt rebuilds the zip from scratch; a failed attempt has already deleted
		    	// its partial file.
		    	downloadPackageInZip(packageVo, localLoc, isFlattened);
		        break;
		    } catch (Exception e) {	        
		        e.printStackTrace();
		        //increase the try count
		        ++count;
		        if (count >= maxTries) {
		            throw e;
		        }
		    }	
		}		
	}

	/**
	 * Fetches every requested item into memory first: signed documents, the evidence summary and
	 * completed attachments. It then writes them all into one zip. Which items are included is
	 * decided by the UserData.download_* flags. A failure while fetching happens before the zip
	 * file is opened, and a failure while writing deletes the partial file before the exception is
	 * rethrown.
	 */
	private void downloadPackageInZip(PackageVo packageVo, String zipFile, Boolean isFlattened) throws Exception {
		RestService instance = RestService.getInstance();
		
		// Counts how many times each document name has been used, so repeated names get a numeric
		// suffix instead of overwriting each other in documentBytes.
		Map<String,Integer> fileNameCount = new HashMap<>();
		
		Map<String, byte[]> documentBytes = new HashMap<>();
		if (UserData.download_includeSignedDocument) {
			if (packageVo.getDocumentMap().size() > 0) {
				for(Map.Entry<String, String> entry : packageVo.getDocumentMap().entrySet()) {
					String id = entry.getKey();
					String fileName = entry.getValue();
					
					//customize the file name
					try {
						// When a name formula is set, the document name from the package is
						// replaced by the formula's result, with file-name characters made safe.
						String formula = UserData.documentNameFormula;
						if (!StringUtil.isEmpty(formula)) {
							JSONObject packageJSON = packageVo.getPackageJSON();
							Optional<Object> documentJSON = packageJSON.getJSONArray("documents").stream().filter(doc->((JSONObject) doc).getString("id").equals(id)).findFirst();
							// documentJSON.get() throws when no document in the package JSON has
							// this id; the catch below then logs the error and keeps the name as
							// it stood.
							fileName = replacePlaceholders(formula, packageJSON, (JSONObject) documentJSON.get());
							fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
						}
						
						String fileNameBeforeFilter = fileName;
						Integer fileNameCountOrDefault = fileNameCount.getOrDefault(fileNameBeforeFilter, 0);
						// Example: two documents both named "Contract" give "Contract" and then
						// "Contract_1". Where the name has an extension, the number goes before
						// the last dot.
						if (fileNameCountOrDefault>0) {
							String extension = "";
							int extensionIndex = fileName.lastIndexOf('.');
							if(extensionIndex != -1) {
								extension = fileName.substring(extensionIndex);
								fileName = fileName.substring(0, extensionIndex) + "_" + fileNameCountOrDefault + extension;
							} else {
								fileName = fileName + "_" + fileNameCountOrDefault;
							}
						}
						// The count is keyed by the name before numbering, so a third "Contract"
						// becomes "Contract_2".
						fileNameCount.put(fileNameBeforeFilter, fileNameCountOrDefault+1);
					} catch (Exception e) {
						UserData.info(e.getMessage());
					}
					
					UserData.info("fileName: " + fileName);
					UserData.info("fileNameCount: " + fileNameCount);
					
					String apiUrl = UserData.apiUrl + "/packages/" + packageVo.getId() + "/documents/" + id + "/pdf";
					if (isFlattened) {
						// Asks the server for a flattened PDF of this document.
						apiUrl += "?flatten=true";
					} 
					// Documents are fetched with the package's own account, which the loaders set
					// to the owner credential.
					byte[] documentByte = instance.doGetByteArray(apiUrl, packageVo.getAccountVo());
					documentBytes.put(fileName, documentByte);
				}
			}
		}
		
		byte[] evidenceSummary = null;
		// The evidence summary is fetched only when the audit option is on; an empty response is
		// left out of the zip later.
		if (UserData.download_includeAudit) {
			evidenceSummary = instance.doGetByteArray(UserData.apiUrl + "/packages/" + packageVo.getId() + "/evidence/summary", packageVo.getAccountVo());
		}
		
		Map<String, byte[]> attachments = new HashMap<>();
		if (UserData.download_includeAttachment) {
			if (packageVo.getAttachmentMap().size() > 0) {
				for(Map.Entry<String, String> entry : packageVo.getAttachmentMap().entrySet()) {
					String id = entry.getKey();
					String fileName = entry.getValue();				
					byte[] attachmentByteArray = instance.doGetByteArray(UserData.apiUrl + "/packages/" + packageVo.getId() + "/attachment/" + id, packageVo.getAccountVo());
					// A name already taken gets a number before its extension.
					String uniqueName = fileName;
					// Tries n = 1, 2, … until the numbered form of the original name is free, so
					// earlier numbered names are never reused.
					for (int n = 1; attachments.containsKey(uniqueName); n++) {
						int extensionIndex = fileName.lastIndexOf('.');
						uniqueName = extensionIndex == -1 ? fileName + "_" + n
								: fileName.substring(0, extensionIndex) + "_" + n + fileName.substring(extensionIndex);
					}
					attachments.put(uniqueName, attachmentByteArray);
				}
			}
		}
		
        // Both streams are closed by try-with-resources before the catch runs, so the file can be
        // deleted there.
        try (	
        	FileOutputStream fos = new FileOutputStream(zipFile);
        	ZipOutputStream zos = new ZipOutputStream(fos, StandardCharsets.UTF_8);	
        	){
        	if (documentBytes != null && documentBytes.size() > 0) {
        		for (Map.Entry<String, byte[]> entry : documentBytes.entrySet()) {
        			String fileName = entry.getKey();
        			byte[] attachmentByteArray = entry.getValue();
        			// Each document entry name gets ".pdf" appended to the name worked out above.
        			zipBytes(fileName + ".pdf", attachmentByteArray, zos);
				}
        	}
        	
        	if (evidenceSummary != null && evidenceSummary.length > 0) {
        		String evidenceSummaryFileName = UserData.mybundle.getString("evidence_summary");
        		// The package id is added so that evidence summaries from different packages have
        		// distinct names.
        		evidenceSummaryFileName += "_"+packageVo.getId();
        		evidenceSummaryFileName+=".pdf";
        		evidenceSummaryFileName = evidenceSummaryFileName.replaceAll("[\\\\/:*?\"<>|]", "_");
        		zipBytes(evidenceSummaryFileName, evidenceSummary, zos);
        	}
        	
        	if (attachments.size() > 0) {
        		for (Map.Entry<String, byte[]> entry : attachments.entrySet()) {
        			String fileName = entry.getKey();
        			String uploadedAttachmentFolderName = UserData.mybundle.getString("uploaded_attachments");
        			uploadedAttachmentFolderName += "_"+packageVo.getId();
        			uploadedAttachmentFolderName = uploadedAttachmentFolderName.replaceAll("[\\\\/:*?\"<>|]", "_");
        			// Attachments are placed in a folder named from the localized
        			// "uploaded_attachments" text plus the package id, which keeps them apart from
        			// the documents at the top level.
        			String relativePath = uploadedAttachmentFolderName + "/" +fileName;
        			UserData.info("relativePath: " + relativePath);
        			byte[] attachmentByteArray = entry.getValue();
        			zipBytes(relativePath, attachmentByteArray, zos);
				}
        	}
        	
        } catch (Exception e) {
        	// Deletes the partial zip so that no incomplete archive is left under the chosen name,
        	// then passes the original exception on.
        	File file = new File(zipFile);
        	Files.deleteIfExists(file.toPath());
        	throw e;
		}	
	}
	
	private void zipBytes(String filename, byte[] input, ZipOutputStream zos) throws IOException {
		// Entries use the ZipOutputStream's default compression. The whole byte array is written
		// as one entry.
		ZipEntry entry = new ZipEntry(filename);
		entry.setSize(input.length);
	    zos.putNextEntry(entry);
	    zos.write(input);
	    zos.closeEntry();
	}

	/**
	 * Fetches per-sender package counts for the date range and stores them on the matching
	 * AccountVo in UserData.sendersCredential; senders that are not in that map are skipped. Any
	 * exception retries the whole request, up to three attempts. After three failures the method
	 * returns without throwing and leaves the counts unchanged.
	 */
	public void getUsageReport(String from, String to, Process2 view) throws Exception {
		int retry = 3;
		while(retry-- >0) {
			try {
				JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/reports/usage?from="+from + "&to="+to, UserData.ownerCredential);
				JSONArray sendersJsonArray = doGet.getJSONArray("senders");
				for (int i = 0; i<sendersJsonArray.size(); i++) {
					JSONObject senderJsonObject = sendersJsonArray.getJSONObject(i);
					String senderId = senderJsonObject.getJSONObject("sender").getString("id");
					
					if (UserData.sendersCredential.containsKey(senderId)) {
						AccountVo senderVo = UserData.sendersCredential.get(senderId);
						JSONObject statusJsonObject = senderJsonObject.getJSONObject("packages");
						UserData.info(JSON.toJSONString(statusJsonObject));
						// A status key that is missing from the response counts as zero.
						int usage_completed = statusJsonObject.containsKey("completed") ? statusJsonObject.getIntValue("completed") : 0;
						int usage_sent = statusJsonObject.containsKey("sent") ? statusJsonObject.getIntValue("sent") : 0;
						int usage_trashed = statusJsonObject.containsKey("trashed") ? statusJsonObject.getIntValue("trashed") : 0;
						int usage_archived = statusJsonObject.containsKey("archived") ? statusJsonObject.getIntValue("archived") : 0;
						int usage_draft = statusJsonObject.containsKey("draft") ? statusJsonObject.getIntValue("draft"): 0;
						int usage_expired = statusJsonObject.containsKey("expired") ? statusJsonObject.getIntValue("expired"): 0;
						int usage_declined = statusJsonObject.containsKey("declined") ? statusJsonObject.getIntValue("declined"): 0;
						int usage_optedout = statusJsonObject.containsKey("opted_out") ? statusJsonObject.getIntValue("opted_out"): 0;
						// Drafts here combine draft, expired, declined and opted_out. Example: 2 +
						// 1 + 0 + 3 gives 6.
						int usage_draft_total = usage_draft + usage_expired + usage_declined + usage_optedout;
						senderVo.setUsageArchived(usage_archived);
						senderVo.setUsageCompleted(usage_completed);
						senderVo.setUsageDrafts(usage_draft_total);
						senderVo.setUsageSent(usage_sent);
						senderVo.setUsageTrashed(usage_trashed);
					}
				}
			}catch (Exception e) {				
				e.printStackTrace();
				continue;
			}
			// Reached only after a full pass with no exception; that pass ends the retry loop.
			break;
		}
	}

	/**
	 * Loads every status (sent, completed, draft, archived, trashed) for each known sender into
	 * UserData.allPackages. A manager skips a status whose usage count from getUsageReport is
	 * zero, which is why that report must be loaded first. Non-managers query all five statuses.
	 * An exception for one sender stops that sender's remaining statuses, and loading then moves
	 * on to the next sender.
	 */
	public void loadAllPackages(String from, String to, Process2 view) throws Exception {
		for (Map.Entry<String, AccountVo> entry : UserData.sendersCredential.entrySet()) {
			AccountVo senderVo = entry.getValue();
			UserData.info(senderVo.toString());
			try {
				if (UserData.isManager == false || senderVo.getUsageSent()>0) {
					loadPackagesPerCondition(view, senderVo, from, to, "sent");
				}
				if (UserData.isManager == false || senderVo.getUsageCompleted()>0) {
					loadPackagesPerCondition(view, senderVo, from, to, "completed");
				}
				if (UserData.isManager == false || senderVo.getUsageDrafts()>0) {					
					loadPackagesPerCondition(view, senderVo, from, to, "draft");
				}
				if (UserData.isManager == false || senderVo.getUsageArchived()>0) {
					loadPackagesPerCondition(view, senderVo, from, to, "archived");
				}
				if (UserData.isManager == false || senderVo.getUsageTrashed()>0) {
					loadPackagesPerCondition(view, senderVo, from, to, "trashed");
				}				
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Rebuilds UserData.filteredPackages from UserData.allPackages, keeping their order, and
	 * refreshes the view's labels. A package stays only if every given criterion matches. The
	 * keyword must appear in the name or description. The sender text must appear in the sender
	 * id, email, first name or last name. All matching ignores case.
	 */
	public void filterPackages(Process2 view, String keyword, String sender, CheckComboStore[] stores) {
		UserData.filteredPackages = new LinkedHashMap<String, PackageVo>();
		UserData.filteredPackages = UserData.allPackages.entrySet().stream().filter(entry->{
			//get fields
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
			
			//judge logics
			boolean isSelected = true;
			if (StringUtil.isEmpty(keyword)==false) {
				isSelected &= package_Name.toLowerCase().contains(keyword.toLowerCase()) || description.toLowerCase().contains(keyword.toLowerCase());
			}
			if (StringUtil.isEmpty(sender)==false) {
				isSelected &= sender_id.toLowerCase().contains(sender.toLowerCase()) || sender_email.toLowerCase().contains(sender.toLowerCase()) || 
						sender_first_name.toLowerCase().contains(sender.toLowerCase()) || sender_last_name.toLowerCase().contains(sender.toLowerCase());
			}
			// A status is compared with each store id, ignoring case, and an unchecked matching
			// store removes the package. A status that has no store stays selected.
			if (stores != null && stores.length>0) {
				for (CheckComboStore store : stores) {
					if (store.getId().equalsIgnoreCase(status)) {
						isSelected &= store.getState();
					}
				}
			}
			
			return isSelected;
		}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
		
		// Single-element array so the lambda can increment the counter: the kept packages are
		// numbered 1, 2, 3 … and every download flag is cleared, so an earlier selection never
		// survives a new filter.
		int[] ordinal = {1};
		UserData.filteredPackages.values().stream().forEach(pkg->{
			pkg.setIndex(ordinal[0]++);
			pkg.setDownload(false);
		});
		
		// The view's labels are reset first and then one label is added per kept package, in the
		// same order.
		view.initLabel();
		for (PackageVo packageVo : UserData.filteredPackages.values()) {
			view.addLabels(packageVo);
		}
	}

	/**
	 * Pages through /packages for one sender and one status, builds a PackageVo with a ReportVo
	 * for each result, and adds the included ones to UserData.allPackages. It then records how
	 * many were kept on the sender under that status. Each page is tried up to three times. A
	 * malformed package is logged and skipped without ending the page.
	 */
	@SuppressWarnings("unchecked")
	private void loadPackagesPerCondition(Process2 view, AccountVo senderVo,
			String from, String to, String query)
			throws JSONException, IOException {
		int index = 1;
		int count = 0;
		
		int curCount = 0;
		Map<String, PackageVo> curStatusPkgs = new LinkedHashMap<>();
		int retry;
		do {
			retry = 3;
			while(retry-- >0) {
				try {
					// Pages are 1-based inclusive ranges of 100: from=1&to=100, then 101..200, and
					// so on. The total comes from the first response's "count", and paging stops
					// once that many results have been read or the pages cover it, or when a page
					// fails three times. With a count of 0, only one request is made.
					JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/packages?from=" + index + "&to=" + (index + 99) + "&lastUpdatedStartDate=" + from + "&lastUpdatedEndDate=" + to + "&query=" + query + "&ownerUserId=" + senderVo.getId(), UserData.ownerCredential);
					// The count is read only while it is still zero, so a first response reporting
					// zero is read again on any later page.
					if (count == 0) {
						//first time
						count = Integer.parseInt(doGet.getString("count"));
					}
					JSONArray results = doGet.getJSONArray("results");				
					for (int i = 0; i < results.size(); i++) {
						JSONObject packageJSON = results.getJSONObject(i);
						try {					
							packageJSON = JSON.parseObject(packageJSON.toJSONString(), Feature.InitStringFieldAsEmpty);
							PackageVo packageVo = new PackageVo();
							// Downloads for these packages use the owner credential, not the
							// sender's own.
							packageVo.setAccountVo(UserData.ownerCredential);
							packageVo.setId(packageJSON.getString("id"));
							packageVo.setPackageJSON(packageJSON);
									
							//extract all documents
							Map<String, String> documentMap = new HashMap<>();
							JSONArray documentsArray = packageJSON.getJSONArray("documents");
							for (int docIndex = 0; docIndex < documentsArray.size(); docIndex++) {
								JSONObject documentJSON = documentsArray.getJSONObject(docIndex);
								documentMap.put(documentJSON.getString("id"), documentJSON.getString("name"));
							}
							UserData.info(documentMap.toString());
							packageVo.setDocumentMap(documentMap );
									
									
							ReportVo reportVo = new ReportVo();
							reportVo.setComplete_Date(packageJSON.getString("completed"));
							reportVo.setCreate_Date(packageJSON.getString("created"));
							reportVo.setLatest_Update_Date(packageJSON.getString("updated"));
							reportVo.setPackage_ID(packageJSON.getString("id"));
							String packageName = packageJSON.getString("name");
							reportVo.setPackage_Name(packageName);
							reportVo.setStatus(packageJSON.getString("status"));
							Boolean isTrashed = packageJSON.getBoolean("trashed");
							// Trashed is "True" or an empty string; the primitive unboxing here
							// throws when the field is absent, and the package is then skipped.
							reportVo.setTrashed(isTrashed ? "True" : "");
									
							JSONObject dataJSON = packageJSON.getJSONObject("data");
							// These keys are removed from the nested object inside packageJSON
							// itself, so the stored package JSON also loses them.
							dataJSON.remove("currentSignerProgress");
							dataJSON.remove("overallProgress");
							reportVo.setPackage_Attribute(dataJSON.toJSONString());
							
							List<DocumentVo> docList = new ArrayList<DocumentVo>();
							JSONArray docArray = packageJSON.getJSONArray("documents");
							for (int docIndex = 0; docIndex < docArray.size(); docIndex++) {
								JSONObject docJSON = docArray.getJSONObject(docIndex);
								DocumentVo documentVo = new DocumentVo();
								documentVo.setId(docJSON.getString("id"));
								documentVo.setName(docJSON.getString("name"));
								docList.add(documentVo);
							}
							reportVo.setDocument_List(JSON.toJSONString(docList));
									
							List<SignerVo> signerList = new ArrayList<SignerVo>();
							JSONArray roleArray = packageJSON.getJSONArray("roles");
							for (int signerIndex = 0; signerIndex < roleArray.size(); signerIndex++) {
								JSONObject signerJSON = roleArray.getJSONObject(signerIndex);
								SignerVo signerVo = new SignerVo();
								signerVo.setRoleId(signerJSON.getString("id"));
										
								JSONArray signersArray = signerJSON.getJSONArray("signers");
								if (signersArray != null && signersArray.size()>0) {
									// Only the first signer of a role is recorded, and a role with
									// no signers adds nothing to the signer list.
									JSONObject signerNode = signersArray.getJSONObject(0);
									signerVo.setCompany(signerNode.getString("company"));
									signerVo.setEmail(signerNode.getString("email"));
									signerVo.setTitle(signerNode.getString("title"));
									signerVo.setFirstName(signerNode.getString("firstName"));
									signerVo.setLastName(signerNode.getString("lastName"));
											
									signerList.add(signerVo);							
								}
										
								//find the attachment
								JSONArray attachmentArray = signerJSON.getJSONArray("attachmentRequirements");
								if (attachmentArray != null && attachmentArray.size()>0) {
									for (int k = 0; k<attachmentArray.size(); k++) {
										JSONObject attachmentNode = attachmentArray.getJSONObject(k);
										String status = attachmentNode.getString("status");
										// Only completed attachment requirements are collected,
										// keyed by requirement id for download.
										if (StringUtil.isEmpty(status)==false && "COMPLETE".equals(status)) {
											String id = attachmentNode.getString("id");
											String attachmentName = attachmentNode.getString("name");
											// Example: requirement "ID", signer "Ann" "Lee" and
											// one file "scan.png" give "ID_Ann Lee_scan.png"; with
											// several files the name is "ID_Ann Lee.zip".
											String attachmentFileName = attachmentName + "_" + signerVo.getFirstName() + " " + signerVo.getLastName();
											//several files come as one zip, a single file keeps its own name
											JSONArray filesArray = attachmentNode.getJSONArray("files");
											if (filesArray.size() > 1) {
												attachmentFileName+=".zip";
											} else {
												JSONObject fileNode = filesArray.getJSONObject(0);
												String fileName = fileNode.getString("name");
												attachmentFileName += "_"+fileName;
											}
											
											// remove illegal file name characters
									        attachmentFileName = FileUtil.validateFileName(attachmentFileName);
											packageVo.getAttachmentMap().put(id, attachmentFileName);
										}
									}
								}
								
							}
									
							reportVo.setSigner_List(JSON.toJSONString(signerList));
									
							JSONObject senderJSON = packageJSON.getJSONObject("sender");
							String senderId = senderJSON.getString("id");
							// With load_includeSignerOnly off, only packages actually sent by this
							// sender are kept; with it on, every returned package is kept.
							boolean shouldInclude = UserData.load_includeSignerOnly || senderId.equals(senderVo.getId());
							reportVo.setSender_Id(senderId);
							reportVo.setEmail(senderJSON.getString("email"));
							reportVo.setFirst_Name(senderJSON.getString("firstName"));
							reportVo.setLast_Name(senderJSON.getString("lastName"));
							String senderTypeString = senderJSON.getString("type");
							UserData.info(senderJSON.toJSONString());
							if (UserData.sendersCredential.containsKey(senderId)) {
								// A known sender's stored role takes the place of the type
								// reported in the package JSON.
								senderTypeString = UserData.sendersCredential.get(senderId).getRole();
							}
							reportVo.setSender_Type(senderTypeString);
									
							packageVo.setReportVO(reportVo);
									
							if (shouldInclude) {
								curStatusPkgs.put(packageVo.getId(), packageVo);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}
					index += 100;
					curCount += results.size();
				} catch (Exception e) {				
					e.printStackTrace();
					continue;
				}
				break;
			}
		} while(retry >= 0 && curCount < count && index <= count);
		// Later loads replace earlier entries that have the same package id.
		UserData.allPackages.putAll(curStatusPkgs);
		
		switch (query) {
		case "sent":
			// The stored number is the count of kept packages, which can differ from the server's
			// count when other senders' packages are excluded.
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
		default:
			break;
		}
		
	}

	/**
	 * Pages through the transaction-summary report in blocks of 1000 (from=1&to=1000, then
	 * 1001–2000, and so on), until "totalElements" rows are read or a page fails three times. Each
	 * row becomes a PackageVo keyed by its uid, and the rows are added to UserData.allPackages. A
	 * row that fails to parse is logged and skipped.
	 */
	@SuppressWarnings("unchecked")
	public void getTransactionSummry(String fromDate, String toDate, Process2 view) {
		int index = 1;
		int count = 0;
		
		int curCount = 0;
		Map<String, PackageVo> transactionSummaryPkgs = new LinkedHashMap<>();
		int retry;
		do {
			retry = 3;
			while(retry-- >0) {
				try {
					JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl 
							+ "/reports/transaction-summary?from=" + index + "&to=" + (index + 999) 
							+ "&startDate=" + fromDate + "&endDate=" + toDate, UserData.ownerCredential);
					if (count == 0) {
						//first time
						count = Integer.parseInt(doGet.getString("totalElements"));
					}
					JSONArray results = doGet.getJSONArray("content");				
					for (int i = 0; i < results.size(); i++) {
						JSONObject packageJSON = results.getJSONObject(i);
						try {					
							packageJSON = JSON.parseObject(packageJSON.toJSONString(), Feature.InitStringFieldAsEmpty);
							PackageVo packageVo = new PackageVo();
							
							String ownerUid = packageJSON.getString("ownerUid");
							AccountVo accountVo = UserData.sendersCredential.get(ownerUid);
							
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
							// For an owner not among the loaded senders, the owner uid is shown as
							// the email and the names and sender type are left unset.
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
		} while(retry >= 0 && curCount < count && index <= count);
		UserData.allPackages.putAll(transactionSummaryPkgs);
	}

	/**
	 * Returns the server's time zones in order, after a fixed first entry whose zone is null and
	 * whose label is GMT. The request is retried up to three times on JSON or I/O errors.
	 */
	public Set<TimezoneVo> loadTimezones() {
		Set<TimezoneVo> allTimezones = new LinkedHashSet<TimezoneVo>();
		int retry = 3;
		while(retry-- >0) {
			try {
				JSONObject doGet = RestService.getInstance().doGet(UserData.apiUrl + "/eslTimeZones", UserData.ownerCredential);
				allTimezones.add(new TimezoneVo(){{
					setLabel("(GMT 0:00) GMT");
					setZoneId(null);
				}});
				allTimezones.addAll(doGet.getJSONArray("results").stream().filter(t->{
					try {
						String zoneIdString = ((JSONObject) t).getString("id");
						// This legacy id is mapped to "America/Regina" before parsing, both here
						// and in the mapping step below.
						zoneIdString = zoneIdString.replaceFirst("Canada/East-Saskatchewan", "America/Regina");
						// Ids that ZoneId rejects with ZoneRulesException are logged and left out
						// rather than failing the whole list.
						ZoneId.of(zoneIdString, ZoneId.SHORT_IDS);
						return true;
					} catch (ZoneRulesException e) {
						UserData.info(e.getMessage());
						return false;
					}
				}).map(t->{
					return new TimezoneVo(){{
						String zoneIdString = ((JSONObject) t).getString("id");
						zoneIdString = zoneIdString.replaceFirst("Canada/East-Saskatchewan", "America/Regina");
						// Three-letter ids are resolved through ZoneId.SHORT_IDS; longer ids are
						// parsed as region ids.
						if (zoneIdString.length() == 3) {
					        setZoneId(ZoneId.of(zoneIdString, ZoneId.SHORT_IDS));
					    } else {
					        setZoneId(ZoneId.of(zoneIdString));
					    }
						setLabel(((JSONObject) t).getString("label"));
						UserData.info(((JSONObject) t).getString("label"));
					}};
				}).collect(Collectors.toCollection(LinkedHashSet::new)));
			} catch (JSONException | IOException e) {			
				UserData.info(e.getMessage());
				continue;
			}
			break;
		}
		
		return allTimezones;
	}
	
	/**
	 * Expands a document-name formula. The text is split just before each '{' and just after each
	 * '}'. Example: "{transaction_name}-{document_name}" gives "{transaction_name}", "-" and
	 * "{document_name}", and each braced part is replaced from the package or document JSON.
	 * Braced names that are not recognized, and all text outside braces, are copied unchanged.
	 */
	public static String replacePlaceholders(String formula, JSONObject packageJSON, JSONObject documentJSON) {
        StringBuilder updatedFormula = new StringBuilder();
        String[] parts = formula.split("(?=\\{)|(?<=\\})");

        for (String part : parts) {
            if (part.startsWith("{") && part.endsWith("}")) {
                String placeholder = part.substring(1, part.length() - 1);
                // Reserved names: the first six must match exactly, while fieldname and fieldid
                // are used as prefixes followed by one separator character and a field name or id.
                Set<String> placeholderSet = new LinkedHashSet<String>(){{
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
                for(String preserved : placeholderSet) {
                	if (placeholder.equals(preserved)) {
                		switch (placeholder) {
    					case "transaction_name":
    						updatedFormula.append(packageJSON.getString("name"));
    						
    						break;
    					case "transaction_id":
    						updatedFormula.append(packageJSON.getString("id"));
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
    					default:
    						break;
    					}
                		
                		findPlaceholder = true;
                		break;
                		
                	} else if (placeholder.startsWith(preserved)) {
                		// Searches every field of every approval in every document and appends the
                		// value of each field whose name or id matches. Example:
                		// "{fieldname:Amount}" yields the value of each field named "Amount", and
                		// nothing when no field matches.
                		packageJSON.getJSONArray("documents").stream().flatMap(doc -> ((JSONObject) doc).getJSONArray("approvals").stream())
                			 .flatMap(approval->((JSONObject) approval).getJSONArray("fields").stream())
                			 .forEach(field -> {
                			JSONObject fieldJSON = (JSONObject) field;
                			
                			String fieldName = fieldJSON.getString("name");
                			String fieldId = fieldJSON.getString("id");
                			if (placeholder.startsWith("fieldname")) {
                				// Skips the prefix plus one character, so "fieldname:Amount" gives
                				// "Amount" whatever the separator is.
                				String fieldnameInPlaceholder = placeholder.substring(("fieldname").length() + 1);
                				
                				if (fieldName.equals(fieldnameInPlaceholder)) {
                					updatedFormula.append(fieldJSON.getString("value"));
                				}
                			} else if (placeholder.startsWith("fieldid")) {
                				String fieldidInPlaceholder = placeholder.substring(("fieldid").length() + 1);
                				
                				if (fieldId.equals(fieldidInPlaceholder)) {
                					updatedFormula.append(fieldJSON.getString("value"));
                				}
                			}
                		});
                		
						
						findPlaceholder = true;
                		break;
                	}
                }
                
                // Unknown placeholders such as "{foo}" are kept with their braces.
                if (!findPlaceholder) {
                	updatedFormula.append(part);
                }

            } else {
                // If not a placeholder, add it to the updated formula
                updatedFormula.append(part);
            }
        }

        return updatedFormula.toString();
    }
}
