package svc.amfs.parameter.maintenance.model;

/**
 * Stand-in for the maker's svc.amfs.parameter.maintenance module: a parameter row.
 */
public interface ParameterMaintenanceModel {

	public String getParamValue();

}
