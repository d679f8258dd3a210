/*
 * Checks that tone marks become digits after their syllable, unmarked syllables get 5, ü becomes
 * v, capitals and spaces stay, and numbered pinyin is left as it is.
 */
package com.synevik.anki2inkstone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PinyinToolTest {
    @Test
    public void marksBecomeNumbersAndNumberedPinyinStays() {
        assertEquals("nv3ren2", PinyinTool.convert("nǚrén"));
        assertEquals("wo3men5", PinyinTool.convert("wǒmen"));
        assertEquals("bu2 ke4qi4", PinyinTool.convert("bú kèqì"));
        assertEquals("Zhong1guo2", PinyinTool.convert("Zhōngguó"));
        assertEquals("er2zi5", PinyinTool.convert("érzi"));
        assertEquals("fan1gan4", PinyinTool.convert("fāngàn"));
        assertEquals("lv4", PinyinTool.convert("lü4"));
        assertEquals("ni3 hao3", PinyinTool.convert("ni3 hao3"));
    }
}
