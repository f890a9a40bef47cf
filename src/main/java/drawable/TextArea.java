/*
 * Parses a string containing '$' escape codes into runs of glyphs and image frames that share one
 * packed attribute word, wraps those runs into lines inside horizontal bands taken from a break
 * list, aligns the lines and renders them. The constructor does the whole layout: one loop fills
 * flags, indices and ranges; a second calls layoutRun for each run to fill lines, lineInfo and
 * texts; a third calls alignLine on groups of segments. Every entry in lines is four ints per
 * segment, and alignLine, buildHitAreas, drawText and drawImages all read that layout. Weighted
 * runs become HitArea buttons that draw and call script handlers from draw, using the static
 * scratch object that all instances share.
 */
package drawable;

import adapter.AdaGL;

import common.ScriptObj;
import common.Toolkit;

import core.NumVector;
import core.ObjVector;

import engine.FontRenderer;
import engine.ImageSprite;
import engine.RenderContext;
import engine.ShaderManager;

public final class TextArea {
	/**
	 * One clickable button over a weighted text segment: lineIndex holds the run's weight minus
	 * one, line is the layout line, x the segment's left edge and index the segment's text width.
	 */
	private final class HitArea {
		public Button2 surface;
		public int lineIndex;
		public int line;
		public int x;
		public int index;

		public void drawAndDispatch(int startLine, int endLine) {
			if (line < startLine || line >= endLine || handler == null)
				return;

			int state = surface.handleInput(RenderContext.getVm().isActiveTop());
			int y = (line - startLine) * lineHeight - (lineHeight - areaHeight) / 2;
			surface.render(x - 12, y - 4, true);
			// 3: pressed, 2: released
			if (state == 3) {
				TextArea.this.getElement(scratch, 0).setNum(lineIndex);
				TextArea.this.getElement(scratch, 1).set(data);
				RenderContext.callScript(handler, scratch);
			} else if (state == 2)
				Button2.releaseActive();

			// extraHandler runs on every draw while the area's line is visible, whatever the
			// button state, and gets the weight index, data, position and text width.
			if (extraHandler == null)
				return;

			TextArea.this.getElement(scratch, 0).setNum(lineIndex);
			TextArea.this.getElement(scratch, 1).set(data);
			TextArea.this.getElement(scratch, 2).setNum(x);
			TextArea.this.getElement(scratch, 3).setNum(y);
			TextArea.this.getElement(scratch, 4).setNum(index);
			RenderContext.callScript(extraHandler, scratch);
		}
	}

	private ScriptObj data;
	private String handler;
	private String extraHandler;

	/**
	 * One list per weight value, indexed by weight minus one; stays null when no visible character
	 * carried a weight.
	 */
	private ObjVector[] hitAreas;

    /**
     * Per layout line, four ints per segment: x; then for text the packed extractAlign/decodeWidth
     * word, the texts index and (width | weight << 16) or 0; for an image the y offset, the
     * negated image code and its width.
     */
    private ObjVector lines = new ObjVector();
    /**
     * One string per text segment, prefixed with char 0, or '#' for weighted runs, when it is not
     * empty.
     */
    private ObjVector texts = new ObjVector();
    private String fontName;
    private int fontId;

    private int lineHeight;
    private int sheetId;
    private int areaHeight;
    /**
     * The last break value, or the widest laid-out line when that is zero; draw uses it as the
     * horizontal size.
     */
    private int extent;

    private int style;

    /**
     * Five argument slots reused for every handler call of every instance.
     */
    private static ScriptObj scratch;
    static {
        scratch = new ScriptObj(new ObjVector());
        for (int i = 0; i < 5; i++)
            scratch.getAry().append(new ScriptObj());
    }

    public TextArea(final String text, final ScriptObj lineBreak, final int lineHeight,
    		final int textSheetId, final int areaHeight, final int width) {
        this(text, null, lineBreak, lineHeight, textSheetId, areaHeight, width, 0, 0);
    }

