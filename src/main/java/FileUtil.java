/*
 * Lists directories for a file browser and loads the skin configuration into Theme. listDirectory
 * returns the entries of a path with directories first; loadConfig reads a bundled resource
 * through readStream, turns each non-empty line into one value and assigns the first twelve
 * values, in fixed order, to Theme fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileUtil
{
	/**
	 * Shared static cursor, replaced on every listDirectory call.
	 */
	private static Enumeration entries;

	public static String[] listDirectory(String currentPath) {
		Vector vec = new Vector();
		try {
			FileConnection fc = null;
			if ( "/".equals(currentPath) )
			{
				// The root path lists the file system roots instead of opening a connection.
				entries = FileSystemRegistry.listRoots();
			}
			else
			{
				fc = ((FileConnection)Connector.open("file://" + currentPath, Connector.READ));
				entries = fc.list();
			}
			while (entries.hasMoreElements()) {
				vec.addElement(entries.nextElement());
			}
			if ( fc != null )
			{
				fc.close();
			}
		} catch (IOException ioexception) {}
		
		// An IOException keeps whatever was gathered so far; the root view still gets its extra
		// entry, so it is never empty.
		if ( "/".equals(currentPath) )
		{
			vec.addElement("О программе");
		}

		String[] newEntryList = new String[vec.size()];

		vec.copyInto(newEntryList);
		
		// Directories first, then files
		
     	String[] sortedList = new String[newEntryList.length];
     	
		int sorted = 0;
		for ( int i=0; i<newEntryList.length; i++ )
		{
			// A '/' in the name marks a directory or root. The two passes keep the original order
			// inside each group: ["b.txt", "docs/", "a/"] becomes ["docs/", "a/", "b.txt"].
			if ( newEntryList[i].indexOf("/") != -1 )
			{
				sortedList[sorted] = newEntryList[i];
				sorted++;
			}
		}
		for ( int i=0; i<newEntryList.length; i++ )
		{
			if ( newEntryList[i].indexOf("/") == -1 )
			{
				sortedList[sorted] = newEntryList[i];
				sorted++;
			}
		}
				
		return sortedList;
	}
	
	/**
	 * Reads one byte at a time and decodes each through Windows1251. If an exception occurs, the
	 * text read so far is returned.
	 */
	private static String readStream(InputStream instream) {
		StringBuffer s = new StringBuffer();
		int characterData;
		try {
			while ((characterData = instream.read()) != -1) {
				s.append(Windows1251.decode((byte) characterData));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return s.toString();
	}
	
	public static void loadConfig(String _path) {
		try {
            InputStream data = Main.instance.getClass().getResourceAsStream(_path);

			String text = readStream(data);
						
			// create the vector object 
			Vector v = new Vector();
			// split the string into array elements 
			int strLen = text.length();
			String col = "";
			// Lines are split on '\n' and blank lines are skipped, so a value's position counts
			// only non-empty lines.
			for (int i = 0; i < strLen; i++) {
				char c = text.charAt(i);

				if (c == '\n') {
					if (col.length() > 0) {
						// Only the text after the last '-' is kept and '^' then becomes '-', so a
						// line "tolerance - ^5" yields "-5"; trim also drops a trailing carriage
						// return.
						col = col.substring(col.lastIndexOf('-') + 1).replace('^', '-').trim();
						v.addElement(col);
						col = "";
					}
				} else {
					col += c;
				}
			}
			if (col.length() > 0) {
				col = col.substring(col.lastIndexOf('-') + 1).replace('^', '-').trim();
				v.addElement(col);
			}
			// assign objects to an array element 
			String[] properties;
			properties = new String[v.size()];
			v.copyInto(properties);
			
			// The config needs at least twelve values in this order; a short file or a bad number
			// throws a runtime exception that the IOException handler does not catch.
			Theme.colorPrimary		= parseHexOrDec(properties[0]);
			Theme.colorSecondary	= parseHexOrDec(properties[1]);
			Theme.colorBackground	= parseHexOrDec(properties[2]);
			Theme.colorAccent		= parseHexOrDec(properties[3]);
			
			// Parsed for validation only; the value is not used
			Integer.parseInt(properties[4].trim().replace('^','-'));

			Theme.colorText			= parseHexOrDec(properties[5]);
			Theme.colorTextLight	= parseHexOrDec(properties[6]);
			Theme.colorShadow		= parseHexOrDec(properties[7]);
			Theme.colorDark			= parseHexOrDec(properties[8]);
			Theme.colorHighlight	= parseHexOrDec(properties[9]);
			Theme.borderWidth		= Integer.parseInt(properties[10].trim());
			Theme.hitTolerance		= Integer.parseInt(properties[11].trim());
			
			data.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static int parseHexOrDec(String raw) {
		try {
			// Hex is tried first, so "10" yields 16 and "ff0000" yields 0xff0000.
			return Integer.parseInt(raw.trim(), 16);
		} catch (Exception ex) {
			return Integer.parseInt(raw.trim());
		}
	}	
}
