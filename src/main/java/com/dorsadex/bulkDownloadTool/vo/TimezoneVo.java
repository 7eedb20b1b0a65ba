/*
 * Pairs a java.time ZoneId with a display label; Lombok generates accessors and constructors.
 */
package com.dorsadex.bulkDownloadTool.vo;

import java.time.ZoneId;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TimezoneVo {
    private ZoneId zoneId;
    private String label;
}