    public TextArea(final String text, final String fontName, final ScriptObj lineBreak, final int lineHeight,
    		final int sheetId, final int areaHeight, int width, int style, final int scrollWidth) {
        // Type 5 reads a list of break positions; any other type gives [0, n], where n is the
        // number for type 2 and 0 otherwise. Each adjacent pair bounds one level's band and the
        // last entry is the right edge for level 0.
        final int type = lineBreak.type();
        this.fontName = fontName;

        int[] breaks;
        if (type == 5) {
        	final ObjVector ary = lineBreak.getAry();
        	breaks = new int[ary.size()];
        	for (int i = 0; i < ary.size(); i++) {
        		final ScriptObj step = (ScriptObj)ary.get(i);
        		breaks[i] = step.getNum();
        	}
        } else {
        	breaks = new int[2];
        	breaks[0] = 0;
        	breaks[1] = type == 2 ? lineBreak.getNum() : 0;
        }

        this.lineHeight = lineHeight;
        this.sheetId = sheetId;
        this.areaHeight = areaHeight;
        this.style = style;
        extent = breaks[breaks.length-1];
        // A zero extent means no width limit: 0x7FFF becomes the right edge, which alignLine
        // skips, and each line is areaHeight tall.
        if (extent == 0) {
        	breaks[1] = 0x7FFF;
        	this.lineHeight = this.areaHeight;
        }
        int extraChars;
        if (fontName != null)
            extraChars = ImageSprite.loadImage(fontName).getFrameCount();
        else
        	extraChars = 0;
        // alignBase is scrollWidth rounded down to even and curAlign starts at the remainder, so
        // the packed align field starts equal to scrollWidth; scrollWidth 5 gives 4 + 1.
        final int alignBase = scrollWidth / 2 * 2;
        // flags and indices grow in step, one packed word and one code per visible character or
        // image; ranges holds run boundaries into flags, with -1 marking a forced line break.
        final NumVector flags = new NumVector(text.length());
        final NumVector indices = new NumVector(flags.size());
        final NumVector ranges = new NumVector();
        ranges.append(0);

        final ObjVector lineInfo = new ObjVector();

        int lastWidth = width;
        int curWidth = lastWidth;
        int curAlign = scrollWidth - alignBase;
        int lastAlign = curAlign;

        int maxWeight = 0;
        int curStyle = 0;

        int lastWeight = 0;
        int curWeight = 0;

        int lastImgFlag = 0;

        int curLevel = 0;
        int lastLevel = 0;

        // Each lettered code reads a two-character argument after the letter and skips it with i
        // += 2; a '$' at the very end yields 0 and falls to the hidden default.
        for (int i = 0; i < text.length(); i++) {
            char charCode = text.charAt(i);
            boolean visible;
            int imgFlag = 0;
            if (charCode == '$') {
                charCode = ++i < text.length() ? text.charAt(i) : 0;
                switch (charCode) {
                case '$':
                    visible = true;
                    break;

                case 'A':
                case 'a':
                    // Only the first $A after a reset counts; $N and $T clear curStyle.
                    if (curStyle == 0)
                        curStyle = Toolkit.stringToInt(text, i + 1, i + 3);
                    i += 2;
                    visible = false;
                    break;

                case 'C':
                case 'c':
                    curWidth = Toolkit.stringToInt(text, i + 1, i + 3);
                    if (curWidth >= 0) {
                        // keep the previous value so a negative code can restore it
                        if (curWidth != lastWidth)
                            width = lastWidth;
                    } else {
                        curWidth = width;
                    }
                    i += 2;
                    visible = false;
                    break;

                case 'I':
                case 'i':
                    // The argument plus one is kept as the code, so frame 0 becomes 1; codes
                    // outside 1..extraChars are dropped.
                    charCode = (char)(Toolkit.stringToInt(text, i + 1, i + 3) + 1);
                    if (charCode > 0 && charCode <= extraChars) {
                        visible = true;
                        imgFlag = 1;
                    } else
                        visible = false;
                    i += 2;
                    break;

                case 'N':
                case 'n':
                    // With no flags yet closeRun appends nothing, so a second $N would sit right
                    // after the previous -1; the 0,0 pair keeps one boundary between markers so
                    // the layout loop advances a line for each $N.
                    closeRun(flags, ranges);
                    if (ranges.get(ranges.size() - 1) == -1) {
                        ranges.append(0);
                        ranges.append(0);
                    }

                    ranges.append(-1);
                    curStyle = 0;
                    visible = false;
                    break;

                case 'E':
                case 'e':
                    // Stored plus one so that 0 means no weight.
                    curWeight = Toolkit.stringToInt(text, i + 1, i + 3) + 1;
                    i += 2;
                    // the same code again closes the current one
                    if (curWeight == lastWeight)
                        curWeight = 0;
                    visible = false;
                    break;

                case 'F':
                case 'f':
                    fontId = Toolkit.stringToInt(text, i + 1, i + 3);
                    i += 2;
                    visible = false;
                    break;

                case 'S':
                case 's':
                    curAlign = Toolkit.stringToInt(text, i + 1, i + 3);
                    i += 2;
                    visible = false;
                    break;

                case 'T':
                case 't':
                    curLevel = Toolkit.stringToInt(text, i + 1, i + 3) + 1;
                    i += 2;
                    curStyle = 0;
                    visible = false;
                    break;

                default:
                    visible = false;
                    break;
                }
            } else
                visible = true;

            if (visible) {
                if (curWeight > maxWeight)
                    maxWeight = curWeight;

                // Example: align field 1, level 2, style 1, weight 3, width 10 packs to 65536 +
                // 4096 + 512 + 192 + 10 = 70346.
                int flag = (alignBase + curAlign) << 16 | (imgFlag << 15) | (curLevel << 11) |
                    (curStyle << 9) | (curWeight << 6) | curWidth;
                // A change of image flag, level, width, weight or align starts a new run; a style
                // change alone does not.
                if (lastImgFlag != imgFlag || lastLevel != curLevel ||
                        lastWidth != curWidth || lastWeight != curWeight || lastAlign != curAlign) {
                    closeRun(flags, ranges);

                    // images never share a run, so an image always differs from this marker
                    lastImgFlag = imgFlag > 0 ? -1 : 0;
                    lastLevel = curLevel;
                    lastAlign = curAlign;
                    lastWidth = curWidth;
                    lastWeight = curWeight;
                }

                flags.append(flag);
                indices.append(charCode);
            }
        }

        // Closes the last run so the final boundary is flags.size().
        closeRun(flags, ranges);

        // Carries the current line index and x offset into layoutRun and back out.
        final int[] width2 = new int[2];

        int startLine = 0;
        int level = 0;
        int max = 0;
        int levelStart = 0;
        int widest = 0;
        // Walks adjacent boundary pairs: a pair ending in -1 is skipped, one starting at -1
        // advances startLine, and any other pair is laid out as one run.
        for (int i = 0; i < ranges.size() - 1; i++) {
            if (ranges.get(i + 1) == -1)
                continue;

            if (ranges.get(i) < 0) {
                startLine++;
                max = 0;
            } else {
                int j = i;
                while (ranges.get(j) < 0)
                    j++;
                final int start = ranges.get(j);

                int k = i + 1;
                while (ranges.get(k) < 0)
                    k++;
                final int end = ranges.get(k);

                // The band comes from the level of the run's first flag; level 0 spans breaks[0]
                // to the last break. With breaks [0,200,400], level 2 gives left 200 and right
                // edge 400.
                final int width3 = decodeLevel(flags.get(ranges.get(i)));
                int left;
                int lineWidth;
                if (width3 > 0) {
                	left = breaks[width3 - 1];
                	lineWidth = breaks[width3];
                } else {
                	left = breaks[0];
                	lineWidth = breaks[breaks.length - 1];
                }

                // Moving to a higher level from a nonzero level returns to the line where the
                // previous level began, so bands sit side by side; any other change starts below
                // all existing lines.
                if (level != width3) {
                	if (level < width3 && level != 0)
                		startLine = levelStart;
                	else
                		startLine = lines.size();

                	level = width3;
                	levelStart = startLine;
                	max = 0;
                }

                width2[0] = startLine;
                width2[1] = max;
                layoutRun(flags, indices, lineInfo, width2, start, end, left, lineWidth);
                max = width2[1];
                if (max > widest)
                	widest = max;
                startLine = width2[0];
            }
        }

        if (extent == 0)
        	extent = widest;

        // lineInfo holds two ints per segment, the stored style value and left << 16 | right edge,
        // so consecutive segments with the same band word are aligned together.
        for (int i = 0; i < lines.size(); i++) {
        	final NumVector line = (NumVector)lineInfo.get(i);
        	if (line.size() == 0)
        		continue;

        	int j = 0;
        	int s = 2;
        	while (s < line.size() - 1) {
        		if (line.get(s + 1) != line.get(j + 1)) {
        			alignLine(line, i, j, s);
        			j = s;
        		} else
        			s += 2;
        	}

        	if (j != s)
        		alignLine(line, i, j, s);
        }

        if (maxWeight > 0)
        	buildHitAreas(maxWeight);
	}

