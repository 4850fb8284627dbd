// Stands in for the food portal's API acts for dishes: lists, nearby, search, recommendations and the dish page.
package stubserver;

class DishActs {
	static void register(StubServer s) throws Exception {
	}
}
