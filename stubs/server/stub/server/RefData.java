/*
 * Part of the stand-in for the app's backend (not the real backend).
 * RefData holds the read-only reference data the stand-in hands out: regions, car brands and
 * models, filter products, weather, the weather area list, shop links, app version, renewal
 * terms and the firmware. It reads it all from one plain JSON file (backend-data.json) and
 * builds the firmware's Intel HEX text from the size that file gives.
 */
package stub.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RefData {

    /** One region (province, city or district) with the names above it. */
    static final class Region {
        final int id;
        final String name;
        final Region parent;

        Region(int id, String name, Region parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }

        /** "City-District" for a district, "Province-City" for a city, the name for a province. */
        String display() {
            return parent == null ? name : parent.name + "-" + name;
        }
    }

    /** A car brand (parent 0) or model (parent = its brand's id). */
    static final class Car {
        final int id;
        final int parentId;
        final String name;

        Car(int id, int parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }
    }

    final JSONObject root;
    final JSONArray regionTree;
    final Map<Integer, Region> regions = new HashMap<>();
    final Map<Integer, Car> cars = new HashMap<>();
    final byte[] firmwareHex;

    RefData(Path file) {
        try {
            root = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            regionTree = root.getJSONArray("regions");
            for (int i = 0; i < regionTree.length(); i++) {
                JSONObject p = regionTree.getJSONObject(i);
                Region province = add(p, null);
                JSONArray cities = p.getJSONArray("city");
                for (int j = 0; j < cities.length(); j++) {
                    JSONObject c = cities.getJSONObject(j);
                    Region city = add(c, province);
                    JSONArray districts = c.getJSONArray("district");
                    for (int k = 0; k < districts.length(); k++) {
                        add(districts.getJSONObject(k), city);
                    }
                }
            }
            JSONArray brands = root.getJSONArray("car_brands");
            for (int i = 0; i < brands.length(); i++) {
                JSONObject b = brands.getJSONObject(i);
                int brandId = b.getInt("cat_id");
                cars.put(brandId, new Car(brandId, 0, b.getString("cat_name")));
                JSONArray models = b.getJSONArray("models");
                for (int j = 0; j < models.length(); j++) {
                    JSONObject m = models.getJSONObject(j);
                    cars.put(m.getInt("cat_id"), new Car(m.getInt("cat_id"), brandId, m.getString("cat_name")));
                }
            }
            int size = root.getJSONObject("firmware").getInt("size");
            if (size <= 0 || size % 20 == 0) {
                throw new IllegalStateException("firmware.size must be positive and not a multiple of 20: " + size);
            }
            firmwareHex = intelHex(size);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read the stand-in's data file " + file.toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad data file " + file.toAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private Region add(JSONObject o, Region parent) throws JSONException {
        Region r = new Region(o.getInt("id"), o.getString("name"), parent);
        regions.put(r.id, r);
        return r;
    }

    JSONObject section(String name) {
        return root.optJSONObject(name);
    }

    /** The car name for an id, or null (JSON null) when the id is 0 or unknown. */
    Object carName(int id) {
        Car c = cars.get(id);
        return c == null ? JSONObject.NULL : c.name;
    }

    /** The filter product for a model: an exact model match, else the brand's, else the default. */
    JSONObject filterProduct(int brandId, int catId) {
        JSONArray list = root.optJSONArray("filter_products");
        JSONObject brandWide = null;
        JSONObject fallback = null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            int b = p.optInt("brand_id");
            int c = p.optInt("cat_id");
            if (c != 0 && c == catId) {
                return p;
            }
            if (c == 0 && b != 0 && b == brandId) {
                brandWide = p;
            }
            if (c == 0 && b == 0) {
                fallback = p;
            }
        }
        return brandWide != null ? brandWide : fallback;
    }

    /** Weather of a city; the name may come with or without the trailing "市". */
    JSONObject weather(String city) {
        JSONObject all = root.optJSONObject("weather");
        if (all == null || city == null) {
            return null;
        }
        String key = city.trim();
        if (key.endsWith("市")) {
            key = key.substring(0, key.length() - 1);
        }
        JSONObject w = all.optJSONObject(key);
        return w != null ? w : all.optJSONObject(key + "市");
    }

    /**
     * The firmware image as Intel HEX text: data records of 16 bytes from address 0, an extended
     * linear address record at each 64 KiB boundary, and the end-of-file record.
     */
    private static byte[] intelHex(int size) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < size; off += 16) {
            if (off % 0x10000 == 0 && off > 0) {
                record(sb, 0, 0x04, new byte[] {(byte) (off >>> 24), (byte) (off >>> 16)});
            }
            byte[] data = new byte[Math.min(16, size - off)];
            for (int i = 0; i < data.length; i++) {
                int n = off + i;
                data[i] = (byte) (n * 31 + (n >>> 8) + 7);
            }
            record(sb, off & 0xFFFF, 0x00, data);
        }
        record(sb, 0, 0x01, new byte[0]);
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void record(StringBuilder sb, int address, int type, byte[] data) {
        int sum = data.length + (address >>> 8) + (address & 0xFF) + type;
        sb.append(':').append(String.format("%02X%04X%02X", data.length, address, type));
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        sb.append(String.format("%02X", (-sum) & 0xFF)).append("\r\n");
    }
}
