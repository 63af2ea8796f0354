// Stand-in for the point-of-sale application, not the real one: writes the release it was built as to started.txt and ends.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Manifest;

public class SmartPos {

	public static void main(String[] args) throws Exception {
		Manifest manifest = new Manifest(SmartPos.class.getResourceAsStream("/META-INF/MANIFEST.MF"));
		Files.writeString(Path.of("started.txt"), "release " + manifest.getMainAttributes().getValue("Implementation-Version") + " started\n");
	}

}