    private int extractAlign(int value) {
    	return value >> 16 & 0x0003;
    }

    /**
     * Returns how many chars of text to keep. Example: "ab cd" returns 3, keeping "ab "; no space,
     * ';', ',' or char above 384 gives 0; a last char above 384 gives -1, meaning break right
     * before the new char.
     */
    private int findBreak(StringBuffer text) {
        if (text.length() > 0 && text.charAt(text.length() - 1) > 384)
            return -1;

        for (int i = text.length() - 1; i >= 0; i--) {
            switch (text.charAt(i)) {
            case ' ':
            case ';':
            case ',':
                return i + 1;
            }

            if (text.charAt(i) > 384)
                return i + 1;
        }

        return 0;
    }

    private ScriptObj getElement(ScriptObj obj, int i) {
		return (ScriptObj)obj.getAry().get(i);
	}

    /**
     * start and end are pair indices into lineInfo, end exclusive, and the style value picks the
     * alignment. Pairs 0..6 map to segments at 0, 4 and 8 in lines. delta runs from the first x to
     * the end of the last segment, measured from its text or taken from an image's stored width;
     * centring 100 units in a band of 300 shifts by 100.
     */
    private void alignLine(final NumVector lineInfo, int index, int start, int end) {
    	final int lineData = lineInfo.get(start + 1);
    	final int align = lineInfo.get(start);
    	if (align == ALIGN_LEFT)
    		return;

    	int width = lineData & 0xFFFF;
    	if (width == 0x7FFF)
    		return;

    	final int offset = lineData >> 16;
    	end = end / 2 * 4 - 4;
    	start = start / 2 * 4;

    	final NumVector line = (NumVector)lines.get(index);
    	final int left = line.get(start);
    	final int right = line.get(end);
    	final int src = line.get(end + 2);

    	int shift = 0;
    	int delta = right - left + (src >= 0 ? Math.round(FontRenderer.getFont(fontId).measure((String)texts.get(src), 0, areaHeight)) : line.get(end + 3));
    	width -= offset;
    	if (align == ALIGN_CENTER)
    		shift = (width - delta) / 2;
    	else if (align == ALIGN_RIGHT)
    		shift = width - delta;

    	for (int i = start; i <= end; i += 4)
    		line.set(i, line.get(i) + shift);
    }

