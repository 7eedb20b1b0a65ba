/*
 * Holds application-wide state as static fields on top of the community toolkit's UserData:
 * download and export settings, API page sizes, the output folder and the loaded packages. The
 * export services read allPackages, filteredPackages, downloadMode and folderPath from here, and
 * initData puts the package maps and packageIndex back to their starting values.
 */
package com.dorsadex.bulkDownloadTool.data;

import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.bulkDownloadTool.vo.TimezoneVo;
import com.dorsadex.communitytoolkit.vo.SenderVo;

import java.net.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UserData extends com.dorsadex.communitytoolkit.data.UserData {

    public static String ownerId;

    public static Map<String, SenderVo> sendersCredential = new HashMap<>();

    public static Proxy proxy;

    public static String fromDate;

    public static String toDate;

    public static TimezoneVo timezoneVo;

    public static Set<TimezoneVo> allTimezones = new LinkedHashSet<>();

    public static String documentNameFormula = "";

    public static int packageIndex = 1;

    /**
     * FieldService reads 1 as "use the package JSON held in memory when present" and 2 as "always
     * fetch each package's field summary from the API".
     */
    public static int downloadMode = 1;

    public static final int sender_limitation = 2000;

    public static boolean download_includeAudit = true;

    public static boolean download_includeAttachment = false;

    public static boolean download_includeSignedDocument = true;

    public static boolean download_active_document = true;

    public static boolean export_includeAllStatus = true;

    public static boolean load_includeSignerOnly = true;

    public static final int api_page_size = 100;

    public static final int api_page_size2 = 1000;

    public static final String status[] = new String[]{"DRAFT", "SENT", "COMPLETED", "ARCHIVED", "DECLINED", "EXPIRED"};

    public static boolean roles_and_permisson = false;

    public static boolean isManager = false;

    public static String folderPath;

    /**
     * Exports that cover every status read this map's values.
     */
    public static Map<String, PackageVo> allPackages = new LinkedHashMap<>();

    /**
     * Exports limited to completed packages read this map, keeping only entries whose isDownload
     * is true.
     */
    public static Map<String, PackageVo> filteredPackages = new LinkedHashMap<>();

    public static final int transactionNameLimit = 100;

    /**
     * Assigns new maps instead of clearing the old ones, so any reference still held to a previous
     * map keeps its contents.
     */
    public static void initData() {
        packageIndex = 1;
        filteredPackages = new LinkedHashMap<>();
        allPackages = new LinkedHashMap<>();
    }
}
