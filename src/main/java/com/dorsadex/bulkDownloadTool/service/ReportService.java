/*
 * Writes a transaction report CSV with one row per package, built from each package's ReportVo.
 * Column titles and row cells both come from ReportVo's declared fields through reflection. Titles
 * are the resource-bundle text for each field's ReportColumnName key, and cells are the field
 * values cast to String. exportReport picks the packages, builds the rows, turns them into UTF-8
 * CSV bytes and writes them under UserData.folderPath.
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
        return reportService == null ? (reportService = new ReportService()) : reportService;
    }

    /**
     * Computed once when the class initializes, so the titles use the bundle text available at
     * that moment.
     */
    private static final String[] columnNames = getColumnName();

    private static String[] getColumnName() {
        Field[] fields = ReportVo.class.getDeclaredFields();
        String[] values = new String[fields.length];
        int i = 0;
        for (Field field : fields) {
            // Every declared field of ReportVo needs this annotation. Without it getAnnotation
            // returns null and class initialization fails.
            String key = field.getAnnotation(ReportColumnName.class).value();
            UserData.info("csv header: " + UserData.getBundleString(key));
            values[i++] = UserData.getBundleString(key);
        }
        return values;
    }

    /**
     * Walks the same getDeclaredFields array as getColumnName, so each cell sits under its title.
     * A field holding a non-String value throws ClassCastException.
     */
    private String[] getRowByReportVo(ReportVo reportVo) throws IllegalArgumentException, IllegalAccessException {
        Field[] fields = ReportVo.class.getDeclaredFields();
        String[] values = new String[fields.length];
        int i = 0;
        for (Field field : fields) {
            // Lets the reflective read reach private fields.
            field.setAccessible(true);
            values[i++] = (String) field.get(reportVo);
        }
        return values;
    }

    /**
     * The header row is always written, so an empty list still gives a file with only titles.
     */
    public byte[] resultSetAsCsvBytes(List<String[]> csvContent) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        OutputStreamWriter streamWriter = new OutputStreamWriter(stream, "UTF-8");

        // Closing the printer also closes streamWriter, which pushes its buffered bytes into
        // stream before toByteArray runs.
        try (CSVPrinter printer = new CSVPrinter(streamWriter, CSVFormat.Builder.create().setHeader(columnNames).setSkipHeaderRecord(false).setQuoteMode(QuoteMode.ALL_NON_NULL).setEscape('"').build());
        ) {
            printer.printRecords(csvContent);
            printer.flush();
        }

        return stream.toByteArray();
    }


    /**
     * from and to only go into the file name. Returns the path of the written file.
     */
    public String exportReport(boolean onlyCompleted, String from, String to) throws IOException {
        byte[] report = null;
        List<String[]> csvContent = new ArrayList<>();
        Collection<PackageVo> targetPackages = Collections.emptyList();
        if (onlyCompleted)
            targetPackages = UserData.filteredPackages.values().stream().filter(p -> p.isDownload()).collect(Collectors.toList());
        else
            targetPackages = UserData.allPackages.values();
        for (PackageVo packageVo : targetPackages) {
            ReportVo reportVO = packageVo.getReportVO();
            // A package whose row cannot be read, such as one with a null ReportVo, is skipped
            // after its stack trace is printed, and the export goes on with the rest.
            try {
                String[] rowByReportVo = getRowByReportVo(reportVO);
                csvContent.add(rowByReportVo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        report = resultSetAsCsvBytes(csvContent);

        String fileName = "OSS_" + UserData.getBundleString("transaction_report") + "_" + UserData.getBundleString("date_from") + "_" + from + "_" + UserData.getBundleString("date_to") + "_" + to + "_";
        fileName += onlyCompleted ? UserData.getBundleString("only_completed") : UserData.getBundleString("all_status");
        fileName += ".csv";

        fileName = FileUtil.validateFileName(fileName);

        // Written under the same folder and naming pattern as the field export, with a different
        // bundle key for the report label.
        String outputPath = UserData.folderPath + "/" + fileName;

        if (report != null)
            FileUtil.writeByte(report, outputPath);

        return outputPath;
    }

}
