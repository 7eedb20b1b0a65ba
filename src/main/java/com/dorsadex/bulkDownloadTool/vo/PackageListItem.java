/*
 * Holds one package's row in a Swing list: its id, a checkbox, and labels for download status and
 * content text.
 */
package com.dorsadex.bulkDownloadTool.vo;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PackageListItem {
    private String packageId;
    private JCheckBox isDownloadCheckbox;
    private JLabel downloadStatus;
    private JLabel packageContent;
}
