package svc.amfs.parameter.maintenance.service;

import stubdata.DataFile;

import svc.amfs.parameter.maintenance.model.ParameterMaintenanceGroup;

/**
 * Stand-in for the maker's svc.amfs.parameter.maintenance module: groups come from the rows of
 * parameters.csv (groupId,groupCode,paramCode,paramValue).
 */
public class ParameterMaintenanceGroupLocalServiceUtil {

	public static ParameterMaintenanceGroup findByCode(String code) {
		for (String[] row : DataFile.rows("parameters.csv")) {
			if (row[1].equals(code)) {
				return new ParameterMaintenanceGroup(Long.parseLong(row[0]));
			}
		}
		throw new IllegalArgumentException("No parameter maintenance group " + code);
	}

}
