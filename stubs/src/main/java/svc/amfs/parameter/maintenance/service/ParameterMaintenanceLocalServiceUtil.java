package svc.amfs.parameter.maintenance.service;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubdata.DataFile;

import svc.amfs.parameter.maintenance.model.ParameterMaintenance;

/**
 * Stand-in for the maker's svc.amfs.parameter.maintenance module: parameters are the rows of
 * parameters.csv (groupId,groupCode,paramCode,paramValue), read on each call.
 */
public class ParameterMaintenanceLocalServiceUtil {

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupIdAndParamCode(
			long parameterMaintenanceGroupId, String paramCode) {
		return find(row -> Long.parseLong(row[0]) == parameterMaintenanceGroupId && row[2].equals(paramCode));
	}

	public static List<ParameterMaintenance> findByParameterMaintenanceGroupCode(String groupCode) {
		return find(row -> row[1].equals(groupCode));
	}

	private static List<ParameterMaintenance> find(Predicate<String[]> filter) {
		return DataFile.rows("parameters.csv").stream().filter(filter).map(ParameterMaintenance::new)
				.collect(Collectors.toList());
	}

}
