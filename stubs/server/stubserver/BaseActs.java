// Stands in for the food portal's app-update answer (act=version) and the APK it offers.
package stubserver;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

class BaseActs {
	static final String APK = "uploads/apk/belvitec.apk";

	static void register(final StubServer s) throws Exception {
		File apk = s.file(APK);
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "placeholder update package".getBytes());

		// version: the row of server_version, plus the size of the file its url names
		s.act("version", q -> {
			JSONObject o = s.row("select package, vercode as \"verCode\", vername as \"verName\", appname, url from server_version");
			String url = o.getString("url");
			File f = s.file(url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1));
			return o.put("filesize", f.length()).toString();
		});
	}
}
