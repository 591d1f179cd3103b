package svc.amfs.parameter.maintenance.model;

/**
 * Stand-in for the maker's svc.amfs.parameter.maintenance module: one row of parameters.csv.
 */
public class ParameterMaintenance implements ParameterMaintenanceModel {

	private final String[] row;

	public ParameterMaintenance(String[] row) {
		this.row = row;
	}

	@Override
	public String getParamValue() {
		return row[3];
	}

}
