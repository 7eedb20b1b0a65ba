/*
 * Exports the field values of packages to a CSV file, one row per transaction and one column per
 * distinct field header. For each target package it reads INPUT fields from the package JSON in
 * memory when downloadMode is 1 and no field carries a binding. Otherwise it fetches the package's
 * field summary from the API, trying up to three times. Values gather in a table keyed by package
 * ID and header, while headers keep first-seen order. The file is written under
 * UserData.folderPath with a Transaction ID column followed by those headers.
 */
package com.dorsadex.bulkDownloadTool.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.utils.FileUtil;
import com.dorsadex.bulkDownloadTool.vo.FieldVo;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.communitytoolkit.service.RestService;
import com.dorsadex.communitytoolkit.utils.StringUtil;
import com.dorsadex.communitytoolkit.vo.HttpEntity;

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
import java.util.Map;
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

    public static FieldService getInstance() {
        // Created on the first call and reused after that.
        return fieldService == null ? (fieldService = new FieldService()) : fieldService;
    }

    /**
     * from and to only go into the file name. A failed fetch after three tries ends the export
     * with a RuntimeException before any file is opened.
     */
    public String exportFieldCSV(boolean onlyCompleted, String from, String to) throws IOException {
        Collection<PackageVo> targetPackages = Collections.emptyList();
        if (onlyCompleted)
            targetPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload()).collect(Collectors.toList());
        else
            targetPackages = UserData.allPackages.values();
        // Rows are package IDs and columns are headers. A second put with the same package and
        // header replaces the first, so two fields sharing a name in one package leave only the
        // later value.
        Table<String, String, String> transactionFieldValueTable = HashBasedTable.create();

        // Insertion order here becomes the CSV column order, shared by all packages.
        Set<String> headers = new LinkedHashSet<>();

        targetPackages.stream().forEach(packageVo -> {
            UserData.info("export field value: " + packageVo.getId());

            boolean individualCall = false;

            // Mode 2 or a package with no JSON in memory always goes to the API.
            if (UserData.downloadMode == 2 || packageVo.getPackageJSON() == null) {
                individualCall = true;
            }

            if (UserData.downloadMode == 1 && packageVo.getPackageJSON() != null) {
                JSONObject packageJSON = packageVo.getPackageJSON();
                // True when any field of any approval in any document has a non-empty binding.
                boolean hasBinding = packageJSON.getJSONArray("documents").stream().flatMap(d -> ((JSONObject) d).getJSONArray("approvals").stream()).flatMap(ap -> ((JSONObject) ap).getJSONArray("fields").stream())
                        .anyMatch(f -> !StringUtil.isEmpty(((JSONObject) f).getString("binding")));

                // bound fields are fetched from the field summary instead of the package JSON
                individualCall |= hasBinding;

                // Only fields of type INPUT are taken from the JSON, while the field-summary path
                // below takes every entry it returns.
                if (!hasBinding) {
                    packageJSON.getJSONArray("documents").stream().flatMap(d -> ((JSONObject) d).getJSONArray("approvals").stream()).flatMap(ap -> ((JSONObject) ap).getJSONArray("fields").stream())
                            .forEach(f -> {
                                JSONObject fieldJSON = (JSONObject) f;
                                String fieldName = fieldJSON.getString("name");
                                String fieldId = fieldJSON.getString("id");
                                String fieldValue = fieldJSON.getString("value");
                                String type = fieldJSON.getString("type");
                                String packageId = packageVo.getId();

                                if ("INPUT".equals(type)) {

                                    // Falls back to the ID when the name is empty, so a field
                                    // named "" with ID "f1" becomes column "f1". Fields with the
                                    // same name in different packages share one column.
                                    String header = !StringUtil.isEmpty(fieldName) ? fieldName : fieldId;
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

            if (individualCall) {
                List<FieldVo> fieldList = null;
                int count = 0;
                int maxTries = 3;
                // count grows only on an IOException and a successful parse breaks out. On the
                // third failure the exception is wrapped and rethrown, which stops the whole
                // forEach.
                while (count < maxTries) {
                    try {
                        HttpEntity response = RestService.getInstance().doGetEntity(UserData.apiUrl + "packages/" + packageVo.getId() + "/fieldSummary", UserData.ownerCredential);
                        fieldList = JSON.parseArray(response.getResponseJSON(), FieldVo.class);
                        break;
                    } catch (IOException e) {
                        UserData.info(e.getMessage());
                        if (++count == maxTries) throw new RuntimeException(e);
                    }
                }
                // A null or empty list adds nothing, and a package with no collected fields has no
                // row at all in the CSV.
                if (fieldList != null && fieldList.size() > 0) {
                    fieldList.stream().forEach(fieldVo -> {
                        String fieldName = fieldVo.getFieldName();
                        String fieldId = fieldVo.getFieldId();
                        String fieldValue = fieldVo.getFieldValue();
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

        String fileName = "OSS_" + UserData.getBundleString("transaction_fields") + "_" + UserData.getBundleString("date_from") + "_" + from + "_" + UserData.getBundleString("date_to") + "_" + to + "_";
        fileName += onlyCompleted ? UserData.getBundleString("only_completed") : UserData.getBundleString("all_status");

        fileName += ".csv";
        // The name is checked as a whole after from and to are inserted as given.
        fileName = FileUtil.validateFileName(fileName);

        String outputPath = UserData.folderPath + "/" + fileName;

        // Opens with the default options, so an existing file with the same name is overwritten.
        // The try below closes this writer, also when the printer cannot be built.
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(outputPath), StandardCharsets.UTF_8);

        // For headers [Name, Age] the header row becomes [Transaction ID, Name, Age].
        String[] array = headers.toArray(new String[0]);

        String[] copiedArray = new String[array.length + 1];

        copiedArray[0] = "Transaction ID";

        System.arraycopy(array, 0, copiedArray, 1, array.length);

        // Closes the printer and then the writer. The header row is printed, every non-null value
        // is quoted, and quotes inside values are escaped by doubling.
        try (writer; CSVPrinter printer = new CSVPrinter(writer, CSVFormat.Builder.create().setHeader(copiedArray).setSkipHeaderRecord(false).setQuoteMode(QuoteMode.ALL_NON_NULL).setEscape('"').build())) {
            List<Iterable> records = new ArrayList<>();

            transactionFieldValueTable.rowMap().entrySet().stream().map(row -> {
                List<String> rowData = new ArrayList<>();
                rowData.add(row.getKey());
                // Fills cells in header order and uses "" where a package lacks a column, so each
                // row has headers.size() + 1 cells that line up with the header row.
                headers.stream().map(header -> row.getValue().containsKey(header) ? row.getValue().get(header) : "").forEach(rowData::add);
                return rowData;
            }).forEach(records::add);

            printer.printRecords(records);
            printer.flush();
        }

        return outputPath;
    }
}
