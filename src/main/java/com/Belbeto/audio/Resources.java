package com.Belbeto.audio;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Part 2's texts: the lines of /strings.txt, indexed by text id, and the id lists of its menus and
 * dialogs. A dialog's last two ids are its soft key labels.
 */
public final class Resources {
	static String[] strings;

	static final int[] mainMenuItems = { 0, 1, 2, 3, 4, 5, 6 };
	static final int[] levelMenuItems = { 65, 33, 34, 42 };
	static final int[] versusMenuItems = { 33, 35, 44 };

	static final int[] exitDialog = { 10, 11, 12, 57, 58 };
	static final int[] restartDialog = { 13, 57, 58 };
	static final int[] leaveDialog = { 10, 14, 15, 57, 58 };
	static final int[] quitDialog = { 10, 14, 16, 17, 57, 58 };
	static final int[] surrenderDialog = { 10, 11, 18, 57, 58 };
	static final int[] endMatchDialog = { 10, 11, 19, 57, 58 };
	static final int[] endTurnDialog = { 10, 14, 20, 57, 58 };

	/**
	 * First and last id of the sound prompt.
	 */
	static final int[] introLines = { 21, 28 };

	/**
	 * Lines of the Ticker's popups 0 and 1.
	 */
	static final int[] wrongNumberLines = { 29, 30 };
	static final int[] noMoreLines = { 31, 32, 30 };

	/**
	 * Kind 0 reads the resource as UTF-8 text and gives its lines.
	 */
	static final String[] load(String path, int kind) {
		Vector lines = new Vector();
		try {
			InputStream in = Resources.class.getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
