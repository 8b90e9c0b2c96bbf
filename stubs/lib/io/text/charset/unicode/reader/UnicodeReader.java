// Stub: a small replacement for an outside library's reader, written for this project. It reads
// text in the encoding a byte-order mark names and otherwise in the given one, using commons-io.
package lib.io.text.charset.unicode.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class UnicodeReader extends Reader {
	private final Reader reader;

	/**
	 * @param encoding the encoding without a byte-order mark; null reads UTF-8
	 */
	public UnicodeReader(InputStream in, String encoding) throws IOException {
		BOMInputStream bom = BOMInputStream.builder().setInputStream(in)
				.setByteOrderMarks(ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE,
						ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE)
				.get();
		String charset = bom.hasBOM() ? bom.getBOMCharsetName() : (encoding == null ? "UTF-8" : encoding);
		reader = new InputStreamReader(bom, charset);
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		return reader.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
