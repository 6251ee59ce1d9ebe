package com.garvitro.aapi.util.general.file;

import java.io.PrintWriter;

/**
 * Writes CSV rows that FileIterator reads back: a field holding a comma, a quote or a line break
 * is quoted, with its quotes doubled.
 */
public class CSVWriter {

	private final PrintWriter writer;

	public CSVWriter(PrintWriter writer) {
		this.writer = writer;
	}

	public void writeNext(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			String value = values[i] == null ? "" : values[i];
			if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
					|| value.indexOf('\r') >= 0) {
				sb.append('"').append(value.replace("\"", "\"\"")).append('"');
			} else {
				sb.append(value);
			}
		}
		writer.print(sb.append("\r\n").toString());
	}

	public void close() {
		writer.close();
	}
}
