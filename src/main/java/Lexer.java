/**
 * Splits a source text into tokens. The type and value of the most recently
 * read token are kept in the static fields tokenType and tokenValue.
 */
final class Lexer {

    /**
     * Token for an integer number.
     */
    public final static int TOKEN_INTEGER_LITERAL = 1;
    /**
     * Token for a floating point number.
     */
    public final static int TOKEN_DOUBLE_LITERAL = 2;
    /**
     * Token to denote the end of a source string.
     */
    public final static int TOKEN_EOF = 3;
    /**
     * Token to denote the end of a line within the source string.
     */
    public final static int TOKEN_NEWLINE = 4;
    /**
     * Token for the parenthesis sign (.
     */
    public final static int TOKEN_LEFTROUND = 40;
    /**
     * Token for the parenthesis sign ).
     */
    public final static int TOKEN_RIGHTROUND = 41;
    /**
     * Token for the square bracket sign [.
     */
    public final static int TOKEN_LEFTSQUARE = 91;
    /**
     * Token for the square bracket sign ].
     */
    public final static int TOKEN_RIGHTSQUARE = 93;
    /**
     * Token for a call of an intrinsic or external routine.
     */
    public final static int TOKEN_CALL = 6;
    /**
     * Token representing an array.
     */
    public final static int TOKEN_ARRAY = 7;
    /**
     * Token representing a string.
     */
    public final static int TOKEN_STRING = 5;
    /**
     * Token representing the keyword if.
     */
    public final static int TOKEN_IF = 8;
    /**
     * Token representing the keyword while.
     */
    public final static int TOKEN_WHILE = 15;
    /**
     * Token representing the keyword then.
     */
    public final static int TOKEN_THEN = 12;
    /**
     * Token representing the keyword function.
     */
    public final static int TOKEN_FUNCTION = 13;
    /**
     * Token representing the keyword endfunc.
     */
    public final static int TOKEN_END_FUNCTION = 14;
    /**
     * Token representing the keyword endwhile.
     */
    public final static int TOKEN_END_WHILE = 16;
    /**
     * Token representing the keyword elseif.
     */
    public final static int TOKEN_ELSE_IF = 11;
    /**
     * Token representing the keyword else.
     */
    public final static int TOKEN_ELSE = 10;
    /**
     * Token representing the keyword endif.
     */
    public final static int TOKEN_ENDIF = 9;
    /**
     * Token representing the keyword int.
     */
    public final static int TOKEN_INT = 17;
    /**
     * Token representing the keyword string.
     */
    public final static int TOKEN_STRING_TYPE = 18;
    /**
     * Token representing the keyword double.
     */
    public final static int TOKEN_DOUBLE = 19;
    /**
     * Token representing the keyword exit.
     */
    public final static int TOKEN_EXIT = 21;
    /**
     * Token representing the keyword return.
     */
    public final static int TOKEN_RETURN = 20;
    /**
     * Token representing a name that is neither a keyword, a call nor an array.
     */
    public final static int TOKEN_EXTERNAL = 9000;
    /**
     * Token representing the not sign !.
     */
    public final static int TOKEN_NOT = 35;
    /**
     * Token representing != (not equal).
     */
    public final static int TOKEN_NOT_EQUAL = 30;
    /**
     * Token representing the minus sign -.
     */
    public final static int TOKEN_MINUS = 23;
    /**
     * Token representing the plus sign +.
     */
    public final static int TOKEN_PLUS = 22;
    /**
     * Token representing the division sign /.
     */
    public final static int TOKEN_DIVIDE = 25;
    /**
     * Token representing the comma sign ,.
     */
    public final static int TOKEN_COMMA = ',';
    /**
     * Token representing the greater than sign >.
     */
    public final static int TOKEN_GREATERTHAN = 31;
    /**
     * Token representing the less than sign <.
     */
    public final static int TOKEN_LESSTHAN = 32;
    /**
     * Token representing the equals sign =.
     */
    public final static int TOKEN_EQUAL = 36;
    /**
     * Token representing the less than or equal sign <=.
     */
    public final static int TOKEN_LESSOREQUAL = 34;
    /**
     * Token representing the greater than or equal sign >=.
     */
    public final static int TOKEN_GREATEROREQUAL = 33;
    /**
     * Token representing the OR sign ||.
     */
    public final static int TOKEN_ORSIGN = 28;
    /**
     * Token representing the AND sign &&.
     */
    public final static int TOKEN_ANDSIGN = 27;
    /**
     * Token representing the modulus sign %.
     */
    public final static int TOKEN_MODULUS = 26;
    /**
     * Token representing the multiplication sign *.
     */
    public final static int TOKEN_TIMES = 24;
    /**
     * Token representing the equivalence sign (double equals sign) ==.
     */
    public final static int TOKEN_EQUIVALENCE = 29;
    private static int NO_CHAR = TOKEN_EOF; // what readChar returns at the end of input
    /**
     * This field holds the current token type.
     */
    public static int tokenType;
// information on the most recently found token
    /**
     * This field holds the current token value.
     */
    public static Object tokenValue;
    // the complete source code to interpret
    private char[] source;
    // the position in the source of the next character
    private int position = 0;
    // This just holds the curent char and bunch of precomputed data
    private int currentChar = 0;
    /**
     * Character classes: 1 letter, 2 digit, 3 operator or punctuation, 4 double quote, 6 newline,
     * 0 anything else; covers codes 0 to 126.
     */
    private int[] charClass;
    /**
     * keywordChars[n] holds the keywords of length n as char arrays, parallel to keywordGroups[n].
     */
    private char[][][] keywordChars;
    static String[] tokenNames;
    /**
     * Row n lists the keywords of length n, so row 0 is empty; rows of three or more must stay
     * sorted by char code because matchKeyword binary-searches them.
     */
    private static String[][] keywordGroups = {
        (new String[]{}),
        (new String[]{
                    "!", "%", "*", "+", "-", "/", "<", "=", ">"
                }),
        (new String[]{
                    "!=", "&&", "<=", "==", ">=", "if", "||"
                }),
        (new String[]{
                    "int"
                }),
        (new String[]{
                    "else", "exit", "then"
                }),
        (new String[]{
                    "endif", "while"
                }),
        (new String[]{
                    "double", "elseif", "return", "string"
                }),
        (new String[]{
                    "endfunc"
                }),
        (new String[]{
                    "endwhile", "function"
                }),};
    /**
     * Entry [n][i] is the token type of keywordGroups[n][i]; both tables must keep the same shape.
     */
    private static int[][] keywordTokenIds = {
        (new int[]{}),
        (new int[]{
                    TOKEN_NOT,
                    TOKEN_MODULUS,
                    TOKEN_TIMES,
                    TOKEN_PLUS,
                    TOKEN_MINUS,
                    TOKEN_DIVIDE,
                    TOKEN_LESSTHAN,
                    TOKEN_EQUAL,
                    TOKEN_GREATERTHAN
                }),
        (new int[]{
                    TOKEN_NOT_EQUAL,
                    TOKEN_ANDSIGN,
                    TOKEN_LESSOREQUAL,
                    TOKEN_EQUIVALENCE,
                    TOKEN_GREATEROREQUAL,
                    TOKEN_IF,
                    TOKEN_ORSIGN
                }),
        (new int[]{
                    TOKEN_INT
                }),
        (new int[]{
                    TOKEN_ELSE,
                    TOKEN_EXIT,
                    TOKEN_THEN
                }),
        (new int[]{
                    TOKEN_ENDIF,
                    TOKEN_WHILE
                }),
        (new int[]{
                    TOKEN_DOUBLE,
                    TOKEN_ELSE_IF,
                    TOKEN_RETURN,
                    TOKEN_STRING_TYPE
                }),
        (new int[]{
                    TOKEN_END_FUNCTION
                }),
        (new int[]{
                    TOKEN_END_WHILE,
                    TOKEN_FUNCTION
                }),};

// initialize the lexer: precompute the character classifications
// and the keyword tables grouped by keyword length
    public Lexer() {
        // Indexed by token type, so every keyword type must be below 256; this static table is
        // rebuilt by each constructor.
        tokenNames = new String[0x100];
        for (int i = 0; i < Lexer.keywordGroups.length; ++i) {
            for (int j = 0; j < Lexer.keywordGroups[i].length; ++j) {
                tokenNames[Lexer.keywordTokenIds[i][j]] = Lexer.keywordGroups[i][j];
            }
        }
        charClass = new int[128];
        for (int j = 'a'; j <= 'z'; ++j) {
            charClass[j] = 1;
        }
        for (int j = 'A'; j <= 'Z'; ++j) {
            charClass[j] = 1;
        }
        for (int j = '0'; j <= '9'; ++j) {
            charClass[j] = 2;
        }
        // Only these chars start an operator token, and a two-char operator is tried only when its
        // second char is also in this set.
        String punctuationChars = "!%&()[]*+,-./<=>|";

        for (int j = 0; j < punctuationChars.length(); ++j) {
            charClass[punctuationChars.charAt(j)] = 3;
        }
        charClass['"'] = 4; // quotes character
        charClass['\n'] = 6; // newline character
        keywordChars = new char[keywordGroups.length][][];
        for (int i = 0; i < keywordGroups.length; ++i) {
            keywordChars[i] = new char[keywordGroups[i].length][];
            for (int j = 0; j < keywordChars[i].length; ++j) {
                keywordChars[i][j] = new char[keywordGroups[i][j].length()];
                for (int k = 0; k < keywordChars[i][j].length; ++k) {
                    keywordChars[i][j][k] = keywordGroups[i][j].charAt(k);
                }
            }
        }
        // Literals, strings and names are collected here, so a token longer than 1024 chars throws
        // ArrayIndexOutOfBoundsException.
        tokenBuffer = new char[1024];
    }

