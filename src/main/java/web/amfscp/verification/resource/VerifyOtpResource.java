/*
 * Checks a one-time code the user typed into six separate fields. After a security check it loads
 * the VerificationDto from the application-scoped session, joins the six parameters into one code,
 * stores it on the dto and runs VerificationUtil's OTP verification and email submission on a
 * worker thread, waiting at most one minute. It then reads login details and, for a verified dto,
 * assigns the customer role before answering with status 200 and the dashboard URL. The request
 * thread and the worker share the dto, the session and a one-count latch that must reach zero
 * before the caller goes on. Any exception becomes a status 500 reply whose code and message
 * depend on the exception type.
 */
package web.amfscp.verification.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.verification.constants.VerificationConstants;
import web.amfscp.verification.constants.VerificationPortletKeys;
import web.amfscp.verification.dto.VerificationDto;
import web.amfscp.verification.exception.VerifyApiException;
import web.amfscp.verification.exception.VerifyException;
import web.amfscp.verification.util.VerificationUtil;

/**
 * Registered as a resource command of the verification portlet under the OTP-verify command name.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=" + VerificationPortletKeys.VERIFICATION,
		"mvc.command.name=" + VerificationConstants.VERIFY_OTP_RESOURCE
	},
	service = MVCResourceCommand.class)
public class VerifyOtpResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(VerifyOtpResource.class);
	// Used with TimeUnit.MINUTES, so the worker gets one minute before the call is treated as
	// timed out.
	private static final long RESPONSE_TIMEOUT = 1; // minutes
	
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		Locale locale = themeDisplay.getLocale();
		try {
			log.info("=== VerifyOtpResource Verification Start ===");
			resourceResponse.setContentType("application/json");
			pw = resourceResponse.getWriter();
			PortalUtil.getOriginalServletRequest(PortalUtil.getHttpServletRequest(resourceRequest));
			PortalUtil.getHttpServletResponse(resourceResponse);
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);

			PortletSession psession = resourceRequest.getPortletSession();
			Object sessionVal = psession.getAttribute(
				VerificationConstants.SESSION_VERIFY
				,PortletSession.APPLICATION_SCOPE);
			log.info("sessionVal " + sessionVal);
			VerificationDto dto = null;
			if (sessionVal != null) {
				try {
					dto = (VerificationDto) sessionVal;
				} catch (Exception e) {
					
				}
			}

			// Covers both an absent attribute and one of another type; the catch block adds
			// SC_SESSION_LOST and localizes the "no-active-verification" key.
			if (dto == null) {
				throw new VerifyException(VerificationConstants.SC_SESSION_LOST, "no-active-verification");
			}

			// ParamUtil.getString yields an empty string for a missing parameter, so a missing
			// field shortens the code instead of failing; "1","2","3","4","5","6" join to
			// "123456", and without otpCode6 to "12345".
			final String otpCode1 = ParamUtil.getString(resourceRequest, "otpCode1");
			final String otpCode2 = ParamUtil.getString(resourceRequest, "otpCode2");
			final String otpCode3 = ParamUtil.getString(resourceRequest, "otpCode3");
			final String otpCode4 = ParamUtil.getString(resourceRequest, "otpCode4");
			final String otpCode5 = ParamUtil.getString(resourceRequest, "otpCode5");
			final String otpCode6 = ParamUtil.getString(resourceRequest, "otpCode6");

			final String otpCode = otpCode1.concat(otpCode2)
										   .concat(otpCode3)
										   .concat(otpCode4)
										   .concat(otpCode5)
										   .concat(otpCode6);

			dto.setOtpCode(otpCode);
			// The updated dto is written back under the same key before the worker runs, so the
			// session holds the entered code.
			psession.setAttribute(VerificationConstants.SESSION_VERIFY, dto, PortletSession.APPLICATION_SCOPE);

			// execute verifyOtp and submitEmail service in executor
			this.callVerifyOtpAndSubmitEmail(psession, dto, locale, resourceRequest);

            JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
            jsonResponse.put("status", 200);
            jsonResponse.put("url", VerificationConstants.DASHBOARD_URL);

			// Reached only when the worker call returned without throwing; isVerified is read only
			// after both the worker and this call have run.
			VerificationUtil.getDetailLogin(resourceRequest, psession, themeDisplay.getUser().getScreenName(), dto);
			
			log.info("user verified: " + dto.isVerified());
			// An unverified dto still gets status 200 and the dashboard URL, just without the role
			// assignment.
			if (dto.isVerified()) {
				VerificationUtil.assignRoleCustomer(resourceRequest);
				dto.setCustomerGuest(false);
			}
            // Written only now, so a failure above is answered by the error object alone.
            pw.println(jsonResponse.toString());
			log.info("=== VerifyOtpResource Verification End ===");
		}
		catch (Exception e) {
			log.error("Error while VerifyOtpResource Verification: " + e.getMessage(), e);
            JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
            jsonResponse.put("status", 500);

            if( e instanceof SecurityCheckException ){
                jsonResponse.put("code", VerificationConstants.SC_SESSION_LOST);
                jsonResponse.put("errorMessage", e.getMessage());
            }
            else if( e instanceof VerifyApiException ){
            	VerifyApiException apiException = (VerifyApiException) e;
            	if( apiException.getCode() > 0 ){
            		jsonResponse.put("code", apiException.getCode());
            	}
                jsonResponse.put("errorMessage", e.getMessage());
            }
            else if( e instanceof CommonException || e instanceof VerifyException) {
            	if( e instanceof VerifyException ){
            		VerifyException verifyException = (VerifyException) e;
            		if( verifyException.getCode() > 0 ){
                		jsonResponse.put("code", verifyException.getCode());
                	}
            	}
                jsonResponse.put("errorMessage", VerificationUtil.getMessage(e.getMessage(), null, locale));
            }
            else {
            	// Other exceptions expose their raw message, falling back to the localized
            	// "failed-request" key when it is null or empty.
            	final String msg = (Validator.isNotNull(e.getMessage()) ? e.getMessage() : VerificationUtil.getMessage("failed-request", null, locale));
            	jsonResponse.put("errorMessage", msg);
            }
            pw.println(jsonResponse.toString());

            // The error path returns true, while the success path falls through to return false.
            return true;
		}
		finally {
			pw.flush();
			pw.close();
		}

		return false;
	}

	// Creates a new single-thread executor for each call and blocks until the worker finishes or
	// the timeout passes. On timeout it cancels the worker with an interrupt and throws
	// VerifyApiException 503. Otherwise it rethrows the worker's recorded exception, or returns
	// when isDone was set.
	private void callVerifyOtpAndSubmitEmail(final PortletSession psession, final VerificationDto dto, final Locale locale, final PortletRequest request) throws Exception {
		final ExecutorService executor = Executors.newSingleThreadExecutor();
		final CountDownLatch latch = new CountDownLatch(1);
		final FutureTask ft = new FutureTask(psession, dto, locale, latch, request);
        boolean isTimeout = false;

        // The worker catches its own exceptions, so success or failure is read from ft rather than
        // from this future.
        final Future future = executor.submit(ft);
        try {
            future.get(RESPONSE_TIMEOUT, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            log.info("interrupt verifyOtp & userCreation service call");
            future.cancel(true);
            // Counting down here lets latch.await return at once even if the cancelled worker
            // never reaches its own countDown; a later countDown at zero has no effect.
            latch.countDown();
            isTimeout = true;
        } finally {
            // Stops the per-call thread on both the normal and the timeout path.
            executor.shutdownNow();
        }

        // On normal completion the worker counted down before future.get returned, so this wait
        // does not block.
        latch.await();
        log.info("calling verifyOtp & userCreation done");

        // isDone is checked first, so a worker that set it just after the timeout fired lets the
        // call succeed.
        if (!ft.getIsDone()) {
        	if ( isTimeout ) {
              throw new VerifyApiException(503, "failed-verify-otp");
            } else if( ft.getException() != null ) {
            	// throw exception
              throw ft.getException();
            }
        }
	}

	// This inner Runnable, not the java.util.concurrent class, carries the request data to the
	// worker, records success in isDone or failure in exception, and always releases the latch
	// when run ends.
	class FutureTask implements Runnable {

        private PortletSession psession;
        private VerificationDto dto;
        private Locale locale;
        private CountDownLatch latch;
        private Boolean isDone = false;
        private Exception exception = null;
        private PortletRequest request;

        public FutureTask(final PortletSession psession, final VerificationDto dto, final Locale locale, final CountDownLatch latch, PortletRequest request) {
            this.psession = psession;
            this.dto = dto;
            this.locale = locale;
            this.latch = latch;
            this.request = request;
        }

        public Boolean getIsDone() {
            return isDone;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public void run() {
            try {
                log.info("calling verifyOtp & submitEmail service start");
                // set service context
                ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), request);
                ServiceContextThreadLocal.pushServiceContext(serviceContext);

                // If verifyOtp throws, the email submission is skipped and isDone stays false.
                VerificationUtil.verifyOtp(request, psession, dto, locale);
                VerificationUtil.submitEmailVerification(request, psession, dto, locale);
                isDone = true;
                log.info("calling verifyOtp & submitEmail service end");
           } catch (Exception e) {
                log.error("Error while calling verifyOtp & submitEmail service: " + e.getMessage(), e);
                exception = e;
                // Re-sets the worker's interrupt flag; the caller reads the failure through
                // getException.
                Thread.currentThread().interrupt();
           }
           // Placed after the try/catch so it runs on both success and caught failure, releasing
           // the caller's latch.await.
           latch.countDown();
        }
    }
}
