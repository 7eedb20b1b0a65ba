/*
 * Holds the application's shared mutable state as static fields: API addresses, credentials,
 * proxy, date range, timezone, download and export options, the loaded package maps, the localized
 * bundle and a logger. Any class reads and writes these directly, so values set earlier, such as
 * apiUrl through setUrl, must be in place before services that use them run. initData clears the
 * package maps between loads.
 */
package com.dorsadex.bulkDownloadTool.data;

import com.dorsadex.bulkDownloadTool.vo.AccountVo;
import com.dorsadex.bulkDownloadTool.vo.PackageVo;
import com.dorsadex.bulkDownloadTool.vo.TimezoneVo;
import com.dorsadex.communitytoolkit.vo.SenderVo;

import java.net.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class UserData {

    public static String apiUrl;
    public static String baseUrl;

    public static AccountVo ownerCredential = new AccountVo();
    public static String ownerId;

    public static Map<String, SenderVo> sendersCredential = new HashMap<>();

    public static Proxy proxy;

    public static String fromDate;
    public static String toDate;

    public static TimezoneVo timezoneVo;
    public static Set<TimezoneVo> allTimezones = new LinkedHashSet<>();

    // retrieving data configuration
    public static String documentNameFormula = "";
    public static int packageIndex = 1;
    /**
     * FieldService reads this: 2 always fetches each package's field summary, and 1 uses the
     * cached package JSON unless a field has a binding.
     */
    public static int downloadMode = 1;
    public static final int sender_limitation = 2000;

    // report & downloading package
    public static boolean download_includeAudit = true;
    public static boolean download_includeAttachment = false;
    public static boolean download_includeSignedDocument = true;
    public static boolean download_active_document = true;
    public static boolean export_includeAllStatus = true;
    public static boolean load_includeSignerOnly = true;

    public static final String[] status = new String[]{"DRAFT","SENT", "COMPLETED", "ARCHIVED", "DECLINED", "EXPIRED"};

    // contains roles and permissions module
    public static boolean roles_and_permisson = false;
    public static boolean isManager = false;

    public static String folderPath;

    // 集合的初始值-所有交易文件夹
    public static Map<String, PackageVo> allPackages = new LinkedHashMap<>();
    // 筛选之后
    public static Map<String, PackageVo> filteredPackages = new LinkedHashMap<>();
    /**
     * Loaded with the default locale when the class is first used.
     */
    public static ResourceBundle mybundle = ResourceBundle.getBundle("locale.locale");

    /**
     * Reads the key from the current bundle, so a language switch applies to every later call.
     */
    public static String getBundleString(String key) {
        return mybundle.getString(key);
    }

    public static int apiNum = 0;

    public static final int transactionNameLimit = 100;

    /**
     * Replaces both maps with new empty ones instead of clearing them, and resets packageIndex to
     * 1.
     */
    public static void initData() {
        packageIndex = 1;
        filteredPackages = new LinkedHashMap<>();
        allPackages = new LinkedHashMap<>();
    }

    /**
     * apiUrl is always baseUrl followed by "/api/", so baseUrl "X" gives "X/api/".
     */
    public static void setUrl(String baseUrl) {
        UserData.baseUrl = baseUrl;
        apiUrl = baseUrl + "/api/";
    }

    //logs
    public static int logLength = 1000;
    public static Logger logger = Logger.getLogger(UserData.class.getName());
    public static FileHandler fileHandler ;
    public static String logFilePath="";

    /**
     * Messages longer than logLength are cut to their first logLength characters, so a
     * 1500-character message logs only its first 1000.
     */
    public static void info(String msg) {
        if (null != logger) {
            if (msg.length() > logLength) {
                msg = msg.substring(0, logLength);
            }
            logger.info(msg);
        }
    }
}
