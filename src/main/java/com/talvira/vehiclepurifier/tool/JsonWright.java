package com.talvira.vehiclepurifier.tool;

import android.util.JsonWriter;

import com.talvira.vehiclepurifier.entity.AirData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.List;

/**
 * Writes stored readings as the JSON array uploaded to environ/batch:
 * [{"dateTime":ms,"PM25in":..,"PM25out":..,"pressure":..,"winSpeed":..},...].
 */
public class JsonWright {

	/** Returns the JSON text. out is not used: both callers pass null. */
	public static String writeJsonStream(List<AirData> list, OutputStream out) throws IOException {
		StringWriter text = new StringWriter();
		JsonWriter writer = new JsonWriter(text);
		writer.beginArray();
		for (AirData airData : list) {
			writer.beginObject();
			writer.name("dateTime").value(airData.getDateTime());
			writer.name("PM25in").value(airData.getPM25in());
			writer.name("PM25out").value(airData.getPM25out());
			writer.name("pressure").value(airData.getPressure());
			writer.name("winSpeed").value(airData.getWinSpeed());
			writer.endObject();
		}
		writer.endArray();
		writer.close();
		return text.toString();
	}
}
