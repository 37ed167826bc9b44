/*
 * Collects a command's output and tells whether a given pid appears in it as a separate word.
 */
package org.tmatesoft.translator.process.pid;

import java.io.OutputStream;
import java.util.regex.Pattern;

class PidMatchingStream extends OutputStream {
	
	private final int pid;
	private StringBuilder output = new StringBuilder();
	
	PidMatchingStream(int pid) {
		this.pid = pid;
	}
	
	@Override
	public void write(int b) {
		// Each byte becomes one char holding the low byte value, so multi-byte text is not
		// decoded, but digits and whitespace still match.
		output.append((char)(b & 0xFF));
	}
	
	public boolean containsPid() {
		// The pid must start a line or follow whitespace, and must be followed by whitespace. For
		// pid 42, "  42\n" matches, but "142\n" does not, and neither does a final "42" with
		// nothing after it.
		Pattern pandas = Pattern.compile("(^|\\s)" + String.valueOf(pid) + "\\s", Pattern.MULTILINE);
		return pandas.matcher(output).find();
	}
	
	@Override
	public String toString() {
		return output.toString();
	}
	
}
