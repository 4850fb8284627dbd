// Stands in for the food portal's API acts for member lists and messages: favourites, shops, reviews, pictures, friends and private messages.
package stubserver;

class MemberListActs {
	static void register(StubServer s) throws Exception {
	}
}
