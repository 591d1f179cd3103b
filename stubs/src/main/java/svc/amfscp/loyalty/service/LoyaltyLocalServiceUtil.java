package svc.amfscp.loyalty.service;

import java.util.List;
import java.util.stream.Collectors;

import stubdata.DataFile;

import svc.amfscp.loyalty.dto.PolicyDto;

/**
 * Stand-in for the maker's svc.amfscp.loyalty module: policies are the rows of policies.csv
 * (userId,username,policyNumber).
 */
public class LoyaltyLocalServiceUtil {

	public static List<PolicyDto> getPolicyByUserId(long userId) {
		return find(0, String.valueOf(userId));
	}

	public static List<PolicyDto> getPolicyByUsername(String username) {
		return find(1, username);
	}

	private static List<PolicyDto> find(int column, String value) {
		return DataFile.rows("policies.csv").stream().filter(row -> row[column].equals(value))
				.map(row -> new PolicyDto(row[2])).collect(Collectors.toList());
	}

}
