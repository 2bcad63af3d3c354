package obladex.gcode;

import java.util.ArrayList;
import java.util.List;

import obladex.gcode.Expression.Constant;
import obladex.gcode.Expression.Operator;
import obladex.gcode.Expression.ParamValue;
import obladex.gcode.Expression.SubExpression;

/**
 * Splits one line of G-code into words (a letter with a number, #n or [expression]), parameter
 * assignments #n = value and (MSG,...) / (PRINT,...) messages. Other comments, ; comments and N
 * numbers are dropped; a line holding only % is empty.
 */
public class Parser
{
	/** The letters that start a word. */
	private static final String LETTERS = "ABCFGHIJKLMNPSTXYZ";

	public static class ParseException extends Exception
	{
		private static final long serialVersionUID = 1L;
		private final String m_Error;
		private final FilePos m_FilePos;

		public ParseException(String error, FilePos filePos)
		{
			super(error + " on " + filePos);
			m_Error = error;
			m_FilePos = filePos;
		}

		public String getError()
		{
			return m_Error;
		}

		public FilePos getFilePos()
		{
			return m_FilePos;
		}
	}

	/** A word: its letter (upper case) and its value. */
	public static class Word
	{
		public final char m_Letter;
		public final Expression m_Value;

		Word(char letter, Expression value)
		{
			m_Letter = letter;
			m_Value = value;
		}
	}

	/** What one line holds. */
	public static class Block
	{
		public final List<Word> m_Words = new ArrayList<>();
		/** The assignments #n = value in line order: parameter numbers and values. */
		public final List<Integer> m_AssignedParams = new ArrayList<>();
		public final List<Expression> m_AssignedValues = new ArrayList<>();
		/** The operator message of the line, or null. */
		public String m_Message;
		public Machcode.OperatorMessageType m_MessageType;
	}

	private final String m_Text;
	private final FilePos m_FilePos;
	private int m_Index;

	private Parser(String text, FilePos filePos)
	{
		m_Text = text;
		m_FilePos = filePos;
	}

	/** Parses the line; errors name filePos. */
	public static Block parseLine(String line, FilePos filePos) throws ParseException
	{
		return new Parser(line, filePos).block();
	}

	private Block block() throws ParseException
	{
		Block block = new Block();
		if (m_Text.trim().equals("%"))
			return block;
		for (char c = peek(); c != 0 && c != ';'; c = peek())
		{
			if (c == '(')
			{
				int end = m_Text.indexOf(')', m_Index);
				if (end < 0)
					throw error("Comment without closing parenthesis");
				comment(block, m_Text.substring(m_Index + 1, end).trim());
				m_Index = end + 1;
			}
			else if (c == '#')
			{
				m_Index++;
				block.m_AssignedParams.add(paramNumber());
				expect('=');
				block.m_AssignedValues.add(value());
			}
			else
			{
				char letter = Character.toUpperCase(c);
				if (LETTERS.indexOf(letter) < 0)
					throw error("Unknown word '" + c + "'");
				m_Index++;
				Expression value = value();
				if (letter != 'N')
					block.m_Words.add(new Word(letter, value));
			}
		}
		return block;
	}

	private void comment(Block block, String text)
	{
		if (text.regionMatches(true, 0, "MSG,", 0, 4))
		{
			block.m_MessageType = Machcode.OperatorMessageType.MESSAGE;
			block.m_Message = text.substring(4).trim();
		}
		else if (text.regionMatches(true, 0, "PRINT,", 0, 6))
		{
			block.m_MessageType = Machcode.OperatorMessageType.PRINT;
			block.m_Message = text.substring(6).trim();
		}
	}

	/** A number, #n, [expression] or ATAN[y]/[x], with an optional sign. */
	private Expression value() throws ParseException
	{
		char c = peek();
		if (c == '-' || c == '+')
		{
			m_Index++;
			Expression value = value();
			return c == '+' ? value : new SubExpression(new Constant(0), Operator.SUB, value);
		}
		if (c == '[')
			return bracketed();
		if (c == '#')
		{
			m_Index++;
			return new ParamValue(paramNumber());
		}
		if (m_Text.regionMatches(true, m_Index, "ATAN", 0, 4))
		{
			m_Index += 4;
			Expression y = bracketed();
			expect('/');
			return new SubExpression(y, Operator.ATAN2, bracketed());
		}
		String number = digits(".");
		if (number.isEmpty())
			throw error("Number expected");
		try
		{
			return new Constant(Double.parseDouble(number));
		}
		catch (NumberFormatException e)
		{
			throw error("Bad number '" + number + "'");
		}
	}

	private Expression bracketed() throws ParseException
	{
		expect('[');
		Expression expression = expression();
		expect(']');
		return expression;
	}

	/** Sums of products: * and / bind tighter than + and -. */
	private Expression expression() throws ParseException
	{
		Expression result = term();
		for (char c = peek(); c == '+' || c == '-'; c = peek())
		{
			m_Index++;
			result = new SubExpression(result, c == '+' ? Operator.ADD : Operator.SUB, term());
		}
		return result;
	}

	private Expression term() throws ParseException
	{
		Expression result = value();
		for (char c = peek(); c == '*' || c == '/'; c = peek())
		{
			m_Index++;
			result = new SubExpression(result, c == '*' ? Operator.MUL : Operator.DIV, value());
		}
		return result;
	}

	private int paramNumber() throws ParseException
	{
		peek();
		String number = digits("");
		if (number.isEmpty())
			throw error("Parameter number expected after '#'");
		int param = number.length() > 5 ? Integer.MAX_VALUE : Integer.parseInt(number);
		if (param < 1 || param > MachParam.MAX_ACCESSIBLE_PARAMETER_NUMBER)
			throw error("Parameter #" + number + " is out of range");
		return param;
	}

	/** Reads the digits (and the other characters given) starting at the current position. */
	private String digits(String others)
	{
		int start = m_Index;
		while (m_Index < m_Text.length() && (Character.isDigit(m_Text.charAt(m_Index)) || others.indexOf(m_Text.charAt(m_Index)) >= 0))
			m_Index++;
		return m_Text.substring(start, m_Index);
	}

	private void expect(char c) throws ParseException
	{
		if (peek() != c)
			throw error("'" + c + "' expected");
		m_Index++;
	}

	/** Skips blanks and returns the next character, 0 at the end of the line. */
	private char peek()
	{
		while (m_Index < m_Text.length() && Character.isWhitespace(m_Text.charAt(m_Index)))
			m_Index++;
		return m_Index < m_Text.length() ? m_Text.charAt(m_Index) : 0;
	}

	private ParseException error(String message)
	{
		return new ParseException(message, m_FilePos);
	}
}
