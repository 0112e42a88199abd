package com.talvira.vehiclepurifier.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A province of the region list (address/region) with its cities and their districts. A
 * city's or district's zipcode is its region id, which the app sends as "area".
 */
public class ProvinceModel {
	private String name;
	private List<CityModel> cityList = new ArrayList<CityModel>();

	public ProvinceModel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<CityModel> getCityList() {
		return cityList;
	}

	public static class CityModel {
		private String name;
		private String zipcode;
		private List<DistrictModel> districtList = new ArrayList<DistrictModel>();

		public CityModel(String name, String zipcode) {
			this.name = name;
			this.zipcode = zipcode;
		}

		public String getName() {
			return name;
		}

		public String getZipcode() {
			return zipcode;
		}

		public List<DistrictModel> getDistrictList() {
			return districtList;
		}
	}

	public static class DistrictModel {
		private String name;
		private String zipcode;

		public DistrictModel(String name, String zipcode) {
			this.name = name;
			this.zipcode = zipcode;
		}

		public String getName() {
			return name;
		}

		public String getZipcode() {
			return zipcode;
		}
	}
}
