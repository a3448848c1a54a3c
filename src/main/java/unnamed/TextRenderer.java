/*
 * Draws and measures strings with a bitmap font: a character's position in charTable picks its
 * width from glyphWidths and an 11 by 11 cell in a font image laid out 16 cells per row. loadFont
 * must run before anything else, because every lookup reads charTable and only loadFont fills it.
 * Measuring, truncation, wrapping and drawing all read row 2 of the width table, so measured and
 * drawn advances match. A backslash starts an escape: t, then decimal digits and a space, jumps to
 * that tab column, and wrapText also reads n as a line break.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 文字表示機能を提供するクラス */
public final class TextRenderer {

    /** 特殊文字のインデックス */
    private static final char PRINT_NONE = 144;
    /**
     * These constants are index values into charTable, not characters. An indexOfChar result equal
     * to one of them gets special handling instead of a glyph.
     */
    private static final char PRINT_FUNC = 145;
    private static final char PRINT_JPN = 146;
    private static final char PRINT_SKIP = 147;
    private static final char PRINT_FORCE_OFF = 148;
    /**
     * Means no glyph: returned for characters missing from charTable and assigned to the control
     * indices.
     */
    private static final int INVALID_INDEX = -1;

    /** 印字対象文字 */
    private static char[] charTable;

    /** 各文字の横幅（単位:ドット、0〜） */
    private static final int[][] glyphWidths = {
        {
            // フォント横幅
            7, 3, 6, 7, 7, 7, 7, 3, 3, 3, 6, 3, 5, 3, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 3, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 0, 0, 0, 0, 0
        },
        {
            8, 3, 6, 8, 8, 8, 8, 3, 4, 4, 7, 3, 5, 3, 8, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 7, 8, 7, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 5, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 5, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 8, 6, 0, 0, 0, 0, 0
        },
        {
            9, 3, 6, 9, 9, 9, 9, 3, 4, 4, 7, 3, 5, 3, 9, 9, 6, 9, 9, 9, 9, 8, 9, 9, 9, 3, 3, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 9, 9, 9, 9, 9, 7, 9, 9, 5, 8, 9, 7, 9, 9, 9, 9, 9, 9, 9, 7, 9, 9, 9, 9, 9, 9, 3, 9, 9, 9, 9, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 6, 0, 0, 0, 0, 0
        },
        {
            18, 6, 12, 18, 18, 18, 18, 6, 8, 8, 14, 6, 10, 6, 18, 18, 12, 18, 18, 18, 18, 8, 18, 18, 18, 6, 6, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 8, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 14, 18, 18, 10, 8, 18, 14, 18, 18, 18, 18, 18, 18, 18, 14, 18, 18, 18, 18, 18, 18, 6, 18, 18, 18, 18, 8, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 8, 8, 18, 12, 0, 0, 0, 0, 0
        },
    };

    /** 印字文字の読み込み */
    public static void loadFont() {
        if (charTable == null) {
            // A character's position in this string is its glyph index, so reordering it changes
            // both the width and the image cell of every later character.
            charTable = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00A1\u00A3\u00A9\u00AA\u00AB\u00BA\u00BB\u00BF\u00C0\u00C1\u00C2\u00C4\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D1\u00D2\u00D3\u00D4\u00D6\u00D9\u00DA\u00DB\u00DC\u00DF\u00E0\u00E1\u00E2\u00E4\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F6\u00F9\u00FA\u00FB\u00FC\u201C\u201E\u20AC*     \u0082\u200b\n\u00A0\u00AD".toCharArray();
        }
        GameMain.loadImage(18);
        GameMain.loadImage(19);
        GameMain.loadImage(20);
    }

    // -- 各種文字情報を求める  --

    /** 文字に対応するイメージを見つける（見つからなければ -1） */
    private static final int indexOfChar(char c) {
        // The first match wins, so a character listed more than once always maps to its first
        // index.
        char[] table = charTable;
        for (int k = 0; k < table.length; k++) {
            if (c == table[k]) {
                return k;
            }
        }
        return -1;
    }

    /** 文字の横幅 */
    public static final int charWidth(char c) {
        // PRINT_SKIP measures as the space at index 0, while other control indices and unknown
        // characters measure 0. Example: 'A' is index 29 and measures 9; '.' is index 13 and
        // measures 3.
        int index = indexOfChar(c);
        switch (index) {
            case PRINT_SKIP:
                index = 0;
                break;
            case PRINT_NONE:
            case PRINT_FUNC:
            case PRINT_JPN:
            case PRINT_FORCE_OFF:
                index = INVALID_INDEX;
                break;
        }
        int charWidth = 0;
        if (index != INVALID_INDEX) {
            charWidth = glyphWidths[2][index];
        }
        return charWidth;
    }

