package svc.amfscp.loyalty.dto;

/**
 * Stand-in for the maker's svc.amfscp.loyalty module: a customer's policy.
 */
public class PolicyDto {

	private final String policyNumber;

	public PolicyDto(String policyNumber) {
		this.policyNumber = policyNumber;
	}

	public String getPolicyNumber() {
		return policyNumber;
	}

	@Override
	public String toString() {
		return policyNumber;
	}

}
