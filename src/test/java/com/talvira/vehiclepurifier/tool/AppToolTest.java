/*
 * Checks that ParserCityJson turns the region JSON into province models and that initdata fills
 * AppTool's static tables: provinces, cities by province, districts by city, and ids keyed by city
 * plus district. A body that fails to parse throws JSONException and leaves the tables as they
 * were.
 */
package com.talvira.vehiclepurifier.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvira.vehiclepurifier.entity.ProvinceModel;

import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The region list behind the area pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppToolTest {

	@Test
	public void regionsParseIncludingACityWithoutDistricts() throws JSONException {
		List<ProvinceModel> list = AppTool.ParserCityJson("{\"code\":200,\"data\":[{\"id\":440000,"
				+ "\"name\":\"广东省\",\"city\":[{\"id\":440300,\"name\":\"深圳市\",\"district\":"
				+ "[{\"id\":440305,\"name\":\"南山区\"}]},{\"id\":441900,\"name\":\"东莞市\","
				+ "\"district\":[]}]}]}");
		AppTool.initdata(list);
		assertArrayEquals(new String[] { "广东省" }, AppTool.mProvinceDatas);
		assertArrayEquals(new String[] { "深圳市", "东莞市" }, AppTool.mCitisDatasMap.get("广东省"));
		// A city with an empty district array gets a zero-length array, not a missing entry.
		assertEquals(0, AppTool.mDistrictDatasMap.get("东莞市").length);
		// The id is stored as a string under the city and district names joined.
		assertEquals("440305", AppTool.mZipcodeDatasMap.get("深圳市南山区"));
	}

	@Test
	public void aBodyThatDoesNotParseIsRefusedAndKeepsTheTables() throws JSONException {
		// A body with no code and no ids still parses.
		AppTool.initdata(AppTool.ParserCityJson("{\"data\":[{\"name\":\"北京市\",\"city\":[]}]}"));
		// An HTML body, a code 400 reply and a bare array must each throw JSONException.
		for (String body : new String[] { "<html>", "{\"code\":400,\"msg\":\"x\"}", "[]" }) {
			try {
				AppTool.ParserCityJson(body);
				fail(body);
			} catch (JSONException expected) {
			}
		}
		// initdata with null must leave the earlier tables in place.
		AppTool.initdata(null);
		assertArrayEquals(new String[] { "北京市" }, AppTool.mProvinceDatas);
	}
}
