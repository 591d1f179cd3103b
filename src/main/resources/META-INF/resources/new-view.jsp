<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %>
<%@ taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %>

<portlet:defineObjects />

<portlet:resourceURL id="checkVerifyResource" var="checkVerifyURL" />
<portlet:resourceURL id="generateOtp" var="generateOtpURL" />
<portlet:resourceURL id="resendOtp" var="resendOtpURL" />
<portlet:resourceURL id="verifyOtp" var="verifyOtpURL" />
<portlet:resourceURL id="resetResource" var="resetURL" />

<c:if test="${flagSuccess}">
	<p class="verification-success"><liferay-ui:message key="email-verified" /></p>
</c:if>

<c:if test="${flagPopup}">
	<div class="verification-popup hide" id="<portlet:namespace />popup">
		<div class="verification-dialog">
			<h3><liferay-ui:message key="verify-your-email" /></h3>
			<c:if test="${isFirstLogin}">
				<p><liferay-ui:message key="first-login-note" /></p>
			</c:if>
			<c:if test="${not empty list}">
				<p><liferay-ui:message key="your-policies" />: <c:forEach items="${list}" var="policy">${policy.policyNumber} </c:forEach></p>
			</c:if>

			<form id="<portlet:namespace />emailForm">
				<p><liferay-ui:message key="verify-your-email-note" /></p>
				<label><liferay-ui:message key="email" />
					<input name="<portlet:namespace />email" required type="email" value="${dto.email}" />
				</label>
				<button type="submit"><liferay-ui:message key="send-otp" /></button>
			</form>

			<form class="hide" id="<portlet:namespace />otpForm">
				<p id="<portlet:namespace />notes"></p>
				<p><liferay-ui:message key="enter-otp" /></p>
				<div class="otp-fields">
					<c:forEach begin="1" end="6" var="i">
						<input inputmode="numeric" maxlength="1" name="<portlet:namespace />otpCode${i}" pattern="[0-9]" required />
					</c:forEach>
				</div>
				<p><liferay-ui:message key="otp-expires-in" /> <span id="<portlet:namespace />countdown"></span></p>
				<button type="submit"><liferay-ui:message key="verify" /></button>
				<a href="javascript:void(0);" id="<portlet:namespace />resend"><liferay-ui:message key="resend-otp" /></a>
				<a href="javascript:void(0);" id="<portlet:namespace />change"><liferay-ui:message key="change-email" /></a>
			</form>

			<p class="verification-error" id="<portlet:namespace />error"></p>
			<a href="${baseUrl}"><liferay-ui:message key="open-verification-page" /></a>
		</div>
	</div>

	<script>
		(function() {
			var ns = '<portlet:namespace />';
			var timer;

			function el(id) {
				return document.getElementById(ns + id);
			}

			function countdown(minutes) {
				var left = minutes * 60;

				clearInterval(timer);
				timer = setInterval(function() {
					el('countdown').textContent = Math.floor(left / 60) + ':' + ('0' + left % 60).slice(-2);

					if (left-- <= 0) {
						clearInterval(timer);
					}
				}, 1000);
			}

			function send(url, form, done) {
				var body = new URLSearchParams(form ? new FormData(form) : undefined);

				body.append('p_auth', '${authToken}');
				el('error').textContent = '';
				fetch(url, {body: body, credentials: 'include', method: 'POST'}).then(function(response) {
					return response.json();
				}).then(function(answer) {
					if (answer.status === 200) {
						done(answer);
					}
					else {
						el('error').textContent = answer.errorMessage || '';
					}
				});
			}

			function step(otp) {
				el('emailForm').classList.toggle('hide', otp);
				el('otpForm').classList.toggle('hide', !otp);
			}

			el('emailForm').addEventListener('submit', function(event) {
				event.preventDefault();
				send('${generateOtpURL}', el('emailForm'), function(answer) {
					el('notes').textContent = answer.notesOtp;
					step(true);
					countdown(answer.expTimeout);
				});
			});

			el('otpForm').addEventListener('submit', function(event) {
				event.preventDefault();
				send('${verifyOtpURL}', el('otpForm'), function(answer) {
					window.location.href = answer.url;
				});
			});

			el('resend').addEventListener('click', function() {
				send('${resendOtpURL}', null, function(answer) {
					countdown(answer.expTimeout);
				});
			});

			el('change').addEventListener('click', function() {
				send('${resetURL}', null, function() {
					clearInterval(timer);
					step(false);
				});
			});

			send('${checkVerifyURL}', null, function() {
				el('popup').classList.remove('hide');

				if (${fstExpTimeout} > 0) {
					step(true);
					countdown(${fstExpTimeout});
				}
			});
		})();
	</script>
</c:if>