    final public String toString() {
        return tokenValue + ":" + tokenType;
    }

    final public void setSource(char[] text) {
        source = text;
        position = 0;
        // 0 means no char has been read yet; scanToken fetches one on demand.
        currentChar = 0;
    }

    // returns the 'next character' in the source of the interpreter.
    private int readChar() {
        if (position < source.length) {
            return source[position++];
        } else {
            // End of input is reported as the value of TOKEN_EOF (3), so a source char with code 3
            // also ends scanning.
            return TOKEN_EOF;
        }
    }

    // returns the type of the next token
    final public int nextToken() {
        return scanToken();
    }

// Looks up a keyword or operator of the given length in the source buffer;
// returns its token type, or -1 if there is none.
    private int matchKeyword(char[] source, int offset, int count) {
        // Row n holds keywords of length n, so a name of 9 or more letters is never a keyword.
        if (count >= keywordChars.length) {
            return (-1);
        }
        // the  range variables span the potential match area
        int low = 0;
        int high = keywordChars[count].length - 1;
        char keywords[][] = keywordChars[count];
        int matchedTokenType = -1; // if nothing found
        int compare;
        int limit = keywords.length;
        // binary search when there are three or more candidates
        if (limit >= 3) {
            // Rows of three or more rely on sorted order to halve the range each step; smaller
            // rows are scanned in order.
            int middle = 0;
            // while we have a viable range
            while (high >= low) {
                // the middle will distinguis one half from the other
                middle = (high + low) / 2;
                // The candidate is always compared from the start of the buffer.
                compare = compareChars(source, 0, keywords[middle], 0, count);
                if (compare > 0) {
                    low = middle + 1;
                } else if (compare < 0) {
                    high = middle - 1;
                } else {
                    return keywordTokenIds[count][middle];
                }
            }
            // if nothing was found
            return (-1);
        } else {
            // just try them all
            for (int i = 0; i < limit; i++) {
                if (compareChars(source, 0, keywords[i], 0, count) == 0) {
                    matchedTokenType = keywordTokenIds[count][i];
                    break;
                }
            }
        }
        return (matchedTokenType);
    }

// compares count characters; returns the difference of the first
// pair that differs, or 0 in case all are equal
    private static int compareChars(char[] left, int leftOffset,
            char[] right, int rightOffset, int count) {
        char l, r;
        while (count-- != 0) {
            l = left[leftOffset++];
            r = right[rightOffset++];
            if (l != r) {
                // Positive when the source sorts after the keyword, e.g. 'i' - '=' gives 44, so
                // the search moves to the upper half.
                return (l - r);
            }
        }
        return (0);
    }
    private char[] tokenBuffer;

