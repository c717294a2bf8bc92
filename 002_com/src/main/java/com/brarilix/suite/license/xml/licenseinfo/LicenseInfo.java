/*
 * Reads an XML document whose root element is sentinelInfo into Java objects through Jackson's XML
 * data format, with the nested feature element bound into a Feature. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString for both classes, and Jackson binds each field
 * to the child element of the same name.
 */
package com.brarilix.suite.license.xml.licenseinfo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Data;

@JacksonXmlRootElement(localName = "sentinelInfo")
@Data
public class LicenseInfo {

	/**
	 * Feature is a flat set of values with no logic. Its numeric fields are primitives, so an
	 * element absent from the XML leaves 0 rather than null.
	 */
	@Data
	public static class Feature {

		/* FEATURE BLOCK */
		@JsonProperty(required = true)
		protected String featureName;

		@JsonProperty(required = true)
		protected String featureVersion;
		
		protected int licType;

		/**
		 * Fields named like flags, such as this one, are ints, so the XML value is read as a
		 * number, not as true or false.
		 */
		protected int isStandalone;

		protected int isAdditive;

		protected long numLicenses;

		protected long softNumLicenses;

		protected long keyLifeTime;

		protected int isNodeLocked;

		protected int lockingCrit;

		@JsonProperty(required = true)
		protected String clLockInfo;

		@JsonProperty(required = true)
		protected String serverLockingInfo;

		protected int sharingCrit;

		protected int sharingLimit;

		protected int holdingCrit;

		protected long holdTime;

		protected int numSubnets;

		@JsonProperty(required = true)
		protected String siteLicenseInfo;

		protected int checkTimeTamper;

		protected int isRedundant;

		protected int majorityRule;

		protected int numServers;

		protected int isCommuter;

		protected long commuterMaxCheckoutDays;

		@JsonProperty(required = true)
		protected String commutedFromServer;

		protected int logEncryptLevel;

		protected int localRequestLockCritFlag;

		protected int localRequestLockCritRequired;

		protected int localRequestLockCritFloat;

		protected int localRequestLockCritMinNum;

		protected long gracePeriodFlag;

		protected long gracePeriodCalendarDays;

		protected long gracePeriodElapsedHours;

		@JsonProperty(required = true)
		protected String vendorInfo;

		@JsonProperty(required = true)
		protected String plainVendorInfo;

		@JsonProperty(required = true)
		protected String licenseVendorInfo;

		protected int licenseVersion;

		/**
		 * Time fields are long, so values beyond int range are held as given, with no unit
		 * conversion here.
		 */
		protected long birthTime;

		protected long deathTime;

		protected long activationBirthTime;

		protected long activationExpiryTime;

		protected int trialDays;

		protected int trialSeconds;

		protected int trialDaysLeft;

		protected int trialSecondsLeft;

		protected int trialCurrentStatus;

		protected int trialDaysCount;

		protected int trialElapsedHours;

		protected int trialCalendarPeriodLeft;

		protected int trialElapsedPeriodLeft;

		protected int trialExecutionCount;

		protected int trialExecutionsLeft;

		@JsonProperty(required = true)
		protected String licenseHash;

		@JsonProperty(required = true)
		protected String licenseStorage;

		protected int licenseState;

		protected int licensePrecedence;

		protected int vmDetection;

		@JsonProperty(required = true)
		protected String eid;

		protected int pid;

		protected int fid;

		@JsonProperty(required = true)
		protected String aid;

		protected int cloudUsageFlag;

		protected int licSource;

		protected long deferredRevocationTime;

	}

	/**
	 * The root holds a single Feature field, not a collection.
	 */
	@JsonProperty(required = true)
	protected Feature feature;

}
