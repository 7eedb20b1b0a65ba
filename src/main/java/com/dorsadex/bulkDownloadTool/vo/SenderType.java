/*
 * Three fixed sender kinds, in ordinal order Regular, Manager, Owner.
 */
package com.dorsadex.bulkDownloadTool.vo;

public enum SenderType {
    Regular, Manager, Owner
}
