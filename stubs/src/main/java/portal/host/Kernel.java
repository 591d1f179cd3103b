package portal.host;

import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.module.util.SystemBundleUtil;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalService;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.JavaConstants;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Stand-in for Liferay Portal's kernel services: an Apache Felix framework serves as the OSGi
 * service registry behind SystemBundleUtil, and the kernel's static services (portal, JSON,
 * roles, users, groups, portlet apps, resource actions, indexer registry, expando) answer the
 * calls that this module's code paths make, with a default for the rest. Roles and group
 * memberships of the users are kept in memory.
 */
public class Kernel implements SystemBundleProvider {

	public static final long COMPANY_ID = 20097;
	public static final long SITE_GROUP_ID = 20121;
	public static final Map<String, Long> ROLES = new LinkedHashMap<>();

	static {
		ROLES.put("Administrator", 20101L);
		ROLES.put("Customer", 20102L);
		ROLES.put("Customer Guest", 20103L);
	}

	// userId -> ids of the user's roles and groups
	static final Map<Long, Set<Long>> memberships = new ConcurrentHashMap<>();
	static volatile HttpServletRequest httpServletRequest;
	static volatile HttpServletResponse httpServletResponse;
	private static Framework framework;
	private static boolean booted;

	@Override
	public synchronized Bundle getSystemBundle() {
		if (framework == null) {
			try {
				Map<String, String> config = new HashMap<>();
				config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
				config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
				framework = new Felix(config);
				framework.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return framework;
	}

	@Override
	public int order() {
		return 100;
	}

	public static Set<Long> memberships(long userId) {
		return memberships.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet());
	}

	static synchronized void boot() {
		if (booted) {
			return;
		}
		booted = true;
		// Props answers no key, so every PropsUtil lookup gives null, unlike Liferay, which reads
		// the portal's properties.
		PropsUtil.setProps(proxy(Props.class, Map.of()));
		// getHttpServletRequest gives the request last prepared by PortalHost whatever portlet
		// request it is given, and getOriginalServletRequest returns its argument without
		// unwrapping it, unlike Liferay.
		new PortalUtil().setPortal(proxy(Portal.class, Map.of(
				"getHttpServletRequest", args -> httpServletRequest,
				"getOriginalServletRequest", args -> args[0],
				"getHttpServletResponse", args -> httpServletResponse,
				"getLiferayPortletRequest", args -> proxy(LiferayPortletRequest.class,
						Map.of("getPortletName", none -> ((PortletConfig) ((PortletRequest) args[0]).getAttribute(
								JavaConstants.JAVAX_PORTLET_CONFIG)).getPortletName())),
				"getCompanyId", args -> COMPANY_ID)));
		// The proxy matches by name, so every createJSONObject overload returns a new empty
		// object; createJSONObject(String) ignores its JSON text here, unlike Liferay, which
		// parses it.
		new JSONFactoryUtil().setJSONFactory(proxy(JSONFactory.class, Map.of(
				"createJSONObject", args -> new JSONObjectImpl())));
		PortletLocalServiceUtil.setService(proxy(PortletLocalService.class,
				Map.of("getPortletApp", args -> proxy(PortletApp.class, Map.of("isWARFile", none -> true)))));
		// getGroup answers any id with a group whose friendly URL is /customer, where Liferay
		// throws for an id with no group.
		GroupLocalServiceUtil.setService(proxy(GroupLocalService.class, Map.of("getGroup", args -> proxy(
				Group.class, Map.of("getGroupId", none -> args[0], "getFriendlyURL", none -> "/customer")))));
		// fetchRole ignores the company id it is given and knows only the three ROLES names.
		RoleLocalServiceUtil.setService(proxy(RoleLocalService.class, Map.of("fetchRole", args -> role((String) args[1]))));
		UserLocalServiceUtil.setService(proxy(UserLocalService.class, Map.of(
				"hasRoleUser", args -> memberships((long) args[1]).contains(args[0]),
				"hasGroupUser", args -> memberships((long) args[1]).contains(args[0]),
				"addRoleUser", args -> memberships((long) args[1]).add((long) args[0]),
				"addGroupUser", args -> memberships((long) args[1]).add((long) args[0]),
				"deleteRoleUser", args -> memberships((long) args[1]).remove(args[0]))));
		new ResourceActionsUtil().setResourceActions(proxy(ResourceActions.class, Map.of()));
		BundleContext context = SystemBundleUtil.getBundleContext();
		context.registerService(IndexerRegistry.class, proxy(IndexerRegistry.class,
				Map.of("nullSafeGetIndexer", args -> proxy(Indexer.class, Map.of()))), null);
		context.registerService(ExpandoBridgeFactory.class, proxy(ExpandoBridgeFactory.class, Map.of()), null);
	}

	static Role role(String name) {
		Long roleId = ROLES.get(name);
		return roleId == null ? null : proxy(Role.class, Map.of("getRoleId", args -> roleId, "getName", args -> name));
	}

	/**
	 * An object of the interface that answers the named methods and gives a default for the rest.
	 */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			Object[] arguments = args == null ? new Object[0] : args;
			Function<Object[], Object> answer = answers.get(method.getName());
			if (answer != null) {
				return answer.apply(arguments);
			}
			switch (method.getName()) {
			case "equals":
				return self == arguments[0];
			case "hashCode":
				return System.identityHashCode(self);
			case "toString":
				return type.getSimpleName() + answers.keySet();
			}
			Class<?> result = method.getReturnType();
			if (result == boolean.class) {
				return false;
			} else if (result.isPrimitive() && result != void.class) {
				return Array.get(Array.newInstance(result, 1), 0);
			} else if (result.isArray()) {
				return Array.newInstance(result.getComponentType(), 0);
			} else if (result == List.class) {
				return new ArrayList<>();
			} else if (result == Map.class) {
				return new HashMap<>();
			} else if (result == Set.class) {
				return new HashSet<>();
			}
			return null;
		});
	}

}
