/*
 * Builds a CSV of form field values, one row per package and one column per distinct field label.
 * The source set is either every loaded package or only the filtered ones whose isDownload flag is
 * set. Each package's fields come from its cached package JSON or from a per-package fieldSummary
 * API call, depending on UserData.downloadMode and on whether any field carries a binding. All
 * values are gathered into a package-by-header table and an insertion-ordered header set, and the
 * file is written only after every package has been read.
 */
package com.dorsadex.bulkDownloadTool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.utils.FileUtil;
import com.dorsadex.bulkDownloadTool.utils.StringUtil;
import com.dorsadex.bulkDownloadTool.vo.FieldVo;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

public class FieldService {
    private static FieldService fieldService;

    private FieldService() {

    }

    /**
     * Creates the single instance on first call and returns that same instance on every later
     * call.
     */
    public static FieldService getInstance() {
        return fieldService == null ? (fieldService = new FieldService()) : fieldService;
    }

    public String exportFieldCSV(boolean onlyCompleted, String from, String to) throws IOException {
        Collection<PackageVo> targetPackages = Collections.emptyList();
        if (onlyCompleted) {
            // With onlyCompleted, packages come from filteredPackages, keeping those whose
            // isDownload is true. Otherwise every package in allPackages is used, in its map's
            // order.
            targetPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload()).collect(Collectors.toList());
        } else {
            // return all packages
            targetPackages = UserData.allPackages.values();
        }

        // Keyed by package id, then header; a second put for the same package and header replaces
        // the earlier value, so two same-named fields in one package leave only the later value.
        Table<String, String, String> transactionFieldValueTable = HashBasedTable.create();
        // LinkedHashSet keeps headers in first-seen order across all packages, which fixes the CSV
        // column order.
        Set<String> headers = new LinkedHashSet<>();

        targetPackages.stream().forEach(packageVo -> {
            UserData.info("export field value: " + packageVo.getId());

            boolean individualCall = false;
            // Mode 2, or a package with no cached JSON, always goes to the per-package API call.
            if (UserData.downloadMode == 2 || packageVo.getPackageJSON() == null) {
                individualCall = true;
            }
            if (UserData.downloadMode == 1 && packageVo.getPackageJSON() != null) {
                JSONObject packageJSON = packageVo.getPackageJSON();
                //调用 package json-包含binding，调用
                boolean hasBinding = packageJSON.getJSONArray("documents").stream().flatMap(doc -> ((JSONObject) doc).getJSONArray("approvals").stream()).flatMap(approval -> ((JSONObject) approval).getJSONArray("fields").stream()).anyMatch(field -> !StringUtil.isEmpty(((JSONObject) field).getString("binding")));
                individualCall |= hasBinding;
                if (!hasBinding) {
                    packageJSON.getJSONArray("documents").stream().flatMap(doc -> ((JSONObject) doc).getJSONArray("approvals").stream()).flatMap(approval -> ((JSONObject) approval).getJSONArray("fields").stream()).forEach(field -> {
                        JSONObject fieldJSON = (JSONObject) field;
                        String fieldName = fieldJSON.getString("name");
                        String fieldId = fieldJSON.getString("id");
                        String fieldValue = fieldJSON.getString("value");
                        String type = fieldJSON.getString("type");
                        String packageId = packageVo.getId();
                        // 防止重名
                        String header;
                        // Only INPUT fields are taken from the cached JSON; other field types give
                        // no column. The label is the field name, or its id when the name is
                        // empty.
                        if ("INPUT".equals(type)) {
                            header = !StringUtil.isEmpty(fieldName) ? fieldName : fieldId;
                            if (!headers.contains(header)) {
                                headers.add(header);
                            }
                            // An unfilled field has no value; its cell stays empty.
                            transactionFieldValueTable.put(packageId, header, Objects.toString(fieldValue, ""));
                            UserData.info("package id: " + packageId + "; header: " + header + "; field value: " + fieldValue);
                        }
                    });
                }
            }
            // contains binding, or call the api for each transaction
            if (individualCall) {
                List<FieldVo> fieldList = null;
                int count = 0;
                int maxTries = 3;
                // Up to three attempts: count reaches 1, 2, then 3 on successive IOExceptions, and
                // the third rethrows as a RuntimeException, which ends the whole export before any
                // file is written.
                while (true) {
                    try {
                        String response = RestService.getInstance().doGetStr(UserData.apiUrl + "packages/" + packageVo.getId() + "/fieldSummary", UserData.ownerCredential);
                        fieldList = JSON.parseArray(response, FieldVo.class);
                        break;
                    } catch (IOException e) {
                        UserData.info(e.getMessage());
                        if (++count == maxTries) throw new RuntimeException(e);
                    }
                }

                // A null or empty summary adds nothing, so a package with no fields gets no row in
                // the CSV.
                if (null != fieldList && fieldList.size() > 0) {
                    fieldList.stream().forEach(fieldVo -> {
                        String fieldName = fieldVo.getFieldName();
                        String fieldId = fieldVo.getFieldId();
                        String fieldValue = fieldVo.getFieldValue();
                        // 防止重名
                        String header = !StringUtil.isEmpty(fieldName) ? fieldName : fieldId;
                        if (!headers.contains(header)) {
                            headers.add(header);
                        }
                        UserData.info("package id: " + packageVo.getId() + "; header: " + header + "; field value: " + fieldValue);
                        transactionFieldValueTable.put(packageVo.getId(), header, Objects.toString(fieldValue, ""));
                    });
                }

            }
        });

