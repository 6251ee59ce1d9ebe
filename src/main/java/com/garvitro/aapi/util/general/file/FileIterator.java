package com.garvitro.aapi.util.general.file;

import com.garvitro.aapi.exception.FunctionalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a CSV file whose first row names the columns. Fields may be quoted; inside quotes a comma
 * or a line break is part of the field and "" stands for one quote.
 */
public class FileIterator {

	private final List<String> columns = new ArrayList<String>();
	private final List<String[]> rows = new ArrayList<String[]>();
	private int current = -1;

	public FileIterator(File file) throws FunctionalException {
		this(open(file));
	}

	public FileIterator(InputStream in) throws FunctionalException {
		try {
			parse(new BufferedReader(new InputStreamReader(in, "UTF-8")));
		} catch (IOException e) {
			throw new FunctionalException("Fail to read file", e);
		} finally {
			FileHelper.closeFile(in);
		}
		if (!rows.isEmpty()) {
			for (String name : rows.remove(0)) {
				columns.add(name.trim().toUpperCase(Locale.US));
			}
		}
	}

	private static InputStream open(File file) throws FunctionalException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new FunctionalException("Fail to open " + file, e);
		}
	}

	private void parse(Reader reader) throws IOException {
		List<String> row = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		int c;
		while ((c = reader.read()) != -1) {
			char ch = (char) c;
			if (quoted) {
				if (ch == '"') {
					reader.mark(1);
					int next = reader.read();
					if (next == '"') {
						field.append('"');
					} else {
						quoted = false;
						if (next == -1)
							break;
						reader.reset();
					}
				} else {
					field.append(ch);
				}
			} else if (ch == '"') {
				quoted = true;
				any = true;
			} else if (ch == ',') {
				row.add(field.toString());
				field.setLength(0);
				any = true;
			} else if (ch == '\n' || ch == '\r') {
				if (any || field.length() > 0) {
					row.add(field.toString());
					rows.add(row.toArray(new String[row.size()]));
				}
				row.clear();
				field.setLength(0);
				any = false;
			} else {
				field.append(ch);
				any = true;
			}
		}
		if (any || field.length() > 0) {
			row.add(field.toString());
			rows.add(row.toArray(new String[row.size()]));
		}
	}

	/**
	 * Moves to the next data row; false past the last one.
	 */
	public boolean next() {
		current++;
		return current < rows.size();
	}

	/**
	 * The current row's value in the named column, whatever its case; null when the column or the
	 * value is missing.
	 */
	public String get(String column) {
		int index = columns.indexOf(column.toUpperCase(Locale.US));
		String[] row = rows.get(current);
		return index < 0 || index >= row.length || row[index].length() == 0 ? null : row[index];
	}

	/**
	 * The header's column names, upper-cased.
	 */
	public List<String> getColumnNames() {
		return columns;
	}

	public int size() {
		return rows.size();
	}
}