    /**
     * After a -1 marker the boundary before it is repeated so the next run has a start; "ab$Ncd"
     * yields [0,2,-1,2,4].
     */
    private void closeRun(NumVector flags, NumVector ranges) {
        if (flags.size() == 0)
            return;

        final boolean opened = ranges.size() > 1 && ranges.get(ranges.size() - 2) != flags.size();
        final boolean closed = ranges.get(ranges.size() - 1) == -1;
        if (opened && closed)
            ranges.append(ranges.get(ranges.size() - 2));
        ranges.append(flags.size());
    }

    /**
     * width[0] is the line index and width[1] the x offset within the band; level is the band's
     * left edge and lineWidth its absolute right edge, so fits are tested against left + x.
     */
    private void layoutRun(NumVector flags, NumVector indices, ObjVector lineInfo, int[] width, int start, int end, int level, int lineWidth) {
    	while (width[0] >= lines.size()) {
    		lines.append(new NumVector());
    		lineInfo.append(new NumVector());
    	}

    	final NumVector line = (NumVector)lines.get(width[0]);
    	final NumVector metrics = (NumVector)lineInfo.get(width[0]);

    	// An image is always a one-element run; it moves to the next line when it overflows and
    	// something already sits on the current line.
    	if (end - start == 1 && decodeFlag(flags.get(start)) > 0) {
    		final ImageSprite img = ImageSprite.loadImage(fontName);
    		final int frame = indices.get(start) - 1;
    		final int edge = (int)img.getFrameOffsetX(frame);
    		final int step = (int)img.getFrameOffsetY(frame);
    		if (width[1] + level + edge > lineWidth && width[1] > 0) {
    			width[0]++;
    			width[1] = 0;
    			layoutRun(flags, indices, lineInfo, width, start, end, level, lineWidth);
    			return;
    		}

    		metrics.append(decodeStyle(flags.get(start)));
    		metrics.append(level << 16 | lineWidth);
    		line.append(width[1] + level);
    		width[1] += edge;
    		line.append((areaHeight - step) / 2);
    		line.append(-indices.get(start));
    		line.append(edge);

    		return;
    	}

    	// This word, not the run's weight, is what drawText splits into level and width.
    	final int weight = extractAlign(flags.get(start)) << 16 | decodeWidth(flags.get(start));
        final FontRenderer font = FontRenderer.getFont(fontId);
        final float scaled_areaHeight = (float)areaHeight / font.getBaseSize();
        float lineOffset = width[1];

        StringBuffer sb = new StringBuffer();
        int i2 = 0;
        float baseline = 0.0f;
        int i;
        for (i = start; i < end; i++) {
        	int index = indices.get(i);
        	// A space that would start a line is dropped.
        	if (index != ' ' || i != start || lineOffset != 0) {
        		float oldWidth = lineOffset;

        		float letterWidth = font.charWidth(index) * scaled_areaHeight;
        		// Wraps only when something is already on the line; the listed code points never
        		// start a wrap and may run past the edge.
        		if ((sb.length() > 0 || lineOffset != 0) && level + lineOffset + letterWidth > lineWidth && (index != 12289 && index != 65307 && index != 65292 && index != 12290 && index != 59 && index != 44 && index != 46)) {
        			int s = findBreak(sb);
        			// No break point, and even the run's own text would not fit from the band
        			// start: break right at this char instead of moving the whole run down.
        			if (s == 0 && level + baseline + letterWidth >= lineWidth)
        				s = -1;

        			// s == 0 here moves the whole run to the next line; otherwise the text is cut
        			// back to the break and both widths are restored from the buffers.
        			if (s > -1) {
        				sb.delete(s, sb.length());
        				lineOffset = charOffsets[s];
        				baseline = charExtents[s];
        				i = start + s;
        			}

        			break;
        		} else {
	        		// These are static buffers shared by all instances, grown when a run needs
	        		// more room.
	        		if (i2 == charOffsets.length) {
	        			charOffsets = grow(charOffsets);
	        			charExtents = grow(charExtents);
	        		}
	        		charOffsets[i2] = lineOffset;
	        		charExtents[i2] = baseline;
	        		i2++;

	        		sb.append((char)index);
	        		lineOffset = oldWidth + letterWidth;
	        		baseline = baseline + letterWidth;
        		}
        	}
        }

        metrics.append(decodeStyle(flags.get(start)));
        metrics.append(level << 16 | lineWidth);
        line.append(level + width[1]);
        line.append(weight);
        line.append(texts.size());

        // For weighted runs the fourth slot packs the run's text width below the weight, which
        // buildHitAreas unpacks.
        final int s = decodeWeight(flags.get(start));
        if (s > 0)
	        line.append((int)baseline | s << 16);
        else
	        line.append(0);

        if (sb.length() > 0) {
        	if (s <= 0)
        		sb.insert(0, (char)0);
        	else
        		sb.insert(0, '#');
        }
        texts.append(sb.toString());

        // The rest of the run continues at x 0 on the next line.
        if (i < end) {
            width[0]++;
            width[1] = 0;
            layoutRun(flags, indices, lineInfo, width, i, end, level, lineWidth);
            return;
        }
        // Only reached when the whole run fit, so the next run continues after it on the same
        // line.
        width[1] = (int)lineOffset;
    }

