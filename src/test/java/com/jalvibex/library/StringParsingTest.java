package com.jalvibex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringParsingTest {
    @Test
    public void skipSpacesGivesTheNextCharacterEvenTheLastAndNullAfterOnlySpaces() {
        assertEquals(Character.valueOf('d'), StringParsing.skipSpaces("x  d".toCharArray(), 1));
        assertNull(StringParsing.skipSpaces("x  ".toCharArray(), 1));
    }
}
