package com.galvilor.privacy;

/**
 * Enum defining the different privacy policy types
 *
 */

public enum PermissionType {
	/**
	 * Declaration order fixes each constant's ordinal(), so reordering changes it.
	 */
	MobileActivity,
	AggregateReports,
	AgoopTracking
}
