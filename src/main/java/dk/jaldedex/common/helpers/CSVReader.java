package dk.jaldedex.common.helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads delimited text one record at a time. A field may be put in quote characters, and then
 * holds separators and line breaks as plain text; a doubled quote inside quotes is one quote.
 * Example with ';' and '"': <code>1;"a;b";"say ""hi"""</code> gives {"1", "a;b", "say "hi""}.
 * Lines may end with \n, \r\n or \r.
 */
public class CSVReader {
	private BufferedReader mReader;
	private char mSeparator;
	private char mQuote;

	/**
	 * @param reader    the source; it is not closed by this class
	 * @param separator the field separator, e.g. ';'
	 * @param quote     the quote character, e.g. '"'
	 * @param skipLines number of lines at the top (e.g. a header) that are skipped
	 */
	public CSVReader(Reader reader, char separator, char quote, int skipLines) throws IOException {
		mReader = new BufferedReader(reader);
		mSeparator = separator;
		mQuote = quote;
		for (int i = 0; i < skipLines; i++) {
			mReader.readLine();
		}
	}

	/**
	 * Returns the fields of the next record, or null at the end of the input. An empty line gives
	 * one empty field.
	 */
	public String[] readNext() throws IOException {
		int c = mReader.read();
		if (c == -1) return null;

		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;

		while (c != -1) {
			char ch = (char) c;
			if (inQuotes) {
				if (ch == mQuote) {
					// A doubled quote is a literal quote; a single one closes the quoted part.
					mReader.mark(1);
					if (mReader.read() == mQuote) {
						field.append(mQuote);
					} else {
						mReader.reset();
						inQuotes = false;
					}
				} else {
					field.append(ch);
				}
			} else if (ch == mQuote) {
				inQuotes = true;
			} else if (ch == mSeparator) {
				fields.add(field.toString());
				field.setLength(0);
			} else if (ch == '\n') {
				break;
			} else if (ch == '\r') {
				mReader.mark(1);
				if (mReader.read() != '\n') {
					mReader.reset();
				}
				break;
			} else {
				field.append(ch);
			}
			c = mReader.read();
		}
		fields.add(field.toString());

		return fields.toArray(new String[fields.size()]);
	}

}
