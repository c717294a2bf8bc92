/*
 * Data holder for build version, name, timestamp and year, filled from Spring Boot BuildProperties
 * or set directly through the Lombok all-args constructor.
 */
package com.brarilix.suite.about.models;

import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.boot.info.BuildProperties;

@Data
@AllArgsConstructor
public class BuildInfoDto {

	private String version;
	private String name;
	private long buildTime;
	private Integer buildYear;

	/**
	 * Reads the year in the JVM's default time zone, so a build just after New Year UTC can report
	 * the previous year on a server west of UTC.
	 */
	private Integer getYearFromInstant(Instant instant) {
		Date date = Date.from(instant);
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	public BuildInfoDto(BuildProperties buildProperties) {
		// With no build time, buildTime stays 0 and buildYear stays null.
		if (buildProperties.getTime() != null) {
			setBuildTime(buildProperties.getTime().toEpochMilli());
			setBuildYear(getYearFromInstant(buildProperties.getTime()));
		}
		setName(buildProperties.getName());
		setVersion(buildProperties.getVersion());
	}
}
