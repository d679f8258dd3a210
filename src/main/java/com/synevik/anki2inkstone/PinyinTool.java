package com.synevik.anki2inkstone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns tone-marked pinyin into the numbered pinyin of Inkstone lists: nǚrén becomes nv3ren2 and
 * wǒmen wo3men5. Numbered pinyin passes unchanged.
 */
public class PinyinTool {
    // Four marked forms of each vowel in tone order, matching the vowels of PLAIN.
    private static final String MARKED = "āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜĀÁǍÀĒÉĚÈĪÍǏÌŌÓǑÒŪÚǓÙǕǗǙǛ";
    /**
     * MARKED index i gives tone i%4+1 and vowel PLAIN[i/4]. For example, ǚ at 22 gives tone 3 and
     * v.
     */
    private static final String PLAIN = "aeiouvAEIOUV";
    private static final String VOWEL = "[aeiouvü" + MARKED + "]";
    // An optional initial, the vowels, then n, ng or r only where no vowel follows.
    private static final Pattern SYLLABLE = Pattern.compile("(?:[zcs]h|[b-df-hj-np-tw-z])?" + VOWEL + "+(?:ng|n|r)?(?!" + VOWEL + ")",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    public static String convert(String pinyin) {
        Matcher matcher = SYLLABLE.matcher(pinyin);
        StringBuffer numbered = new StringBuffer();
        while (matcher.find()) {
            StringBuilder syllable = new StringBuilder();
            // Stays 5, the neutral tone, when no vowel is marked. With two marks, the last one
            // wins.
            int tone = 5;
            for (char c : matcher.group().toCharArray()) {
                int i = MARKED.indexOf(c);
                if (i >= 0) {
                    tone = i % 4 + 1;
                    c = PLAIN.charAt(i / 4);
                }
                syllable.append(c == 'ü' ? 'v' : c == 'Ü' ? 'V' : c);
            }
            // An unmarked syllable already followed by a digit gets no tone, so ni3 stays ni3.
            boolean digitFollows = matcher.end() < pinyin.length() && Character.isDigit(pinyin.charAt(matcher.end()));
            if (tone != 5 || !digitFollows) {
                syllable.append(tone);
            }
            matcher.appendReplacement(numbered, syllable.toString());
        }
        matcher.appendTail(numbered);
        return numbered.toString();
    }
}