    private static float[] grow(final float[] src) {
    	final float[] grown = new float[src.length * 2];
    	System.arraycopy(src, 0, grown, 0, src.length);
    	return grown;
    }

    /**
     * Bit layout read back from the flag word: bit 15 image, bits 11-14 level, 9-10 style, 6-8
     * weight, 0-5 width.
     */
    private int decodeFlag(int flags) {
    	return flags >> 15 & 0x0001;
    }

    private int decodeLevel(int flags) {
    	return flags >> 11 & 0x000F;
    }

    private int decodeStyle(int flags) {
    	return flags >> 9 & 0x0003;
	}

    private int decodeWeight(int flags) {
		return flags >> 6 & 0x0007;
	}

    private int decodeWidth(int flags) {
		return flags & 0x003F;
	}

    /**
     * Creates one HitArea per text segment with a positive weight, filed under weight minus one;
     * image segments and unweighted runs are skipped.
     */
    private void buildHitAreas(final int actions) {
    	hitAreas = new ObjVector[actions];
    	for (int i = 0; i < lines.size(); i++) {
			final NumVector line = (NumVector)lines.get(i);
			for (int index = 0; index < line.size(); index += 4) {
				int res = line.get(index + 2);
				int data = line.get(index + 3);
				if (res < 0 || data <= 0)
					continue;

				int offset = (data >> 16) - 1;
				data = data & 0xFFFF;
				ObjVector array = hitAreas[offset];
				if (array == null) {
					array = new ObjVector();
					hitAreas[offset] = array;
				}
				HitArea ha = new HitArea();
				ha.lineIndex = offset;
				ha.line = i;
				ha.x = line.get(index);
				ha.index = data;
				// The button is 24 wider and 8 taller than the segment, matching the -12 and -4
				// offsets used when drawing.
				ha.surface = new Button2(data += 24, lineHeight + 8, 0);
				array.append(ha);
			}
		}
    }

