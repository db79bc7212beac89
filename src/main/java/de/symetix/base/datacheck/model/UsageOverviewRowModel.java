/*
 * Pairs a description with a total that is kept as a preformatted string rather than a number, so
 * no formatting or arithmetic happens here.
 */
package de.symetix.base.datacheck.model;

public class UsageOverviewRowModel {

	private String mDescription;

	private String mTotalBytes;

	public UsageOverviewRowModel(final String description, final String totalBytes) {

		mDescription = description;
		mTotalBytes = totalBytes;
	}

	public String getDescription() {

		return mDescription;
	}

	public String getTotalBytes() {

		return mTotalBytes;
	}

}
