package portal.host;

import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortalContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletConfig;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletSession;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.Manifest;

import javax.portlet.Portlet;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.ResourceServingPortlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Liferay Portal, the host of this portlet module. It loads the bundle, creates each
 * component that the bundle's OSGI-INF descriptors name and registers it with its properties,
 * inits the portlet, and passes it render and resource requests for one signed-in user, whose
 * portlet and HTTP sessions last until another user is set. Run from a terminal, it reads one
 * request a line from standard input (see main).
 */
public class PortalHost {

	private final URLClassLoader bundleLoader;
	private final MockPortletContext portletContext;
	private final MockPortalContext portalContext = new MockPortalContext();
	private Portlet portlet;
	private Config config;
	private long userId = 30000;
	private String screenName;
	private boolean signedIn;
	private String currentUrl = "/group/customer/home";
	private MockPortletSession portletSession;
	private MockHttpSession httpSession;

	public PortalHost(String bundle) throws Exception {
		Kernel.boot();
		URI location = new File(bundle).toURI();
		bundleLoader = new URLClassLoader(new URL[] { location.toURL() },
				PortalHost.class.getClassLoader());
		portletContext = new MockPortletContext() {

			// The portal answers a resource id that is no path with no dispatcher.
			@Override
			public PortletRequestDispatcher getRequestDispatcher(String path) {
				return path.startsWith("/") ? super.getRequestDispatcher(path) : null;
			}

		};
		// MVCPortlet finds the views it may include through the bundle in the portlet context.
		portletContext.setAttribute("osgi-bundlecontext", new BundleEntries(
				SystemBundleUtil.getBundleContext().installBundle("reference:" + location)));
		Manifest manifest;
		try (InputStream in = bundleLoader.findResource("META-INF/MANIFEST.MF").openStream()) {
			manifest = new Manifest(in);
		}
		for (String descriptor : manifest.getMainAttributes().getValue("Service-Component").split(",")) {
			deploy(bundleLoader.findResource(descriptor.trim()));
		}
		user("1000123", "Customer Guest");
	}

