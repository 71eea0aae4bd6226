package org.lorratra.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CsvLexerTest {

    @Test
    public void tokenizesInSeveralPieces() throws Exception {
        var lexer = new CsvLexer(new char[6], ',', '"', '\\');
        lexer.setReader(new StringReader("a,\"b,c\"\r\n\"d\\\"e\",f\nlonger text\rg"));
        var sb = new StringBuilder();
        int t;
        while ((t = lexer.next()) != CsvLexer.END) {
            switch (t) {
                case CsvLexer.TEXT -> lexer.token(sb);
                case CsvLexer.DELIMITER -> sb.append('|');
                case CsvLexer.NEWLINE -> sb.append('/');
            }
        }
        assertEquals("a|b,c|/d\"e|f|/longer text|/g", sb.toString());
    }
}
