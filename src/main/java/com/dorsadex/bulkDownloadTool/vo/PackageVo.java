/*
 * Carries one package's data: report row, account, attachment and document maps, and raw JSON. It
 * renders the report fields as a fixed-width text line whose columns widen with the given width.
 */
package com.dorsadex.bulkDownloadTool.vo;

import com.alibaba.fastjson.JSONObject;
import com.dorsadex.communitytoolkit.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PackageVo {
    private Integer index;
    private String id;
    private boolean isDownload;
    private Map<String, String> attachmentMap = new HashMap<>();
    private ReportVo reportVO;
    protected AccountVo accountVo;
    private Map<String, String> documentMap = new HashMap<>();
    private JSONObject packageJSON;

    /**
     * Above 1230, the name column gains one per 10 extra units and the email column one per 20,
     * using integer division. For example, width 1330 gives name 68 and email 40.
     */
    public String getContent(int width) {
        if (width>1230) {
            return getContentString( 58+((width-1230)/10),30,12,25,35+((width-1230)/20));
        }
        return getContentString( 58, 30, 12, 25, 35);
    }
    private String getContentString(int nameWidth,int idWidth,int statusWidth,int dateWidth, int emailWidth) {
        // Column order is index (5 wide), name, id, status, latest update date, email. An unset
        // index prints as "null", and a null reportVO throws NullPointerException.
        return StringUtil.fixedLengthString(this.index+"",       5) +                StringUtil.fixedLengthString(this.reportVO.getPackage_Name(),nameWidth)
                +
                StringUtil.fixedLengthString(this.reportVO.getPackage_ID(),idWidth) +
                StringUtil.fixedLengthString(this.reportVO.getStatus(),statusWidth) +
                StringUtil.fixedLengthString(this.reportVO.getLatest_Update_Date(),dateWidth) +
                StringUtil.fixedLengthString(this.reportVO.getEmail(),emailWidth);
    }
}
