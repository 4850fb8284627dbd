// Stands in for the food portal's API acts for coupons: lists, nearby, search and sending to a phone.
package stubserver;

class CouponActs {
	static void register(StubServer s) throws Exception {
	}
}
