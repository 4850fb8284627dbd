// Stands in for the food portal's API acts for shop lists, nearby and search.
package stubserver;

class ShopActs {
	static void register(StubServer s) throws Exception {
	}
}
