/*
 * Checks that CsvLexer gives the same tokens when its buffer is shorter than the input, rendering
 * text as itself, delimiters as '|' and newlines as '/'.
 */
package org.lorratra.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CsvLexerTest {

    private static String tokens(int length, String csv) throws Exception {
        // Comma delimiter, double-quote quoting and backslash escape; the buffer length comes from
        // the caller.
        var lexer = new CsvLexer(new char[length], ',', '"', '\\');
        lexer.setReader(new StringReader(csv));
        var sb = new StringBuilder();
        int t;
        while ((t = lexer.next()) != CsvLexer.END) {
            switch (t) {
                case CsvLexer.TEXT -> lexer.token(sb);
                case CsvLexer.DELIMITER -> sb.append('|');
                case CsvLexer.NEWLINE -> sb.append('/');
            }
        }
        return sb.toString();
    }

    @Test
    public void tokenizesInSeveralPieces() throws Exception {
        // CRLF and a lone CR each count as one newline, and \" gives a literal quote; the expected
        // string has a delimiter token before each newline but none at the end of input.
        assertEquals("a|b,c|/d\"e|f|/longer text|/g", tokens(6, "a,\"b,c\"\r\n\"d\\\"e\",f\nlonger text\rg"));
        // A delimiter or newline inside quotes that starts a newly read piece stays text.
        assertEquals("abc,def\ng|/", tokens(4, "\"abc,def\ng\"\n"));
    }
}
