/*
 * Serializable holder for one user's verification state, kept in the portlet session and read by
 * the portlet and its resource commands. It carries contact data, the current OTP and its expiry,
 * and progress flags. The portlet and the commands read its verified, customer-guest and OTP
 * timeout fields to decide whether to show the popup and what to return.
 */
package web.amfscp.verification.dto;

import java.io.Serializable;
import java.util.Date;

public class VerificationDto implements Serializable {

	/**
	 * A fixed value keeps serialized instances readable after a recompile, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	private String loginId;
	/**
	 * Starts as an empty string rather than null, so getEmail returns "" until a value is set.
	 */
	private String email = "";
	private boolean isVerified;
	private String identityNo;
	private String phoneNumber;
	private Date apiOtpExpiredDate;
	private String otpCode;
	/**
	 * Defaults to 0 until set; the portlet sends it to the page as fstExpTimeout, and the OTP
	 * commands return it as expTimeout.
	 */
	private int expiredTimeoutOtp = 0;
	private boolean emailSubmitted;
	private boolean otpVerified;
	/**
	 * Read together with isVerified: only an unverified customer guest who is not an Administrator
	 * gets the popup or a 200 check status.
	 */
	private boolean isCustomerGuest;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public String getIdentityNo() {
		return identityNo;
	}

	public void setIdentityNo(String identityNo) {
		this.identityNo = identityNo;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}


	public Date getApiOtpExpiredDate() {
		return apiOtpExpiredDate;
	}

	public void setApiOtpExpiredDate(Date apiOtpExpiredDate) {
		this.apiOtpExpiredDate = apiOtpExpiredDate;
	}

	public String getOtpCode() {
		return otpCode;
	}

	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}

	public int getExpiredTimeoutOtp() {
		return expiredTimeoutOtp;
	}

	public void setExpiredTimeoutOtp(int expiredTimeoutOtp) {
		this.expiredTimeoutOtp = expiredTimeoutOtp;
	}

	public boolean isEmailSubmitted() {
		return emailSubmitted;
	}

	public void setEmailSubmitted(boolean emailSubmitted) {
		this.emailSubmitted = emailSubmitted;
	}

	public boolean isOtpVerified() {
		return otpVerified;
	}

	public void setOtpVerified(boolean otpVerified) {
		this.otpVerified = otpVerified;
	}

	public boolean isCustomerGuest() {
		return isCustomerGuest;
	}

	public void setCustomerGuest(boolean isCustomerGuest) {
		this.isCustomerGuest = isCustomerGuest;
	}

	/**
	 * The resource commands log the session attribute by string concatenation, which calls this
	 * method. A null OTP prints as null, and any set code prints as four asterisks whatever its
	 * length.
	 */
	@Override
	public String toString() {
		// the OTP code itself is masked so it never ends up in logs
		return "VerificationDto [loginId=" + loginId + ", email=" + email + ", isVerified=" + isVerified
				+ ", identityNo=" + identityNo + ", phoneNumber=" + phoneNumber + ", apiOtpExpiredDate="
				+ apiOtpExpiredDate + ", otpCode=" + (otpCode != null ? "****" : null) + ", expiredTimeoutOtp=" + expiredTimeoutOtp
				+ ", emailSubmitted=" + emailSubmitted + ", otpVerified=" + otpVerified + ", isCustomerGuest="
				+ isCustomerGuest + "]";
	}

}
