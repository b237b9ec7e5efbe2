/*
 * Static helpers that read the current service, user and service organization from the IAM library
 * through IAMProxy and IAMUtil. The OrDefault and org-ID helpers return 0 when no user or org is
 * present.
 */
package com.zoho.zos.commons;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.ServiceAPI;

public class AccountsHelper {
	
	public static String webUrlOf(String serviceName) {
		ServiceAPI serviceAPI = IAMProxy.getInstance().getServiceAPI();
		return serviceAPI.getService(serviceName).getWebUrl();
	}
	
	public static long currentServiceId() {
		long cur = 0L;
		try {
			// Any exception from the lookup, checked or not, is rethrown as a RuntimeException
			// carrying the original cause.
			cur = IAMProxy.getInstance().getCurrentServiceId();
		} catch (Exception e) {
			throw new RuntimeException("Exception occurred while trying to retrieve service id: ", e);
		}
		return cur;
	}
	
	public static String currentServiceWebUrl() {
		return webUrlOf(IAMProxy.getInstance().getCurrentServiceName());
	}
	
	public static boolean hasAuthenticatedUser() {
		return IAMUtil.getCurrentUser() != null;
	}
	
	public static long getAuthenticatedUserZUID() {
		// Dereferences the current user without a check; getUserZUIDOrDefault guards this call
		// with hasAuthenticatedUser.
		return IAMUtil.getCurrentUser().getZUID();
	}
	
	public static long getUserZUIDOrDefault() {
		long userZUID = 0L;
		if(hasAuthenticatedUser()) userZUID = getAuthenticatedUserZUID();
		return userZUID;
	}
	
	public static boolean hasServiceOrg() {
		return IAMUtil.getCurrentServiceOrg() != null;
	}
	
	public static long currentServiceOrgID() {
		long serviceOrgID = 0L;
		if(hasServiceOrg()) serviceOrgID = IAMUtil.getCurrentServiceOrg().getZSOID();
		return serviceOrgID;
	}

}