    public int getLineCount() {
		return lines.size();
	}

    /**
     * A negative count draws through the last line; otherwise the range is clamped to the line
     * count.
     */
    public void draw(int first, int count, float x, float y) {
		if (!RenderContext.isActive())
			return;

		final boolean isBill = RenderContext.isInBillboard();
		int last = lines.size();
        int end = first + count;
        if (end > last)
        	end = last;
        if (count >= 0)
        	last = end;

        // The offsets use extent for width and the height of the drawn lines; outside a billboard
        // y is flipped by scaleLayer, so the offset is subtracted.
        x += ImageSprite.horizontalOffset(sheetId, extent);
        float h = ImageSprite.verticalOffset(sheetId, lineHeight * (last - first));
        if (isBill)
        	y = y + h;
        else
        	y = y - h;

        boolean trans = x != 0 || y != 0;
        // A layer is opened only when a translation or the flip is needed, and endLayer is gated
        // by the same test.
        if (trans || !isBill) {
			RenderContext.beginLayer();
			if (trans)
				RenderContext.translateLayer(x, y, 0);
			if (!isBill)
				RenderContext.scaleLayer(1, -1, 1);
		}

        RenderContext.changeMaskDepth(true);

		final ImageSprite img = fontName != null ? ImageSprite.loadImage(fontName) : null;
		// Images draw first, then the hit-area buttons, then the text.
		if (img != null && !img.isOutlineImage())
        	RenderContext.drawTextImages(this, img, first, last);

		if (hitAreas != null) {
			for (int i = 0; i < hitAreas.length; i++) {
				final ObjVector array = hitAreas[i];
				if (array == null)
					continue;

				for (int j = 0; j < array.size(); j++) {
					final HitArea ha = (HitArea)array.get(j);
					ha.drawAndDispatch(first, last);
				}
			}
		}

		RenderContext.drawTextArea(this, first, last);
		RenderContext.changeMaskDepth(false);
		if (trans || !isBill)
			RenderContext.endLayer();
    }

