package com.dorsadex.bulkDownloadTool.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One field of a package's field summary.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FieldVo {
    private String fieldName;
    private String fieldId;
    private String fieldValue;
}