    /** 文字列の横幅 */
    public static final int textWidth(String s) {
        return measureWidth(s, 0, s.length());
    }

    /** 指定範囲の文字列の横幅（\t 指定はタブ位置として扱う） */
    public static final int measureWidth(String s, int start, int end) {
        int tx = 0;
        char c;
        int len = s.length();
        // end is clamped to the length, but start is not checked.
        if (end > len) end = len;
        int i = start;
        while (i < end) {
            // Ordinary characters add their width. A backslash turns the next character into an
            // escape code, and that character is never measured.
            if ((c = s.charAt(i)) != '\\') {
                int aw;
                if ((aw = charWidth(c)) > 0) {
                    tx = tx + aw;
                }
            } else {
                i = i + 1;
                c = s.charAt(i);
                switch (c) {
                    case 't': {
                        // Digits up to the next space form a column count. The width is then set
                        // to the count times the space width rather than added, so a
                        // backslash-t-12-space escape gives 108 whatever came before. The loop
                        // leaves i on the space, which the i++ below steps over.
                        int tabColumns = 0;
                        i = i + 1;
                        char c2 = s.charAt(i);
                        do {
                            tabColumns = tabColumns * 10 + (c2 - 48);
                            i = i + 1;
                        } while ((c2 = s.charAt(i)) != ' ');
                        tx = tabColumns * glyphWidths[2][0];
                        break;
                    }
                }
            }
            i++;
        }
        return tx;
    }

    /** 1文字分のセルの大きさ */
    public static final int getGlyphSize() {
        // drawStringRange clips each glyph with its own literal 11, so the two must change
        // together.
        return 11;
    }

    /** 行の高さ */
    public static final int getLineHeight() {
        // drawLines steps rows by its own literal 16, so the two must change together.
        return 16;
    }

    /** 最大幅を超える文字列を切り詰め、末尾に suffix を付ける */
    public static final String truncate(String text, int maxWidth, String suffix) {
        int textWidth;
        // Characters are trimmed from the end until the remaining width plus the suffix fits. Then
        // the suffix is written over the freed positions. With maxWidth 30, text AAAA (36) and
        // suffix "." (3), one A is dropped, giving AAA. at width 30.
        if ((textWidth = textWidth(text)) > maxWidth) {
            int suffixWidth = textWidth(suffix);
            int i, end;
            end = text.length();
            // The loop stops only when the sum fits, so the suffix by itself must not be wider
            // than maxWidth.
            while (textWidth + suffixWidth > maxWidth) {
                textWidth = textWidth - charWidth(text.charAt(end - 1));
                end = end - 1;
            }
            // Because the full text is copied and overwritten, setLength cuts any original
            // characters left after the suffix.
            StringBuffer sb = new StringBuffer(text);
            for (i = 0; i < suffix.length(); ++i) {
                if (end < sb.length()) {
                    sb.setCharAt(end, suffix.charAt(i));
                } else {
                    sb.append(suffix.charAt(i));
                }
                end++;
            }
            sb.setLength(end);
            return sb.toString();
        }
        // Text that already fits is returned without the suffix.
        return text;
    }

    // -- 文字の表示 --

    /** ビットマップフォントを用いて文字列を表示 */
    public static void drawString(String text, Graphics g, int tx, int ty, int imageId) {
        drawStringRange(text, g, tx, ty, imageId, 0, 0, 0, text.length());
    }

    /** 揃えを指定して表示 (0:左 1:右 2:中央) */
    public static void drawStringAligned(String text, Graphics g, int tx, int ty, int imageId, int align) {
        drawStringRange(text, g, tx, ty, imageId, align, 0, 0, text.length());
    }

