/*
 * Maps an uninstallData XML element holding a license and its hash as two text values.
 */
package com.brarilix.suite.license.xml.uninstall;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import lombok.Data;

@Data
@JacksonXmlRootElement(localName = "uninstallData")
public class UninstallData {

	String licenseHash;

	String license;

}
