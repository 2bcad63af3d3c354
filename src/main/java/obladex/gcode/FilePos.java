/*
 * Holds a file name and line number that cannot change after construction. The Interpreter
 * attaches one to each Machcode node and parse error.
 */
package obladex.gcode;

import java.io.Serializable;

/**
 * A place in the program text: file name and line number (1 for the first line).
 */
public class FilePos implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String m_FileName;
	private final int m_LineNo;

	public FilePos(String fileName, int lineNo) {
		m_FileName = fileName;
		m_LineNo = lineNo;
	}

	public String getFileName() {
		return m_FileName;
	}

	public int getLineNo() {
		return m_LineNo;
	}

	@Override
	public boolean equals(Object o) {
		// Positions are equal when their line numbers match and their names match under
		// Objects.equals, so two null names count as equal; hashCode uses the same two fields.
		return (o instanceof FilePos) && ((FilePos) o).m_LineNo == m_LineNo && java.util.Objects.equals(((FilePos) o).m_FileName, m_FileName);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(m_FileName, m_LineNo);
	}

	@Override
	public String toString() {
		return "line " + m_LineNo + " of '" + m_FileName + "'";
	}
}