    /** 文字列の指定範囲を表示 (揃え 0:左 1:右 2:中央) */
    public static void drawStringRange(String text, Graphics g, int tx, int ty, int imageId, int alignment, int letterSpacing, int fromIdx, int toIdx) {
        Image img;
        int[] r;
        char b;
        int i;
        int charIdx;
        int charX;
        int charW;
        int cropW;
        // クリップ矩形を保存
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Alignment uses the width of the whole text even when only fromIdx to toIdx is drawn.
        // Align 1 puts the right edge at tx; align 2 centers, so a 36-pixel text starts 18 left of
        // tx.
        switch (alignment) {
            case 1: {
                tx = tx - textWidth(text);
                break;
            }
            case 2: {
                tx = tx - (textWidth(text) >> 1);
                break;
            }
        }
        // Tab stops are measured from this aligned start, not from the current pen position.
        int origX = tx;
        img = GameMain.loadImage(imageId);
        r = glyphWidths[2];
        int cropH = 11;
        // toIdx is clamped to the text length; fromIdx is not checked.
        if (toIdx > text.length()) toIdx = text.length();

        for (i = fromIdx; i < toIdx; i++) {
            if ((b = text.charAt(i)) == '\\') {
                i = i + 1;
                switch (text.charAt(i)) {
                    case 't': {
                        int tabColumns = 0;
                        i = i + 1;
                        char c3 = text.charAt(i);
                        do {
                            tabColumns = tabColumns * 10 + (c3 - 48);
                            i = i + 1;
                        } while ((c3 = text.charAt(i)) != ' ');
                        // The digits are parsed as in measureWidth, the pen jumps to origX plus
                        // columns times the space width, and the loop's i++ skips the closing
                        // space.
                        tx = origX + tabColumns * r[0];
                        break;
                    }
                }
            } else {
                // Control indices draw nothing; PRINT_SKIP draws and advances as the space glyph
                // at index 0.
                switch (charIdx = indexOfChar(b)) {
                    case PRINT_NONE:
                    case PRINT_FUNC:
                    case PRINT_JPN:
                    case PRINT_FORCE_OFF:
                        charIdx = INVALID_INDEX;
                        break;
                    case PRINT_SKIP:
                        charIdx = 0;
                        break;
                }
                if (charIdx != INVALID_INDEX) {
                    charW = r[charIdx];
                    // 横幅>0 なら文字の表示・文字間隔分の横ずらし
                    if (charW > 0) {
                        // The index splits into a column (low 4 bits) and a row (the rest). The
                        // whole image is drawn shifted so that cell lands at tx, ty, and the clip
                        // hides everything else. Example: 'A' at index 29 is column 13, row 1, so
                        // the image is drawn at tx - 143, ty - 11.
                        charX = charIdx & 0xf;
                        charIdx = charIdx >> 4;
                        cropW = 11;
                        g.clipRect(tx, ty, cropW, cropH); // 領域指定
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage(img, tx - charX * cropW, ty - charIdx * cropH, 20); // 文字表示
                        // Restoring after every glyph stops the next clipRect from intersecting
                        // the previous glyph's cell.
                        g.setClip(clipX, clipY, clipW, clipH); // 領域解除
                        // The pen advances by the table width plus letterSpacing, not by the
                        // 11-pixel cell, so narrow glyphs sit closer than the cell size.
                        tx = tx + charW + letterSpacing;
                    }
                }
            }
        }
    }

    /** 複数行の文字列を画面の指定座標に表示する */
    public static void drawLines(String[] lines, int startLine, int pixelOffset, Graphics g, int tx, int ty, int viewHeight, int lngMax, int imageId, boolean eightCharItalic) {
        int lineCount;
        // The visible line count is (lngMax + 5) / 16, so lngMax 59 gives 4. A nonzero pixelOffset
        // lifts the block by that many pixels and adds one line to fill the gap at the bottom.
        lngMax = lngMax + 5;
        lineCount = lngMax / 16;
        if (pixelOffset != 0) {
            // スクロール有り
            ty = ty - pixelOffset;
            lineCount++;
        }

        int minLen;
        int endLine;
        minLen = lines.length - startLine;
        // Drawing stops at whichever ends first, the lines left from startLine or the visible
        // count; a startLine past the end draws nothing.
        endLine = Math.min(minLen, lineCount);

        int i = 0;
        while (i < endLine) {
            int x = tx;
            // 中央揃え
            if (eightCharItalic) {
                // Subtraction happens before the shift, so viewHeight 120 and a 36-pixel line give
                // x = tx + 42.
                x = tx + (viewHeight - textWidth(lines[startLine]) >> 1);
            }
            // 文字列を表示
            drawString(lines[startLine], g, x, ty, imageId);
            // 次の行へ
            ty = ty + 16;
            startLine++;
            i++;
        }
    }

