package com.dorsadex.bulkDownloadTool.utils;

import com.dorsadex.bulkDownloadTool.vo.TimezoneVo;
import com.dorsadex.communitytoolkit.utils.StringUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class DateUtil {

	private static final DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/** The form the service's startDate and endDate take, always in UTC. */
	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * The start of the given day in the chosen zone, as a UTC timestamp: "2024-01-15" in
	 * America/Toronto gives "2024-01-15T05:00:00Z". No zone, or the GMT entry's null zone, reads
	 * the day in GMT. Empty text gives null.
	 */
	public static String getZonedTime(String dayText, TimezoneVo timezoneVo) {
		if (StringUtil.isEmpty(dayText)) {
			return null;
		}
		ZoneId zone = timezoneVo == null || timezoneVo.getZoneId() == null ? ZoneOffset.UTC : timezoneVo.getZoneId();
		return LocalDate.parse(dayText.trim(), dayFormat).atStartOfDay(zone).withZoneSameInstant(ZoneOffset.UTC)
				.format(timestampFormat);
	}

	public static String addDays4String(String timestamp, int days) {
		return LocalDateTime.parse(timestamp, timestampFormat).plusDays(days).format(timestampFormat);
	}
}
