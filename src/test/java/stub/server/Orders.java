package stub.server;

/**
 * Test side of the stand-in backend: what no request can do. It lives among the tests so that
 * nothing a run of the app reaches can mark an order paid.
 */
public final class Orders {
	private Orders() {
	}

	/** Marks a renewal paid, as the payment provider's notice would, and extends its device by the renewal period. */
	public static boolean markRenewalPaid(BackendServer server, String orderId) {
		Api api = server.api;
		synchronized (api) {
			Api.Order o = api.orders.get(orderId);
			if (o == null || !o.kind.equals("renewal") || o.paidAt != null) {
				return false;
			}
			Api.Device d = api.devices.get(o.deviceId);
			long days = api.ref.section("renewal").optLong("days", 365);
			long base = d == null ? Api.nowSec() : Math.max(Api.nowSec(), d.expiration);
			o.paidAt = Api.nowSec();
			o.expirationAfter = base + days * 86400L;
			if (d != null) {
				d.expiration = o.expirationAfter;
			}
			return true;
		}
	}

	/** Sets the price of the renewals ordered from now on. */
	public static void setRenewalPrice(BackendServer server, String price) throws Exception {
		synchronized (server.api) {
			server.api.ref.section("renewal").put("price", price);
		}
	}
}
