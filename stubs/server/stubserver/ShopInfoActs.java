// Stands in for the food portal's API acts for the shop page, details, reviews and pictures.
package stubserver;

class ShopInfoActs {
	static void register(StubServer s) throws Exception {
	}
}
