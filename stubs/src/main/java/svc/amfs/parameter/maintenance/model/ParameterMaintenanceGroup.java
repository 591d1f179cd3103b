package svc.amfs.parameter.maintenance.model;

/**
 * Stand-in for the maker's svc.amfs.parameter.maintenance module: a group of parameters.
 */
public class ParameterMaintenanceGroup {

	private final long parameterMaintenanceGroupId;

	public ParameterMaintenanceGroup(long parameterMaintenanceGroupId) {
		this.parameterMaintenanceGroupId = parameterMaintenanceGroupId;
	}

	public long getParameterMaintenanceGroupId() {
		return parameterMaintenanceGroupId;
	}

}