        // The name joins "OSS_" and localized labels with the from and to strings, ending in the
        // status label and ".csv". It then passes through FileUtil.validateFileName before use.
        String fileName = "OSS_" + UserData.mybundle.getString("transaction_fields") + "_" + UserData.mybundle.getString("date_from") + "_" + from + "_" + UserData.mybundle.getString("date_to") + "_" + to + "_";
        fileName = fileName + (onlyCompleted ? UserData.mybundle.getString("only_completed") : UserData.mybundle.getString("all_status"));
        fileName = fileName + ".csv";

        fileName = FileUtil.validateFileName(fileName);

        String outputPath = UserData.folderPath + "/" + fileName;
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(outputPath), StandardCharsets.UTF_8);

        String[] array = headers.toArray(new String[0]);
        // The id column goes first, so headers [Name, Amount] become [Transaction ID, Name,
        // Amount].
        String[] copiedArray = new String[array.length + 1];
        copiedArray[0] = "Transaction ID";
        System.arraycopy(array, 0, copiedArray, 1, array.length);
        // Both resources close when the block ends, the printer first and then the writer. The
        // header row is written because skipHeaderRecord is false, and every non-null cell is
        // quoted.
        try (writer; CSVPrinter printer = new CSVPrinter(writer, CSVFormat.Builder.create().setHeader(copiedArray).setSkipHeaderRecord(false).setQuoteMode(QuoteMode.ALL_NON_NULL).setEscape('"').build())) {
            List<Iterable> records = new ArrayList<>();

            transactionFieldValueTable.rowMap().entrySet().stream().map(entry -> {
                List<String> rowData = new ArrayList<>();
                rowData.add(entry.getKey());
                // Stored values are never null, since they pass through Objects.toString with ""
                // as the default, so a cell is empty only when the package lacks that header. For
                // headers [Name, Amount] and package P1 with only Name=Bob, the row is [P1, Bob,
                // ""].
                headers.stream().map(header -> entry.getValue().containsKey(header) ? entry.getValue().get(header) : "").forEach(rowData::add);
                return rowData;
            }).forEach(records::add);
            printer.printRecords(records);
            printer.flush();
        }

        return outputPath;
    }

}
