/*
 * Holds one report row as strings, with each field tagged by @ReportColumnName. Lombok supplies
 * getters, setters, toString and both constructors.
 */
package com.dorsadex.bulkDownloadTool.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ReportVo {
    /**
     * Lombok getters follow the field names, giving getSender_Id(); PackageVo calls
     * getPackage_Name() and the like.
     */
    @ReportColumnName("sender_id")
    private String Sender_Id;
    @ReportColumnName("first_name")
    private String First_Name;
    @ReportColumnName("last_name")
    private String Last_Name;
    @ReportColumnName("email")
    private String Email;
    /**
     * The column name differs from the field name here: sender_role fills Sender_Type.
     */
    @ReportColumnName("sender_role")
    private String Sender_Type;
    @ReportColumnName("package_id")
    private String Package_ID;
    @ReportColumnName("package_name")
    private String Package_Name;
    @ReportColumnName("status")
    private String Status;
    /**
     * creation_date maps to Create_Date, and completed_date below maps to Complete_Date.
     */
    @ReportColumnName("creation_date")
    private String Create_Date;
    @ReportColumnName("completed_date")
    private String Complete_Date;
    @ReportColumnName("latest_update_date")
    private String Latest_Update_Date;
    @ReportColumnName("document_list")
    private String Document_List;
    @ReportColumnName("signer_list")
    private String Signer_List;
    @ReportColumnName("package_attribute")
    private String Package_Attribute;
    @ReportColumnName("trashed")
    private String Trashed;
}
