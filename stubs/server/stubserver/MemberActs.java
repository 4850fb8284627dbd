// Stands in for the food portal's API acts for member accounts: login, registration, passports, profile and password.
package stubserver;

class MemberActs {
	static void register(StubServer s) throws Exception {
	}
}