    /** 長い文字列をウィンドウの横幅に合わせて、適正な位置で折り返す */
    public static String[] wrapText(String lines, int maxWidth) {
        char c;
        char c2;
        int idx, ww, pos, lineIdx, width, lastBreak, lineStart, lineCount, breakAfter, skip, len;
        // Both passes run the same break logic: the first counts lines to size the array and the
        // second cuts them. A change to one loop must be made to the other, or the counted size
        // will not match the lines cut.
        int[] r = glyphWidths[2];

        // 1回目: 行数を数える
        len = lines.length();
        lineStart = 0;
        width = 0;
        lastBreak = 0;
        lineCount = 0;
        pos = 0;
        // Example with maxWidth 27 and "AA AA": A, A and the space fill 27 exactly, with lastBreak
        // 2. The next A overflows, so the first line is AA and pos resumes at 3. The remaining AA
        // is added after the loop, giving two lines.
        while (pos < len) {
            int needBreak = 0;
            breakAfter = 0;
            skip = 0;

            // "\n" の2文字は改行として扱う
            if ((c = lines.charAt(pos)) == '\\' && lines.charAt(pos + 1) == 'n') {
                // skip lets a break taken on this newline step past both characters of the escape.
                skip = 1;
                c = '\n';
            }

            // Characters missing from charTable get index -1 and zero width, so they stay in the
            // line without creating break points.
            idx = indexOfChar(c);
            ww = 0;
            switch (idx) {
                case INVALID_INDEX:
                    break;
                // A space is a break point unless it is the last character or is followed by ? or
                // !, which keeps that mark on the line of the word before it. The cases fall
                // through: a space and PRINT_SKIP both take the space width, and PRINT_JPN sets
                // breakAfter and, like the other control indices, marks a break point of zero
                // width.
                case 0:
                    if (pos + 1 < len && (c2 = lines.charAt(pos + 1)) != '?' && c2 != '!') {
                        needBreak = 1;
                    }
                case PRINT_SKIP:
                    idx = 0;
                default:
                    ww = r[idx];
                    break;
                case PRINT_JPN:
                    breakAfter = 1;
                case PRINT_NONE:
                case PRINT_FUNC:
                case PRINT_FORCE_OFF:
                    needBreak = 1;
                    break;
            }

            if (width + ww <= maxWidth && breakAfter == 0) {
                // A space at the very start of a line adds no width.
                if (width > 0 || idx != 0) {
                    width = width + ww;
                }
                if (needBreak != 0) {
                    // lastBreak keeps the latest fitting break point; it is used only when it lies
                    // after lineStart.
                    lastBreak = pos;
                }
                ++pos;
            } else {
                // On overflow at an ordinary character, the line ends at the last break point in
                // this line and resumes after it, dropping that space. Without one, the line is
                // cut at pos and the overflowing character starts the next line. A break-point or
                // breakAfter character instead ends the line before itself and is dropped.
                if (breakAfter == 0 && needBreak == 0) {
                    if (lastBreak > lineStart) {
                        pos = lastBreak + 1;
                    }
                } else {
                    pos = pos + 1 + skip;
                }
                lineStart = pos;
                width = 0;
                ++lineCount;
            }
        }
        // Characters left after the last cut form a final line; text ending exactly at a cut adds
        // none.
        if (pos > lineStart) {
            ++lineCount;
        }

        // An empty string yields an empty array.
        String[] titleText = new String[lineCount];

        // 2回目: 各行を切り出す
        lineStart = 0;
        width = 0;
        lastBreak = 0;
        lineIdx = 0;
        pos = 0;
        while (pos < len) {
            int needBreak = 0;
            breakAfter = 0;
            skip = 0;

            if ((c = lines.charAt(pos)) == '\\' && lines.charAt(pos + 1) == 'n') {
                skip = 1;
                c = '\n';
            }

            idx = indexOfChar(c);
            ww = 0;
            switch (idx) {
                case INVALID_INDEX:
                    break;
                case 0:
                    if (pos + 1 < len && (c2 = lines.charAt(pos + 1)) != '?' && c2 != '!') {
                        needBreak = 1;
                    }
                case PRINT_SKIP:
                    idx = 0;
                default:
                    ww = r[idx];
                    break;
                case PRINT_JPN:
                    breakAfter = 1;
                case PRINT_NONE:
                case PRINT_FUNC:
                case PRINT_FORCE_OFF:
                    needBreak = 1;
                    break;
            }

            if (width + ww <= maxWidth && breakAfter == 0) {
                if (width > 0 || idx != 0) {
                    width = width + ww;
                }
                if (needBreak != 0) {
                    lastBreak = pos;
                }
                ++pos;
            } else {
                if (breakAfter == 0 && needBreak == 0) {
                    // These cuts mirror the position updates of the first pass, including the
                    // unchanged pos on a hard cut.
                    if (lastBreak <= lineStart) {
                        titleText[lineIdx] = lines.substring(lineStart, pos);
                    } else {
                        titleText[lineIdx] = lines.substring(lineStart, lastBreak);
                        pos = lastBreak + 1;
                    }
                } else {
                    titleText[lineIdx] = lines.substring(lineStart, pos);
                    pos = pos + 1 + skip;
                }
                lineStart = pos;
                width = 0;
                ++lineIdx;
            }
        }
        if (pos > lineStart) {
            titleText[lineIdx] = lines.substring(lineStart, pos);
        }
        return titleText;
    }
}