    private int scanToken() {
        // if no character is set, read one
        if (currentChar == 0) {
            // After any token, currentChar already holds the next char, so only the first call
            // reads here.
            currentChar = readChar();
        }
        // reset the current token value
        tokenValue = null;
        // skip whitespace
        while ((currentChar == ' ')
                || (currentChar == '\t')
                || (currentChar == '\r')) {
            currentChar = readChar();
        }
        // '\r' was skipped as whitespace, so a CRLF line end gives one newline token; the char
        // after the newline is preloaded.
        if (currentChar == '\n') {
            currentChar = readChar();
            tokenType = TOKEN_NEWLINE;
            return (tokenType);
        }
        if (currentChar == TOKEN_EOF) {
            tokenType = TOKEN_EOF;
            return (tokenType);
        }
        // skip a comment up to the end of its line; the line's newline is the next token
        if (currentChar == '#') {
            while (currentChar != '\n' && currentChar != TOKEN_EOF) {
                currentChar = readChar();
            }
            return scanToken();
        }
        // tokenValue was reset above, so it stays null for keywords, operators, newlines and the
        // end marker.
        int matchedTokenType = -1;
        if (currentChar <= 127) {
            // read token depending on token class
            switch (charClass[currentChar]) {
                // if we have a word character then the a word is to be read
                case 1:
                    scanIdentifier();
                    break;
                // if we have a number character then a number is to be read
                case 2:
                    scanNumber();
                    break;
                // an operator or punctuation character
                case 3:
                    // Saved so a failed two-char match can put the lookahead char back.
                    int lookAheadPosition = position;
                    tokenBuffer[0] = (char) currentChar;
                    char next = (char) readChar();
                    // Both chars sit in tokenBuffer because matchKeyword compares from index 0.
                    tokenBuffer[1] = next;

                    if (next != NO_CHAR && next <= 127
                            && charClass[next] == 3) {
                        // try to match a two character operator
                        matchedTokenType = matchKeyword(tokenBuffer, 0, 2);
                    }
                    if (matchedTokenType == -1) {
                        // step back and try a single character operator
                        position = lookAheadPosition;
                        matchedTokenType = matchKeyword(tokenBuffer, 0, 1);
                    }
                    // otherwise the character itself is the token type
                    if (matchedTokenType == -1) {
                        // Unmatched punctuation uses its own char code as the type, which is why
                        // '(' gives 40 = TOKEN_LEFTROUND and ',' gives 44 = TOKEN_COMMA.
                        tokenType = currentChar;
                    } else {
                        tokenType = matchedTokenType;
                    }
                    currentChar = readChar();
                    break;
                // a quoted string
                case 4:
                    int i = 0;
                    currentChar = readChar();
                    // while there's no closing quotes found..
                    while (currentChar != NO_CHAR
                            && currentChar != '"') {
                        // escape sequences
                        if (currentChar == '\\') {
                            // Peeks at the char after the backslash; a known escape consumes it,
                            // while for an unknown one the backslash is dropped and the char kept,
                            // e.g. \q gives q.
                            switch (position >= source.length ? TOKEN_EOF : source[position]) {
                                case 'n':
                                    tokenBuffer[i++] = '\n';
                                    readChar();
                                    break;
                                case 't':
                                    tokenBuffer[i++] = '\t';
                                    readChar();
                                    break;
                                case 'r':
                                    tokenBuffer[i++] = '\r';
                                    readChar();
                                    break;
                                case '\\':
                                    tokenBuffer[i++] = '\\';
                                    readChar();
                                    break;
                                case '"':
                                    tokenBuffer[i++] = '"';
                                    readChar();
                                    break;
                            }
                        } else {
                            tokenBuffer[i++] = (char) currentChar;
                        }
                        currentChar = readChar();
                    }
                    // The value excludes both quotes and has escapes resolved, e.g. "a\tb" gives
                    // a, tab, b.
                    tokenValue = new String(tokenBuffer, 0, i);
                    if (currentChar == NO_CHAR) {
                        throw new ScriptException("Missing closing quote: \"" + tokenValue);
                    }
                    // Steps past the closing quote.
                    currentChar = readChar();
                    tokenType = TOKEN_STRING;
                    break;
                // any other char starts no token
                default:
                    throw new ScriptException("Unexpected character: " + (char) currentChar);
            }
        } else {
            scanIdentifier();
        }
        return (tokenType);
    }

