/*
 * Exports one CSV row per package, built from its ReportVo by reflection. Column headers come from
 * each declared field's ReportColumnName key, looked up in the localized bundle once when the
 * class loads. Rows are buffered in memory as UTF-8 bytes and then written to the chosen folder.
 */
package com.dorsadex.bulkDownloadTool.service;

import com.dorsadex.bulkDownloadTool.data.UserData;
import com.dorsadex.bulkDownloadTool.utils.FileUtil;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.bulkDownloadTool.vo.ReportColumnName;
import com.dorsadex.bulkDownloadTool.vo.ReportVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

public class ReportService {
    private static ReportService reportService;

    private ReportService() {
    }

    public static ReportService getInstance() {
        return reportService==null?(reportService = new ReportService()):reportService;
    }

    /**
     * Resolved once during class initialization, so the header language is whatever
     * UserData.mybundle holds at that moment.
     */
    private static final String[] columnNames = getColumnName();

    private static String[] getColumnName() {
        Field[] fields = ReportVo.class.getDeclaredFields();
        String[] values = new String[fields.length];
        int i = 0;
        for (Field field : fields) {
            // Every declared field of ReportVo must carry ReportColumnName; a field without it
            // gives a null annotation here and class initialization fails.
            String key = field.getAnnotation(ReportColumnName.class).value();
            UserData.info("csv header: " + UserData.mybundle.getString(key));
            values[i] = UserData.mybundle.getString(key);
            i++;
        }
        return values;
    }

    private String[] getRowByReportVo(ReportVo reportVo) throws IllegalArgumentException, IllegalAccessException {
        // This walks the same getDeclaredFields list as getColumnName, so each cell lines up with
        // its header. Every field must hold a String or null for the cast to succeed.
        Field[] fields = ReportVo.class.getDeclaredFields();
        String[] values = new String[fields.length];
        int i = 0;
        for (Field field : fields) {
            field.setAccessible(true);
            values[i] = (String) field.get(reportVo);
            i++;
        }
        return values;
    }

    public byte[] resultSetAsCsvBytes(List<String[]> csvContent) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        OutputStreamWriter streamWriter = new OutputStreamWriter(stream, "UTF-8");
        // Closing the printer also closes and flushes streamWriter into the byte stream, which is
        // why toByteArray is read only after the try block ends.
        try (CSVPrinter printer = new CSVPrinter(streamWriter, CSVFormat.Builder.create().setHeader(columnNames).setSkipHeaderRecord(false).setQuoteMode(QuoteMode.ALL_NON_NULL).setEscape('"').build())) {
            printer.printRecords(csvContent);
            printer.flush();
        }
        return stream.toByteArray();
    }

    public String exportReport(boolean onlyCompleted, String from, String to) throws IOException {
        byte[] report = null;
        List<String[]> csvContent = new ArrayList<>();

        Collection<PackageVo> targetPackages = Collections.emptyList();
        // The package choice matches FieldService: packages flagged isDownload from
        // filteredPackages, or all of allPackages.
        if (onlyCompleted) {
            targetPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload()).collect(Collectors.toList());
        } else {
            // return all packages
            targetPackages = UserData.allPackages.values();
        }
        for (PackageVo packageVo : targetPackages) {

            ReportVo reportVO = packageVo.getReportVO();
            try {
                String[] rowByReportVo = getRowByReportVo(reportVO);
                csvContent.add(rowByReportVo);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // With no packages, the bytes hold only the header row.
        report = resultSetAsCsvBytes(csvContent);

        String fileName = "OSS_" + UserData.mybundle.getString("transaction_report")+"_" + UserData.mybundle.getString("date_from")+"_" + from + "_" + UserData.mybundle.getString("date_to")+"_" + to+"_";
        fileName = fileName + (onlyCompleted ? UserData.mybundle.getString("only_completed") :UserData.mybundle.getString("all_status"));
        fileName = fileName + ".csv";

        fileName = FileUtil.validateFileName(fileName);

        String outputPath = UserData.folderPath + "/" + fileName;
        if (null != report) {
            FileUtil.writeByte(report, outputPath);
        }
        return outputPath;
    }
}
