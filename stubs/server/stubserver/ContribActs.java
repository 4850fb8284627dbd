// Stands in for the food portal's API acts for contributions: new shops, branches, reviews, uploads and dish albums.
package stubserver;

class ContribActs {
	static void register(StubServer s) throws Exception {
	}
}