    /**
     * Digits with one optional '.' part give a Double, otherwise an Integer: 3 gives Integer 3,
     * while 3.5 and 3. give Doubles; a leading '-' is a separate operator token.
     */
    private void scanNumber() {
        int i = 0;
        boolean isDouble = false;
        while ((currentChar >= '0')
                && (currentChar <= '9')) {
            tokenBuffer[i++] = (char) currentChar;
            currentChar = readChar();
        }
        if (currentChar == '.') {
            isDouble = true;
            tokenBuffer[i++] = (char) currentChar;
            currentChar = readChar();
            while ((currentChar >= '0')
                    && (currentChar <= '9')) {
                tokenBuffer[i++] = (char) currentChar;
                currentChar = readChar();
            }
        }
        String value = new String(tokenBuffer, 0, i);
        if (isDouble) {
            // read a double
            tokenType = TOKEN_DOUBLE_LITERAL;
            tokenValue = new Double(Double.parseDouble(value));
        } else {
            // read an int
            tokenType = TOKEN_INTEGER_LITERAL;
            // A value above 2147483647 throws NumberFormatException.
            tokenValue = new Integer(Integer.parseInt(value));
        }
    }

    /**
     * Names are letters only, so x1 scans as name x then integer 1; keywords match
     * case-sensitively, so If is a name.
     */
    private void scanIdentifier() {
        int i = 0;
        // Chars above 127 count as letters, as in scanToken.
        while (currentChar > 127 || charClass[currentChar] == 1) {
            tokenBuffer[i++] = (char) currentChar;
            currentChar = readChar();
        }
        int matchedTokenType = -1;
        // Keywords leave tokenValue null; only plain names carry their text.
        if ((matchedTokenType = matchKeyword(tokenBuffer, 0, i)) != -1) {
            tokenType = matchedTokenType;
        } else {
            tokenValue = new String(tokenBuffer, 0, i);
            tokenType = TOKEN_EXTERNAL;
            // Only a '(' or '[' right after the name, with no space, marks a call or an array.
            if (currentChar == '(') {
                tokenType = TOKEN_CALL;
            } // a call instruction is identified
            else if (currentChar == '[') {
                tokenType = TOKEN_ARRAY;
            } // an array instruction is identified
        }

    }
}