	private void deploy(URL descriptor) throws Exception {
		Element component;
		try (InputStream in = descriptor.openStream()) {
			component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		Hashtable<String, Object> properties = new Hashtable<>();
		NodeList nodes = component.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element property = (Element) nodes.item(i);
			// Every value stays a String or String array; the descriptor's type attribute is not
			// read, so Integer or Boolean properties reach the registry as strings, unlike
			// Declarative Services.
			String[] values = property.hasAttribute("value") ? new String[] { property.getAttribute("value") }
					: property.getTextContent().trim().split("\\s*\n\\s*");
			properties.put(property.getAttribute("name"), values.length == 1 ? values[0] : values);
		}
		List<String> services = new ArrayList<>();
		nodes = component.getElementsByTagName("provide");
		for (int i = 0; i < nodes.getLength(); i++) {
			services.add(((Element) nodes.item(i)).getAttribute("interface"));
		}
		String className = ((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class");
		// Only the no-argument constructor runs: unlike Declarative Services, no references are
		// bound and no activate method is called before the component is registered.
		Object instance = bundleLoader.loadClass(className).getDeclaredConstructor().newInstance();
		if (instance instanceof Portlet) {
			portlet = (Portlet) instance;
			config = new Config(properties);
			run(() -> portlet.init(config));
		}
		SystemBundleUtil.getBundleContext().registerService(services.toArray(new String[0]), instance, properties);
	}

	/**
	 * Signs in a new user with these roles and new sessions.
	 */
	public void user(String screenName, String... roles) {
		this.screenName = screenName;
		userId++;
		for (String role : roles) {
			Long roleId = Kernel.ROLES.get(role);
			if (roleId == null) {
				throw new IllegalArgumentException("No role " + role + "; roles are " + Kernel.ROLES.keySet());
			}
			Kernel.memberships(userId).add(roleId);
		}
		signedIn = true;
		portletSession = new MockPortletSession(portletContext);
		httpSession = new MockHttpSession();
	}

	public void signOut() {
		signedIn = false;
		portletSession = new MockPortletSession(portletContext);
		httpSession = new MockHttpSession();
	}

	public void page(String url) {
		currentUrl = url;
	}

	public void firstLogin() {
		httpSession.setAttribute("isFirstLoginEmma", Boolean.TRUE);
	}

	public List<String> roles() {
		List<String> roles = new ArrayList<>();
		Kernel.ROLES.forEach((name, roleId) -> {
			if (signedIn && Kernel.memberships(userId).contains(roleId)) {
				roles.add(name);
			}
		});
		return roles;
	}

	/**
	 * Renders the portlet: the included view under "view", then each request attribute that the
	 * render set.
	 */
	public Map<String, Object> render() throws Exception {
		MockRenderRequest request = prepare(new MockRenderRequest(portalContext, portletContext));
		Set<String> before = new HashSet<>(Collections.list(request.getAttributeNames()));
		MockRenderResponse response = new MockRenderResponse(portalContext, request);
		run(() -> portlet.render(request, response));
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("view", response.getIncludedUrl());
		for (String name : Collections.list(request.getAttributeNames())) {
			if (!before.contains(name)) {
				result.put(name, request.getAttribute(name));
			}
		}
		return result;
	}

	/**
	 * Serves a resource request with this resource id and parameters; answers what was written.
	 */
	public String resource(String resourceId, Map<String, String> parameters) throws Exception {
		MockResourceRequest request = prepare(new MockResourceRequest(portalContext, portletContext));
		request.setResourceID(resourceId);
		parameters.forEach(request::setParameter);
		MockResourceResponse response = new MockResourceResponse();
		run(() -> ((ResourceServingPortlet) portlet).serveResource(request, response));
		return response.getContentAsString().trim();
	}

	private <T extends MockPortletRequest> T prepare(T request) throws Exception {
		long id = signedIn ? userId : 0;
		String name = signedIn ? screenName : "guest";
		long companyId = Kernel.COMPANY_ID;
		User user = Kernel.proxy(User.class, Map.of("getUserId", args -> id, "getScreenName", args -> name,
				"getGroupId", args -> id + 1, "getCompanyId", args -> companyId, "getLocale", args -> Locale.US,
				"isGuestUser", args -> !signedIn));
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(Kernel.proxy(Company.class, Map.of("getCompanyId", args -> companyId)));
		themeDisplay.setUser(user);
		themeDisplay.setSignedIn(signedIn);
		// Locale and language are fixed to US English for every user.
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setLanguageId("en_US");
		themeDisplay.setPathFriendlyURLPrivateGroup("/group");
		themeDisplay.setSiteGroupId(Kernel.SITE_GROUP_ID);
		themeDisplay.setURLCurrent(currentUrl);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);
		request.setAttribute(JavaConstants.JAVAX_PORTLET_CONFIG, config);
		request.setSession(portletSession);
		roles().forEach(request::addUserRole);
		MockHttpServletRequest httpServletRequest = new MockHttpServletRequest();
		httpServletRequest.setSession(httpSession);
		Kernel.httpServletRequest = httpServletRequest;
		Kernel.httpServletResponse = new MockHttpServletResponse();
		return request;
	}

	private void run(Call call) throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(bundleLoader);
		try {
			call.run();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	public static class BundleEntries {

		private final Bundle bundle;

		BundleEntries(Bundle bundle) {
			this.bundle = bundle;
		}

		public BundleEntries getBundle() {
			return this;
		}

		public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) {
			return bundle.findEntries(path, filePattern, recurse);
		}

	}

	private interface Call {
		void run() throws Exception;
	}

	private class Config extends MockPortletConfig implements LiferayPortletConfig {

		private final String resourceBundle;

		Config(Map<String, Object> properties) {
			super(portletContext, (String) properties.get("javax.portlet.name"));
			resourceBundle = (String) properties.get("javax.portlet.resource-bundle");
			properties.forEach((key, value) -> {
				if (key.startsWith("javax.portlet.init-param.")) {
					addInitParameter(key.substring("javax.portlet.init-param.".length()), (String) value);
				}
			});
		}

		@Override
		public ResourceBundle getResourceBundle(Locale locale) {
			return ResourceBundle.getBundle(resourceBundle, locale, bundleLoader);
		}

		@Override
		public com.liferay.portal.kernel.model.Portlet getPortlet() {
			// Gives null, unlike Liferay, where getPortlet returns the portlet's model.
			return null;
		}

		@Override
		public String getPortletId() {
			return getPortletName();
		}

		@Override
		public boolean isCopyRequestParameters() {
			// Always false here, whatever the portlet's configuration says.
			return false;
		}

		@Override
		public boolean isWARFile() {
			return true;
		}

	}

	/**
	 * Starts the host on the bundle given as the first argument and reads requests, one a line:
	 * "render"; "RESOURCE_ID name=value ..."; "user SCREEN_NAME ROLE[,ROLE...]"; "page URL";
	 * "firstlogin" (sets isFirstLoginEmma in the HTTP session); "signout"; "quit".
	 */
	public static void main(String[] args) throws Exception {
		PortalHost host = new PortalHost(args[0]);
		System.out.println("Signed in as " + host.screenName + " with roles " + host.roles() + " on "
				+ host.currentUrl + "; type render, a resource id with name=value pairs, user, page, firstlogin, signout or quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			String[] words = line.trim().split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			List<String> roles = host.roles();
			try {
				switch (words[0]) {
				case "":
					break;
				case "render":
					host.render().forEach((name, value) -> System.out.println(name + " = " + value));
					break;
				case "user":
					String[] user = rest.split("\\s+", 2);
					host.user(user[0], user.length > 1 ? user[1].split("\\s*,\\s*") : new String[0]);
					break;
				case "page":
					host.page(rest);
					break;
				case "firstlogin":
					host.firstLogin();
					break;
				case "signout":
					host.signOut();
					break;
				default:
					Map<String, String> parameters = new LinkedHashMap<>();
					for (String pair : rest.split("\\s+")) {
						if (pair.contains("=")) {
							parameters.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
						}
					}
					System.out.println(host.resource(words[0], parameters));
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
			if (!roles.equals(host.roles())) {
				System.out.println("roles: " + host.roles());
			}
		}
		System.exit(0);
	}

}