    /**
     * Draws each text segment of lines [first, last), moving down lineHeight per line from the
     * current transform.
     */
    public void drawText(AdaGL gl, int first, int last) {
        final FontRenderer font = FontRenderer.getFont(fontId);
        final float scaled_areaHeight = (float)areaHeight / font.getBaseSize();

        ShaderManager.setReady(false);
        gl.pushMatrix();
        int oldLevel = -1;
        int oldWidth = -1;
        for (int i = first; i < last; i++) {
            final NumVector line = (NumVector)lines.get(i);
            for (int index = 0; index < line.size(); index += 4) {
                int text = line.get(index + 2);
                if (text < 0)
                    continue;

                String entry = (String)texts.get(text);
                if (entry.length() < 1)
                    continue;

                text = line.get(index + 1);
                final int level = text >> 16 & 0xFFFF;
                final int width = text & 0xFFFF;
                // Shader state is reset whenever the level and width word changes between
                // segments.
                if (oldLevel != level || oldWidth != width) {
                	ShaderManager.setReady(false);
                	oldWidth = width;
                	oldLevel = level;
                }

                gl.pushMatrix();
                gl.translate(line.get(index), 0, 0);
                gl.scale(scaled_areaHeight, scaled_areaHeight, 1);

                font.draw(gl, entry, 0, width, style, false, level, 0);
                gl.popMatrix();
                ShaderManager.setReady(true);
            }

            gl.translate(0, lineHeight, 0);
        }

        gl.popMatrix();
        ShaderManager.setReady(false);
    }

    public void drawImages(AdaGL gl, final ImageSprite img, int first, int last) {
        ShaderManager.setReady(false);
        gl.pushMatrix();

        for (int i = first; i < last; i++) {
            final NumVector line = (NumVector)lines.get(i);
            for (int j = 0; j < line.size(); j += 4) {
                final int text = line.get(j + 2);
                if (text >= 0)
                    continue;

                gl.pushMatrix();
                gl.translate(line.get(j), line.get(j + 1), 0);
                img.drawFrame(gl, -text - 1, 0);
                gl.popMatrix();

                ShaderManager.setReady(true);
            }

            gl.translate(0, lineHeight, 0);
        }

        gl.popMatrix();
        ShaderManager.setReady(false);
    }

    /**
     * Until a handler is set, HitArea draws nothing and calls nothing.
     */
    public void setHandlers(final ScriptObj data, final String handler, final String extraHandler) {
		this.data = new ScriptObj(data);
		this.handler = handler;
		this.extraHandler = extraHandler;
	}

	public int getHeight() {
		return extent;
	}

    public int getTotalHeight() {
    	return getLineCount() * lineHeight;
	}

	/**
	 * Lists at most the first ten text segments, with "..." when more exist.
	 */
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		final int count = Math.min(10, texts.size());
		for (int i = 0; i < count; i++)
			buf.append(texts.get(i));
		if (count < texts.size())
			buf.append("...");
		return "TextArea " + buf.toString();
	}

	private static final int ALIGN_LEFT = 0;
    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;

    /**
     * Entry i holds the line x offset and the run's width so far before the i-th kept char, so a
     * wrap can rewind both to a break point.
     */
    private static float[] charOffsets = new float[512];
    private static float[] charExtents = new float[512];
}
