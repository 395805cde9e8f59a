/*
 * Rewrites page text by replacing marked HTML attribute values, tag bodies and script variables
 * with localized strings. translate searches the text for the marker name _translateExp. A hit
 * inside the script begin marker sends the enclosed script to translateStringTable; any other hit
 * is treated as an attribute inside an HTML tag. For those, an HtmlTagScanner tokenizes the
 * surrounding tag backward to the tag name and forward to its end and body. TranslateParams parses
 * the marker attribute's value into the attributes and body to replace, and the engine substitutes
 * properties looked up with the html prefix. Output is built in one pass, with curPos only moving
 * forward through the source.
 */
package com.norrinex.xmlsp.i18n;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class PageTabLocalizationEngine extends LocalizationEngineBase {

    /** Prefix for the client-scripts properties */
    private static final String CLIENT_PREFIX = "";
    /** Prefix for the html page properties */
    private static final String HTML_PREFIX = "html.";

    private static final boolean DEBUG = false;
    private static final String VAR_PREFIX = "var ";

    // Tokenized strings to translate
    private static final String ATTR_TRANSLATE = "_translateExp";
    /**
     * Delimiters of a script string table block. Both contain ATTR_TRANSLATE, so the single
     * indexOf search in translate also finds them. translate leaves them out of the output and
     * keeps only the script between them.
     */
    private static final String SCRIPT_MAGIC_BEGIN = "/*" + ATTR_TRANSLATE + ":{6[3$7#1@9*/";
    private static final String SCRIPT_MAGIC_END = "/*" + ATTR_TRANSLATE + ":2@0#3$9]4}*/";
    private static final int MAGIC_DELTA = SCRIPT_MAGIC_BEGIN.indexOf(ATTR_TRANSLATE);

    /**
     * One replacement target parsed from a marker spec: id is the property key to look up, and
     * name is the attribute to replace, null for a body target.
     */
    private final class TranslateEntry {
        public static final byte TARGET_NONE = 0;
        public static final byte TARGET_ATTR = 1;
        public static final byte TARGET_BODY = 2;
        public byte target = TARGET_BODY;
        public String name = null;
        public String id; //String name:id
        public boolean translated;
        public TranslateEntry(String _id) {
            id = _id;
            translated = false;
        }
        public TranslateEntry(String _name, String _id) {
            target = TARGET_ATTR;
            name = _name;
            id = _id;
            translated = false;
        }
        private void log(String message) {
            LocalizationUtil.logInternal("TranslateEntry[" + Integer.toHexString(hashCode()) + "] " + message);
        }
    }

    /**
     * Parsed form of a marker attribute value: the attributes to replace, keyed by name, and at
     * most one body entry. Both stay null when the spec is empty or lists nothing valid.
     */
    private final class TranslateParams {
        /**
         * Quotes count as separators because the spec arrives as the whole attribute value token
         * with its surrounding quotes, so they split off like semicolons.
         */
        private static final String SEPARATOR = ";'\"";
        private static final String TOKEN_SEPARATOR = ":";
        private static final String TOKEN_ATTR = "attr";
        private static final String TOKEN_BODY = "body";
        public Hashtable m_attrs;
        public TranslateEntry m_body;

        public TranslateParams(String spec) {
            parse(spec);
        }

        public boolean containsAttr(String attrName) {
            if (attrName == null || attrName.length() == 0 || m_attrs == null) {
                return false;
            } else {
                return m_attrs.containsKey(attrName);
            }
        }

        public boolean containsBody() {
            return (m_body != null);
        }

        public TranslateEntry getAttr(String attrName) {
            if (attrName == null || attrName.length() == 0 || m_attrs == null) {
                return null;
            } else {
                return (TranslateEntry)m_attrs.get(attrName);
            }
        }

        public TranslateEntry getBody() {
            return m_body;
        }

        private void log(String message) {
            LocalizationUtil.logInternal("TranslateParams[" + Integer.toHexString(hashCode()) + "] " + message);
        }

        /**
         * Each entry is kind:value[:id]. For example "attr:title:page.title;body:page.text" yields
         * m_attrs {title -> id page.title} and m_body with id page.text. Entries with an unknown
         * kind or missing parts are skipped, and StringTokenizer returns no empty tokens, so
         * repeated separators do no harm.
         */
        public void parse(String spec) {
            // Entries are separated by semicolons or quotes
            m_body = null;
            m_attrs = null;
            if (spec == null || spec.length() == 0) {
                return;
            }
            StringTokenizer st = new StringTokenizer(spec, SEPARATOR);
            String token;
            StringTokenizer st2;
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                if (token == null || token.length() == 0) {
                    continue;
                }
                st2 = new StringTokenizer(token, TOKEN_SEPARATOR);
                if (!st2.hasMoreTokens()) {
                    continue;
                }
                String kind = st2.nextToken();
                if (kind == null || !st2.hasMoreTokens()) {
                    continue;
                }
                String tokenValue = st2.nextToken();
                if (tokenValue == null || tokenValue.length() == 0) {
                    continue;
                }
                // An attr entry needs a third part, the property id, so "attr:title" alone is
                // dropped.
                if (kind.compareTo(TOKEN_ATTR) == 0) {
                    if (!st2.hasMoreTokens()) {
                        continue;
                    }
                    String tokenId = st2.nextToken();
                    if (tokenId == null || tokenId.length() == 0) {
                        continue;
                    }
                    TranslateEntry attr = new TranslateEntry(tokenValue, tokenId);
                    if (m_attrs == null) {
                        m_attrs = new Hashtable(16);
                    }
                    // A later entry for the same attribute name replaces the earlier one.
                    m_attrs.put(attr.name, attr);
                } else if (kind.compareTo(TOKEN_BODY) == 0) {
                    // For a body entry the second part is already the id; a later body entry
                    // replaces an earlier one.
                    m_body = new TranslateEntry(tokenValue);
                }
            }
        }
    }

    /**
     * A typed span of the scanned text. startPos and endPos are absolute indexes into the whole
     * source, with endPos exclusive. The scanner often creates a token as IDENTIFIER or
     * QUOTED_STRING and then retypes it as an attribute name, value or tag name.
     */
    private class HtmlToken {
        public static final int IDENTIFIER = 1;
        public static final int QUOTED_STRING = 2;
        public static final int TAG_NAME = 10;
        public static final int TAG_OPEN = 11;
        public static final int TAG_CLOSE = 12;
        public static final int TAG_CLOSE2 = 13;
        public static final int TAG_BODY = 14;
        public static final int ATTR_NAME = 20;
        public static final int ATTR_VALUE = 21;
        public int type;
        public int startPos;
        public int endPos;
        public HtmlToken(int _type, int _startPos, int _endPos) {
            type = _type;
            startPos = _startPos;
            endPos = _endPos;
        }
        public String getValue(String source) {
            return source.substring(startPos, endPos);
        }
        /**
         * Reads the same span shifted by offset, for a source whose indexes differ from the
         * scanned text by that amount.
         */
        public String getValue(String source, int offset) {
            return source.substring(startPos + offset, endPos + offset);
        }
        public int length() {
            return (endPos - startPos);
        }
        public String toString() {
            StringBuffer sb = new StringBuffer();
            switch (type) {
                case IDENTIFIER: sb.append("IDENTIFIER"); break;
                case QUOTED_STRING: sb.append("QUOTED_STRING"); break;
                case TAG_NAME: sb.append("TAG_NAME"); break;
                case TAG_OPEN: sb.append("TAG_OPEN"); break;
                case TAG_CLOSE: sb.append("TAG_CLOSE"); break;
                case TAG_CLOSE2: sb.append("TAG_CLOSE2"); break;
                case TAG_BODY: sb.append("TAG_BODY"); break;
                case ATTR_NAME: sb.append("ATTR_NAME"); break;
                case ATTR_VALUE: sb.append("ATTR_VALUE"); break;
                default: sb.append(type);
            }
            sb.append(", startPos=");sb.append(startPos);
            sb.append(", endPos=");sb.append(endPos);
            return sb.toString();
        }
    }

    public class ParserException extends Exception {
        public ParserException(String desc) {
            super(desc);
        }
    };

    /**
     * Tokenizes the one tag that contains a given position. scan first walks backward from just
     * before that position, collecting name=value pairs until it reaches the tag name after '<'.
     * It then walks forward from the position through the remaining pairs to '>' or '/>'. Every
     * character move goes through reloadChar, which throws ParserException outside [m_startPos,
     * m_endPos). Running off either bound, meeting a '>' going backward or meeting a '<' going
     * forward therefore fails the whole scan. The token list ends up in document order.
     */
    private final class HtmlTagScanner {
        private static final int BACKWARD = -1;
        private static final int FORWARD = 1;

        private char m_curChar;
        private int m_curPos;
        private int m_startPos;
        private int m_endPos;
        private LinkedList m_tokens;
        private Hashtable m_attrs;
        private HtmlToken m_curToken;
        private boolean m_finished;
        private int m_direction;
        private String m_html;

        /**
         * _startPos is the lowest index the scan may read and _curPos is the position of the
         * search hit; scanAuto sets m_direction before any move.
         */
        public HtmlTagScanner(String _html, int _startPos, int _curPos) {
            m_html = _html;
            m_endPos = (_html == null) ? 0 : _html.length();
            m_curPos = _curPos;
            m_startPos = _startPos;
            m_curChar = (char)0;
            m_tokens = new LinkedList();
            m_curToken = null;
            m_finished = false;
        }

        // Move to next character according to m_direction
        // Throws ParserException if the position is out of range
        // Returns: true if the new position is within bounds
        private boolean autoChar() throws ParserException {
            m_curPos += m_direction;
            return reloadChar();
        }

        private void dumpTokens() {
            String s;
            HtmlToken token;
            log("==========================");
            log("Tokens dump, length=" + m_tokens.size());
            int i = 0;
            for (Iterator it = m_tokens.iterator(); it.hasNext(); i++) {
                token = (HtmlToken)it.next();
                s = m_html.substring(token.startPos, token.endPos);
                log("[" + i + "] " + s + " (" + token.toString() + ")");
            }
            log("--------------------------");
        }

        // Returns the token containing the value of the attribute specified
        HtmlToken getAttrValue(String _name) {
            if (_name == null || _name.length() == 0 || m_tokens == null) {
                return null;
            }
            HtmlToken token;
            HtmlToken tokenAttrName = null;
            for (Iterator it = m_tokens.iterator(); it.hasNext();) {
                token = (HtmlToken)it.next();
                if (token != null && token.type == HtmlToken.ATTR_NAME) {
                    if (_name.compareTo(token.getValue(m_html)) == 0) {
                        tokenAttrName = token;
                    }
                } else if (token != null && token.type == HtmlToken.ATTR_VALUE
                    && tokenAttrName != null) {
                    return token;
                } else {
                    if (tokenAttrName != null) {
                        return null;
                    }
                }
            }
            return null;
        }

        String getHtml() {
            return m_html;
        }

        List getTokens() {
            return m_tokens;
        }

        private boolean isEqualChar() {
            return (m_curChar == '=');
        }

        private boolean isQuoteChar() {
            return (m_curChar == '\'' || m_curChar == '\"');
        }

        private boolean isTagCloseChar() {
            return (m_curChar == '>' || m_curChar == '/');
        }

        private boolean isTagOpenChar() {
            return (m_curChar == '<');
        }

        /**
         * Only tab, line feed, carriage return and space count; any other character stops
         * skipWhitespace.
         */
        private boolean isWhitespaceChar() {
            switch (m_curChar) {
                case 0x09: // \t
                case 0x0A: // \n
                case 0x0D: // \r
                case ' ': return true;
            };
            return false;
        }

        private void log(String message) {
            LocalizationUtil.logInternal("HtmlTagScanner[" + 
                    Integer.toHexString(hashCode()) + "] " + message);
        }

        // Move to next character, forward
        // Throws ParserException if the position is out of range
        // Returns: true if the new position is within bounds
        private boolean nextChar() throws ParserException {
            m_curPos++;
            return reloadChar();
        }

        // Move to previous character, backward
        // Throws ParserException if the position is out of range
        // Returns: true if the new position is within bounds
        private boolean prevChar() throws ParserException {
            m_curPos--;
            return reloadChar();
        }

        // Push token, the behavior depends on m_direction
        private HtmlToken pushToken(HtmlToken token) {
            // Backward scanning prepends, so tokens met in reverse still end up in document order:
            // a backward pair pushes the value and then the name, leaving name before value.
            if (m_direction == FORWARD) {
                m_tokens.addLast(token);
            } else {
                m_tokens.addFirst(token);
            }
            m_curToken = token;
            return token;
        }

        // Reload (same char) using current m_curPos
        // Throws ParserException if the position is out of range
        // Returns: true if the new position is within bounds
        private boolean reloadChar() throws ParserException {
            // Throwing is how scans stop. Running past the end of the text, or back below
            // m_startPos, aborts the scan instead of reading there; translate sets m_startPos to
            // the first character not yet copied.
            if (m_curPos < 0 || m_curPos < m_startPos || m_curPos >= m_endPos) {
                m_curChar = (char)0;
                throw new ParserException("Current position out of range");
            } else {
                m_curChar = m_html.charAt(m_curPos);
                return true;
            }
        }

        // Scans Html text to find tokens
        // Returns
        //       true, if the scan was complete
        // Note
        //       If something goes wrong and the scan is not complete, there will
        //       not be any tokens in m_tokens
        public boolean scan() {
            int i;
            try {
                // scanAuto moves one step before reading, so the backward pass starts at the
                // character before the hit and does not include the marker attribute itself.
                int pos = m_curPos;
                // First, go backwards
                scanAuto(BACKWARD);
                // Restore the initial position
                m_curPos = pos;
                // Step back one so that the first move of the forward pass lands exactly on the
                // hit, where the marker attribute name begins.
                if (m_curPos > 0) {
                    m_curPos--;
                }
                i = m_tokens.size() - 1;
                // m_curToken is reset to the last backward token, or to null when fewer than two
                // tokens were found.
                m_curToken = (i > 0)? (HtmlToken)m_tokens.get(i) : null;
                // Then, go forward
                scanAuto(FORWARD);
                return true;
            } catch (ParserException e) {
                m_tokens = new LinkedList();
                return false;
            }
        }

        // Scan Y=Z pairs, backward or forward
        private void scanAuto(int direction) throws ParserException {
            // scanInternal sets m_finished when it reaches the tag name going backward or the tag
            // end going forward; otherwise the loop ends only through a ParserException.
            m_direction = direction;
            m_finished = false;
            autoChar();
            for (int i = 0; !m_finished; i++) {
                scanInternal();
            }
        }

        /**
         * Consumes letters, digits and ':', '-', '.', '_' in the current direction, pushes the run
         * as an IDENTIFIER and leaves the current position on the first character past it. Going
         * forward over "title=" from index 10, the loop stops on '=' at 15 and the token is
         * [10,15). Going backward the bounds come out swapped and are put back in order.
         */
        private HtmlToken scanIdentifier() throws ParserException {
            boolean goodChar;
            int posStart = m_curPos;
            // Do not linger on the outer ending char (normally whitespace or
            // equal char)
            if (m_direction == BACKWARD) {
                posStart++;
            }
            do {
                goodChar = false;
                switch (m_curChar) {
                    case ':':
                    case '-':
                    case '.':
                    case '_':
                        goodChar = true;
                        break;
                    default:
                        if (Character.isLetterOrDigit(m_curChar)) {
                            goodChar = true;
                        }
                }
            } while (goodChar && autoChar());
            int posEnd = m_curPos;
            if (m_direction == BACKWARD) {
                posEnd++;
            }
            int posTmp = posEnd;
            if (posTmp < posStart) {
                posEnd = posStart;
                posStart = posTmp;
            }
            // Happens when the current character cannot start an identifier, such as a stray '@'
            // where a name was expected.
            if (posEnd == posStart) {
                throw new ParserException("Identifier can't have null length");
            }
            return pushToken(new HtmlToken(HtmlToken.IDENTIFIER, posStart, posEnd));
        }

        /**
         * Handles one attribute per call. Going forward it reads a name with an optional =value
         * and then checks for the tag end. Going backward it reads a value and name pair, a
         * valueless name, or the tag name that ends the backward pass.
         */
        private void scanInternal() throws ParserException {
            HtmlToken tokenTagClose;
            if (m_finished) {
                return;
            }
            if (m_direction == FORWARD) {
                int tokenType = (m_curToken == null)? HtmlToken.ATTR_VALUE : m_curToken.type;
                skipWhitespace();
                HtmlToken token = scanIdentifier();
                skipWhitespace();
                // A '<' before the tag ended means the hit was not inside a complete tag.
                if (isTagOpenChar()) {
                    throw new ParserException("Tag open char found");
                } else if (isEqualChar()) {
                    token.type = HtmlToken.ATTR_NAME;
                    autoChar();
                    skipWhitespace();
                    // A quoted value's token keeps its quotes. The extra autoChar steps off the
                    // closing quote, which scanQuotedString leaves as the current character.
                    if (isQuoteChar()) {
                        token = scanQuotedString();
                        token.type = HtmlToken.ATTR_VALUE;
                        autoChar();
                    } else {
                        token = scanIdentifier();
                        token.type = HtmlToken.ATTR_VALUE;
                    }
                    skipWhitespace();
                } else {
                    // A name with no '=' is a valueless attribute.
                    token.type = HtmlToken.ATTR_NAME;
                }
                if (isTagCloseChar()) {
                    tokenTagClose = scanTagClose();
                    // Only a plain '>' has a body: the text after it up to the next '<' becomes
                    // TAG_BODY, possibly empty, so in <b _translateExp='body:k'>Hello</b> the body
                    // is Hello. A '/>' tag gets no body.
                    if (tokenTagClose.type == HtmlToken.TAG_CLOSE) {
                        try {
                            while (!isTagOpenChar()) {
                                autoChar();
                            }
                            int posStart = tokenTagClose.endPos;
                            int posEnd = m_curPos;
                            if (posStart <= posEnd) {
                                pushToken(new HtmlToken(HtmlToken.TAG_BODY, posStart, posEnd));
                            }
                        } catch (ParserException e) {
                            // Oops, the last chunk is a tag without a closing token
                        }
                    }
                    // Any '>' or '/' ends the forward pass, whether or not a body was found.
                    m_finished = true;
                }
            } else {
                skipWhitespace();
                // Meeting '>' or '/' going backward means the hit lies in text between tags, not
                // inside one.
                if (isTagCloseChar()) {
                    throw new ParserException("Tag close char found");
                } else if (isQuoteChar()) {
                    // Going backward a quoted string can only be a value, so an '=' and then the
                    // attribute name must precede it.
                    HtmlToken token = scanQuotedString();
                    token.type = HtmlToken.ATTR_VALUE;
                    autoChar();
                    skipWhitespace();
                    if (!isEqualChar()) {
                        throw new ParserException("Invalid char before quoted string: " + m_curChar);
                    }
                    autoChar();
                    skipWhitespace();
                    token = scanIdentifier();
                    token.type = HtmlToken.ATTR_NAME;
                } else {
                    HtmlToken token = scanIdentifier();
                    skipWhitespace();
                    if (isEqualChar()) {
                        autoChar();
                        skipWhitespace();
                        // Going backward, the identifier just read was the value and the one
                        // before '=' is its name; pushToken prepends both, so the name still comes
                        // first.
                        scanIdentifier().type = HtmlToken.ATTR_NAME;
                        token.type = HtmlToken.ATTR_VALUE;
                    } else {
                        // An identifier right after '<' is the tag name, which ends the backward
                        // pass.
                        if (isTagOpenChar()) {
                            token.type = HtmlToken.TAG_NAME;
                            m_finished = true;
                            return;
                        } else {
                            token.type = HtmlToken.ATTR_NAME;
                        }
                    }
                }
            }
            return;
        }

        /**
         * Reads from the current quote to the next quote of the same kind, with no escape
         * handling, and in either direction the token spans both quotes. A quote that is never
         * closed runs into a bound and throws.
         */
        private HtmlToken scanQuotedString() throws ParserException {
            char charQuote = m_curChar;
            int posStart = m_curPos;
            // Do not linger on the outer ending char (normally quote ')
            if (m_direction == BACKWARD) {
                posStart++;
            }
            do {
                autoChar();
            } while (m_curChar != charQuote);
            int posEnd = m_curPos;
            if (m_direction == FORWARD) {
                posEnd++;
            }
            int posTmp = posEnd;
            if (posTmp < posStart) {
                posEnd = posStart;
                posStart = posTmp;
            }
            return pushToken(new HtmlToken(HtmlToken.QUOTED_STRING, posStart, posEnd));
        }

        /**
         * '>' gives TAG_CLOSE. '/' must be followed by '>', after optional whitespace, and gives
         * TAG_CLOSE2 spanning both. Anything else fails the scan.
         */
        private HtmlToken scanTagClose() throws ParserException {
            switch (m_curChar) {
                case '>':
                    return pushToken(new HtmlToken(HtmlToken.TAG_CLOSE, m_curPos, m_curPos + 1));
                case '/':
                    int posStart = m_curPos;
                    autoChar();
                    skipWhitespace();
                    if (m_curChar != '>') {
                        throw new ParserException("Invalid character followed /: " + m_curChar);
                    }
                    return pushToken(new HtmlToken(HtmlToken.TAG_CLOSE2, posStart, m_curPos + 1));
                default:
                    throw new ParserException("No end tag characters found"); 
            }
        }

        private void skipWhitespace() throws ParserException {
            for (int i = 0; isWhitespaceChar(); i++) {
                autoChar();
            }
        }
    }

    /**
     * Script string tables pass no prefix to getPropertyInternal, while HTML attribute and body
     * lookups pass HTML_PREFIX.
     */
    private String getClientScriptProperty(String _id) {
        return getPropertyInternal(_id, null);
    }

    private String getHtmlProperty(String _id) {
        return getPropertyInternal(_id, HTML_PREFIX);
    }

    private void log(String message) {
        LocalizationUtil.logInternal("PageTabLocalizationEngine[" + 
                               Integer.toHexString(hashCode()) +"] " + message);
    }

    private static void logStatic(String message) {
        LocalizationUtil.logInternal("PageTabLocalizationEngine[static] " + message);
    }

    /**
     * Translates the marked attributes, tag bodies and script string tables of the html
     */
    public String translate(String text) {
        // Null and empty input come back unchanged. Each loop pass finds the next marker hit at or
        // after curPos and copies or replaces text up to it, so curPos only increases and every
        // character before it is already in sb.
        int curPos = 0;
        int pos = 0;
        if (text == null) {
            return text;
        }
        int len = text.length();
        if (len < 1) {
            return text;
        }
        // Initial capacity is only a hint: for 300 characters it starts at 200 and grows as
        // needed.
        StringBuffer sb = new StringBuffer(text.length()*2/3);

        HtmlTagScanner scanner;
        Iterator it;
        HtmlToken token;
        HtmlToken tokenTE;
        HtmlToken lastToken;

        while (curPos < len) {
            boolean handled = false;
            // Start sifting for magic tokens and html values
            pos = text.indexOf(ATTR_TRANSLATE, curPos);
            if (pos < 0) {
                // Just copy (quick)
                while (curPos < len) {
                    sb.append(text.charAt(curPos++));
                }
                continue;
            }

            if (!handled) {
                // Check for a script string table block
                int magicBeginPos = pos - MAGIC_DELTA;
                // The hit belongs to a script block only if the full begin marker starts
                // MAGIC_DELTA characters before it.
                if (magicBeginPos >= 0 && text.regionMatches(magicBeginPos,
                    SCRIPT_MAGIC_BEGIN, 0, SCRIPT_MAGIC_BEGIN.length())) {
                    int magicEndPos = text.indexOf(SCRIPT_MAGIC_END, magicBeginPos +
                        SCRIPT_MAGIC_BEGIN.length());
                    // Without an end marker the hit falls through to the tag scan like any other
                    // hit.
                    if (magicEndPos > 0) {
                        while (curPos < magicBeginPos) {
                            sb.append(text.charAt(curPos++));
                        }
                        String script = text.substring(magicBeginPos +
                            SCRIPT_MAGIC_BEGIN.length(), magicEndPos);
                        translateStringTable(script, sb);
                        // Resume after the end marker; neither marker is copied to the output.
                        curPos = magicEndPos + SCRIPT_MAGIC_END.length();
                        handled = true;
                    }
                }
            }
            if (!handled) {
                // Start an html tag token search
                scanner = new HtmlTagScanner(text, curPos, pos);
                if (scanner.scan()) {
                    tokenTE = scanner.getAttrValue(ATTR_TRANSLATE);
                    if (tokenTE != null) {
                        // The value token still has its quotes, which TranslateParams treats as
                        // separators.
                        TranslateParams tp = new TranslateParams(tokenTE.getValue(text));
                        it = scanner.getTokens().iterator();
                        lastToken = null;
                        // Tokens come in document order, so each value pairs with the name just
                        // before it, and each replacement starts at or after curPos.
                        while (it.hasNext()) {
                            token = (HtmlToken)it.next();
                            if (token != null && token.type == HtmlToken.ATTR_NAME) {
                                lastToken = token;
                            } else if (token != null && token.type == HtmlToken.ATTR_VALUE
                                && lastToken != null && lastToken.type == HtmlToken.ATTR_NAME) {
                                String attrName = lastToken.getValue(text);
                                String val;
                                if (tp.containsAttr(attrName)) {
                                    TranslateEntry te = tp.getAttr(attrName);
                                    if (te != null) {
                                        val = getHtmlProperty(te.id);
                                        // A missing property leaves the original value in place.
                                        if (val != null) {
                                            // The whole value token, quotes included, is replaced
                                            // by the result of quoteHtmlAttribute; text between
                                            // curPos and the value is copied first.
                                            int posAttVal = token.startPos;
                                            while (curPos < posAttVal) {
                                                sb.append(text.charAt(curPos++));
                                            }
                                            val = quoteHtmlAttribute(val);
                                            sb.append(val);
                                            // curPos now equals token.startPos, so adding the
                                            // length lands on endPos, just past the old value.
                                            curPos += token.length();
                                        }
                                    }
                                }
                                lastToken = null;
                            } else if (token != null && token.type == HtmlToken.TAG_BODY) {
                                lastToken = null;
                                if (tp.containsBody()) {
                                    // The body between '>' and the next '<' is replaced by the
                                    // translation passed through encodeHtmlText, or kept if the
                                    // property is missing.
                                    String val = getHtmlProperty(tp.getBody().id);
                                    if (val != null) {
                                        val = encodeHtmlText(val);
                                        while (curPos < token.startPos) {
                                            sb.append(text.charAt(curPos++));
                                        }
                                        sb.append(val);
                                        curPos += token.length();
                                    }
                                }
                            } else {
                                lastToken = null;
                            }
                        }
                    }
                }
                // Copy through the first character of the hit so the next indexOf starts past it
                // and the loop always advances. When a replacement already moved curPos beyond the
                // hit, nothing is copied.
                while (curPos <= pos) {
                    sb.append(text.charAt(curPos++));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Appends the script unchanged. Then, for each line that starts with "var " and has an '=', it
     * looks up the name as a client script property and appends a new assignment. For "var
     * greeting='Hello';" the key is greeting and, if found, a line greeting=<value written by
     * quoteJScriptString>; follows after the original declarations.
     */
    private void translateStringTable(String script, StringBuffer sb) {
        if (script == null) {
            return;
        }
        sb.append(script);
        StringTokenizer st = new StringTokenizer(script, "\r\n");
        String token = null;
        String key = null;
        String val = null;
        int initLen = sb.length();
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            // Only lines whose first characters are "var " qualify; indented declarations are
            // skipped.
            if (token == null || token.indexOf(VAR_PREFIX) != 0) {
                continue;
            }
            int index = token.indexOf('=');
            if (index <= 0) {
                continue;
            }
            try {
                // The key is everything between "var " and the first '=', so "var a = 1" gives "a
                // " with its trailing space.
                key = token.substring(VAR_PREFIX.length(), index);
                val = getClientScriptProperty(key);
                if (val != null) {
                    if (sb.length() > 0) {
                        // Each assignment goes on its own line after the copied script.
                        sb.append("\r\n");
                    }
                    sb.append(key);
                    sb.append('=');
                    quoteJScriptString(val, sb);
                    sb.append(';');
                }
            } catch (Exception e) {
            }
        }
    }
}
