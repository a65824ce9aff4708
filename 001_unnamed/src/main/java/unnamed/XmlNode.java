/*
 * Parses a small XML subset into a tree of nodes that each carry a tag name, trimmed text and a
 * singly linked child list. parse skips an optional prolog and reads the root tag; an open tag
 * then reads its body with readText, which creates a child for each nested tag, lets it parse from
 * the same source, and continues from the child's final position. Mismatched or unreadable tags
 * set malformed on the node where they are found, and reading carries on or stops without
 * exceptions.
 */
package unnamed;

public class XmlNode {
	private String source;
	private int position;
	private int length;
	public boolean malformed;
	private int type;
	private String token;
	private String tagName;
	private String text;
	private int childCount;
	private XmlNode firstChild;
	private XmlNode nextSibling;

	public static XmlNode parse(String xml) {
		XmlNode n = new XmlNode(xml, 0);
		n.skipProlog();
		n.handleToken(null, 0);
		return n;
	}

	private void handleToken(String token, int type) {
		// With type 0 the tag is read from the current position; otherwise the parent has already
		// read it and passes the token and type in.
		if (type == 0)
			readTag();
		else {
			this.token = token;
			this.type = type;
		}

		switch (this.type) {
		// A node that starts with a closing or unreadable tag is flagged.
		case 0: // TAG_MALFORMED
		case 2: // TAG_CLOSE
			malformed = true;
			break;

		case 1: // TAG_OPEN
			tagName = this.token;
			readText();
			break;

		case 3: // TAG_OPEN_CLOSE
			tagName = this.token;
			break;
		}
	}
	private boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

	private boolean atWhitespace() {
		return isWhitespace(peek());
	}

	private void skipWhitespace() {
		while (atWhitespace())
			advance();
	}

	private void skipProlog() {
		skipWhitespace();

		// Skips a leading "<?...?>" prolog; an unterminated one is skipped to the end.
		if (peek() == '<' && peekAt(1) == '?') {
			advance();
			advance();

			while (!atEnd() && !(peek() == '?' && peekAt(1) == '>'))
				advance();

			advance();
			advance();
		}
	}

	/**
	 * Returns 1 for an open tag, 2 for a close tag, 3 for a self-closing tag, and 0 when no tag is
	 * found, restoring position to where the tag began; "</b>" gives token "b" and type 2.
	 */
	private int readTag() {
		skipWhitespace();
		int savedPosition = getPosition();

		if (next() != '<') {
			setPosition(savedPosition);
			token = null;
			type = 0; // TAG_MALFORMED;
			return type;
		}

		boolean isTagClose = peek() == '/';
		if (isTagClose)
			advance();

		// Every character up to '>' or "/>" goes into the token.
		StringBuffer name = new StringBuffer(30);

		while (!atEnd()) {
			char c = next();

			if (c == '>') {
				token = name.toString();
				type = isTagClose ? 2 : 1;// TAG_CLOSE : TAG_OPEN;
				return type;
			}

			if (c == '/' && next() == '>') {
				token = name.toString();
				type = 3;// TAG_OPEN_CLOSE;
				return type;
			}

			name.append(c);
		}

		setPosition(savedPosition);
		token = null;
		type = 0;// TAG_MALFORMED;
		return type;
	}

	private void readText() {
		boolean finished = false;
		boolean foundNonwhitespace = false;
		StringBuffer textBuffer = null;

		// Text outside tags, including text between child nodes, is joined into one buffer.
		while (!finished && !atEnd()) {

			if (peek() == '<') {
				readTag();

				switch (type) {

				case 1: // TAG_OPEN
				case 3: // TAG_OPEN_CLOSE
					XmlNode child = new XmlNode(this, source, position);
					child.handleToken(token, type);
					// The child has consumed its body and closing tag, so the parent resumes after
					// them.
					position = child.position;
					break;

				case 2: // TAG_CLOSE
					// A close tag with another name is flagged and skipped, and reading continues.
					if (!token.equals(tagName))
						malformed = true;
					else {
						finished = true;

						// Trailing whitespace is trimmed only if some non-whitespace was seen,
						// which also guarantees the loop stops; leading whitespace stays, and a
						// whitespace-only body leaves text null.
						if (foundNonwhitespace) {
							while (isWhitespace(textBuffer.charAt(textBuffer.length() - 1)))
								textBuffer.setLength(textBuffer.length() - 1);

							text = textBuffer.toString();
						}
					}

					break;

				case 0: // TAG_MALFORMED
					// An unclosed tag runs to the end of the text, so reading stops there.
					malformed = true;
					finished = true;
					break;
				}
			} else {
				if (!foundNonwhitespace)
					foundNonwhitespace = !atWhitespace();

				if (textBuffer == null)
					textBuffer = new StringBuffer();

				textBuffer.append(next());
			}
		}
	}

	private XmlNode(String source, int position) {
		init(source, position);
	}

	private XmlNode(XmlNode parent, String source, int position) {
		addChild(parent);
		init(source, position);
	}

	/**
	 * Appends at the end of the sibling chain so children keep document order; each add walks the
	 * whole chain.
	 */
	private void addChild(XmlNode parent) {
		if (parent.firstChild == null) {
			parent.firstChild = this;
			parent.childCount = 1;
		} else {
			XmlNode n = parent.firstChild;

			while (n.nextSibling != null)
				n = n.nextSibling;

			n.nextSibling = this;
			parent.childCount++;
		}
	}

	public String getTagName() {
		return tagName;
	}

	public String getText() {
		return text;
	}

	public int getChildCount() {
		return childCount;
	}

	/**
	 * An index equal to getChildCount returns null, and a larger one throws NullPointerException.
	 */
	public XmlNode getChild(int n) {
		XmlNode c = firstChild;

		for (int i = 0; i < n; i++)
			c = c.nextSibling;

		return c;
	}

	public XmlNode findChild(String tagName) {
		XmlNode c = firstChild;
		XmlNode result = null;

		while (c != null) {

			// Returns the first child in document order whose name matches, or null.
			if (c.tagName.equals(tagName)) {
				result = c;
				break;
			}

			c = c.nextSibling;
		}

		return result;
	}

	public static XmlNode findChildOf(XmlNode n, String tagName) {
		XmlNode result = null;

		if (n != null)
			result = n.findChild(tagName);

		return result;
	}

	private void init(String source, int position) {
		this.source = source;
		this.position = position;
		this.length = this.source.length();
	}

	private boolean atEnd() {
		return position == length;
	}

	private int getPosition() {
		return position;
	}

	private void setPosition(int position) {
		this.position = position;
	}

	private char peek() {
		return peekAt(0);
	}

	/**
	 * Reading past the end gives '\0', which is neither '<' nor whitespace, so scans stop there.
	 */
	private char peekAt(int offset) {
		char c = '\0';

		if (position + offset < length)
			c = source.charAt(position + offset);

		return c;
	}

	/**
	 * Position never passes length, which the equality test in atEnd relies on.
	 */
	private void advance() {
		if (position < length)
			position++;
	}

	private char next() {
		char ch = peek();
		advance();
		return ch;
	}
}
