package com.dorsadex.bulkDownloadTool.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One status in the status filter and whether it is chosen.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CheckComboStore {
    private String id;
    private Boolean state;
}
