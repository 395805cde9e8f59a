/* Stand-in for the Adobe Flex Builder 3 project API: CrossDomainRslEntry. Written for MyFlex from its callers; not Adobe's code. */
package com.adobe.flexbuilder.project.common;

/** One RSL of a cross-domain RSL library: a crossDomainRslEntry of .actionScriptProperties. */
public class CrossDomainRslEntry {

	private final String rslUrl;
	private final String policyFileUrl;

	public CrossDomainRslEntry(String rslUrl, String policyFileUrl) {
		this.rslUrl = rslUrl;
		this.policyFileUrl = policyFileUrl;
	}

	public String getRslUrl() {
		return rslUrl;
	}

	public String getPolicyFileUrl() {
		return policyFileUrl;
	}
}
