/*
 * Reads a whole file into a String, decoded by Files.readString as UTF-8.
 */
package elteto.utility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Utility {
	public static String readFile(String path) throws IOException {
		return Files.readString(Paths.get(path));
	}
}
