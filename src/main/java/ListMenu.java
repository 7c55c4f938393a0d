/*
 * Keeps a vertical list of AnimOp rows, tracks which row has focus and which window of rows fits
 * the available height, and paints that window plus two soft-key labels along the bottom of the
 * screen. Rows come from addItem or from wrapped text. resetLayout must run after rows change so
 * that visibleCount, focusIndex and focusItem are valid before paint or key handling. handleKey
 * moves focus through moveFocus or picks a command, and fireCommand passes that command to the
 * GameMain listener. Focus changes re-derive the labels through updateLabels and notify the
 * listener, when set, through bindForm, and the style field is a bit set read by layout,
 * navigation, painting and labels.
 */
import java.util.Vector;

public final class ListMenu
{
	public GameMain listener;
	public AnimOp focusItem;
	/**
	 * Index of the focused row, or -1 when no row has focus; resetLayout falls back to the last
	 * visible row when no row in the window is selectable.
	 */
	public int focusIndex = -1;
	/**
	 * Index of the topmost painted row; computeVisibleCount counts forward from here, so this must
	 * be set before that call.
	 */
	private int firstVisible;
	/**
	 * Number of rows that fit from firstVisible; stays -1 until computeVisibleCount first runs.
	 */
	private int visibleCount = -1;
	/**
	 * When above zero, this replaces height as the space the rows may fill.
	 */
	public int fixedHeight = -1;
	public int width;
	public int height;
	public int choiceIndex;
	public int originX = 0;
	public int originY = 0;
	public Vector items = new Vector();
	public int anchor = 17;
	/**
	 * Bit set: 2 gives every kind-0 or kind-9 row font 3, 32 lets focus move past the visible
	 * window, 256 stops wrap-around, 512 shows all rows, and 8192 stops key 14 from selecting the
	 * focused row and suppresses the left labels chosen in updateLabels before its labelOf
	 * fallback.
	 */
	public int style;
	public boolean arrowsVisible;
	public boolean arrowsOnBothEnds;
	public boolean labelsVisible = true;
	public AnimOp leftCommand;
	public AnimOp rightCommand;
	public String leftLabel;
	public String rightLabel;
	private ImageWrapper leftIcon;
	private ImageWrapper rightIcon;
	public String[] choiceLabels;
	public static Vector splitBuffer = new Vector(); // shared scratch list for wrapText

	public ListMenu(int width, int height) { this.width = width; this.height = height; }

	public AnimOp addItem(AnimOp item) {
		// Stamps the row with its position in items; rows added by addWrappedText are appended
		// without this stamp.
		item.index = (short)this.items.size();
		this.items.addElement(item);
		return item;
	}

	public void addText(String text) {
		this.addWrappedText(text, 3);
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException on an empty list, since the index becomes -1.
	 */
	public final AnimOp getLastItem() {
		return (AnimOp)this.items.elementAt(this.items.size() - 1);
	}

	public final AnimOp getItem(int index) {
		return (AnimOp)this.items.elementAt(index);
	}

	/**
	 * Empty text adds one blank row. Otherwise each "\n"-separated paragraph becomes wrapped rows,
	 * and an empty paragraph, such as a leading or doubled newline, an empty row.
	 */
	public void addWrappedText(String text, int font) {
		int lineCount;
		if ((text).length() == 0) {
			AnimOp blank;
			(blank = new AnimOp(1, " ")).alignment = (byte)font;
			blank.spacing = 3;
			this.items.addElement(blank);
			return;
		}

		// one pass per "\n"-separated paragraph, each wrapped to the menu width
		for (int start = 0, end = (end = text.indexOf("\n")) < 0 ? (text).length() : end; start < (text).length(); end = (end = text.indexOf("\n", start)) < 0 ? (text).length() : end) {
			String[] lines;
			// Each wrapped line becomes its own row with the same font and a spacing of 3.
			lineCount = (lines = wrapText(text.substring(start, end), this.width, font)).length;

			for (int line = 0; line < lineCount; ++line) {
				AnimOp item;
				(item = new AnimOp(1, lines[line])).alignment = (byte)font;
				item.spacing = 3;
				this.items.addElement(item);
			}

			// Skips past the newline; a trailing newline therefore ends the loop without adding a
			// row, e.g. "a\n" yields only the row "a".
			start = end + 1;
		}
	}

	/**
	 * Scrolls back to the top, restores each kind-0 row's normal font, recounts the window and
	 * puts focus on the first selectable row inside it.
	 */
	public void resetLayout() {
		this.firstVisible = 0;
		this.focusIndex = -1;
		int count = this.items.size();

		for (int index = 0; index < count; ++index) {
			AnimOp item = (AnimOp)this.items.elementAt(index);
			if (item.kind == 0) {
				item.alignment = item.normalFont;
			}
		}

		this.computeVisibleCount();
		int limit = Math.min(this.visibleCount, this.items.size());

		// Stops at the first selectable row among the visible ones; if none is found the index
		// ends equal to limit.
		while (++this.focusIndex < limit && !((AnimOp)this.items.elementAt(this.focusIndex)).isSelectable()) {
		}

		// With no selectable visible row, focus goes to the last visible row; with no rows at all,
		// limit is 0 and focusIndex returns to -1, leaving focusItem as it was.
		if (this.focusIndex == limit) {
			this.focusIndex = limit - 1;
		}

		// Kept so the listener receives both the old and the new focused row.
		AnimOp previous = this.focusItem;
		if (this.focusIndex >= 0) {
			this.focusItem = (AnimOp)this.items.elementAt(this.focusIndex);
		}

		this.updateLabels();
		if (this.focusItem != null && this.listener != null) {
			this.listener.bindForm(this, previous, this.focusItem);
		}
	}

	/**
	 * Adds row heights from firstVisible until a row would pass the limit, adding each fitted
	 * row's spacing before testing the next. Example: limit 40, rows 10 high with spacing 3:
	 * totals 10, 23 and 36 fit, the fourth reaches 49, so visibleCount is 3.
	 */
	public void computeVisibleCount() {
		int maxHeight = this.height;
		if (this.fixedHeight > 0) {
			maxHeight = this.fixedHeight;
		}

		// style bit 512: every item is visible at once
		if ((this.style & 512) != 0) {
			this.firstVisible = 0;
			this.visibleCount = this.items.size();
		}
		else {
			int total = 0;
			int count = this.items.size();
			int index = this.firstVisible;
			if (!this.items.isEmpty()) {
				while (index < count) {
					AnimOp item = (AnimOp)this.items.elementAt(index);
					if ((total = total + item.getHeight()) > maxHeight) {
						break;
					}

					++index;
					total += item.spacing;
				}
			}

			// Can be 0 when the list is empty or the first row alone is taller than the limit.
			this.visibleCount = index - this.firstVisible;
		}
	}

	/**
	 * Moves focus one selectable row up or down, scrolling the window as needed or wrapping to the
	 * other end of the list.
	 */
	private void moveFocus(boolean up) {
		if (this.items.isEmpty()) {
			return;
		}
		AnimOp previous = this.focusItem;
		int edge;
		int limit;
		if (up) {
			// Up may reach one row above the window, which then scrolls; style bit 32 lets it go
			// all the way to the first row.
			edge = Math.max(0, this.firstVisible - 1);
			if ((this.style & 32) != 0) {
				edge = 0;
			}

			// wrap around to the last item unless style bit 256 forbids it
			if (this.focusIndex == edge && (this.style & 256) == 0) {
				this.focusIndex = this.items.size() - 1;
				this.focusItem = (AnimOp)this.items.elementAt(this.focusIndex);
				// Shows the last page using the previous visibleCount, then recounts the window
				// for the new start.
				this.firstVisible = this.items.size() - this.visibleCount;
				this.computeVisibleCount();
				this.updateLabels();
				if (this.listener != null) {
					this.listener.bindForm(this, previous, this.focusItem);
				}

				return;
			}

			// Steps back until a selectable row or the edge; if none is selectable, focus stops on
			// the edge row itself.
			while (this.focusIndex > edge) {
				--this.focusIndex;
				if (((AnimOp)this.items.elementAt(this.focusIndex)).isSelectable()) {
					break;
				}
			}

			if (this.focusIndex < this.firstVisible) {
				this.firstVisible = this.focusIndex;
				this.computeVisibleCount();
			}
		}

		else {
			// edge is the last visible row and limit is one row past it, clamped to the last row.
			// Example: firstVisible 0, visibleCount 3, 10 rows gives edge 2 and limit 3, so focus
			// can reach row 3.
			edge = this.firstVisible + this.visibleCount - 1;
			limit = Math.min(this.items.size() - 1, edge + 1);
			if ((this.style & 32) != 0) {
				limit = this.items.size() - 1;
			}

			// wrap around to the first item unless style bit 256 forbids it
			if (this.focusIndex == limit && (this.style & 256) == 0) {
				this.focusIndex = 0;
				this.focusItem = (AnimOp)this.items.elementAt(this.focusIndex);
				this.firstVisible = 0;
				this.computeVisibleCount();
				this.updateLabels();
				if (this.listener != null) {
					this.listener.bindForm(this, previous, this.focusItem);
				}

				return;
			}

			while (this.focusIndex < limit) {
				++this.focusIndex;
				if (((AnimOp)this.items.elementAt(this.focusIndex)).isSelectable()) {
					break;
				}
			}

			// Scrolls down one row at a time until focus is inside the window; in the example
			// firstVisible becomes 1 and edge is recomputed from the new count.
			while (this.focusIndex > edge) {
				++this.firstVisible;
				this.computeVisibleCount();
				edge = this.firstVisible + this.visibleCount - 1;
			}
		}

		this.focusItem = (AnimOp)this.items.elementAt(this.focusIndex);
		this.updateLabels();
		if (this.listener != null) {
			this.listener.bindForm(this, previous, this.focusItem);
		}
	}

	/**
	 * Left label order: a kind-4 left command gives string 15 and its image, a kind-1 left command
	 * gives its own text, and otherwise a focused kind-0 row gives string 16 for payload types 1,
	 * 3 or 4 with offsetY -1, or string 33 for types 5 to 7. Anything still unset falls back to
	 * labelOf.
	 */
	public void updateLabels() {
		this.leftLabel = this.rightLabel = null;
		this.leftIcon = null;
		if (this.focusItem != null && (this.style & 8192) == 0) {
			if (this.leftCommand != null && this.leftCommand.kind == 4) {
				this.leftLabel = GameMain.strings[0][15];
				this.leftIcon = (ImageWrapper)this.leftCommand.payload;
			}
			else if (this.leftCommand != null && this.leftCommand.kind == 1) {
				this.leftLabel = (String)this.leftCommand.payload;
			}
			else if (this.focusItem.kind == 0) {
				if (((this.focusItem.payloadType == 4) | (this.focusItem.payloadType == 1)) | (this.focusItem.payloadType == 3) && this.focusItem.offsetY == -1) {
					this.leftLabel = GameMain.strings[0][16];
				}
				else if ((this.focusItem.payloadType == 5) | (this.focusItem.payloadType == 6) | (this.focusItem.payloadType == 7)) {
					this.leftLabel = GameMain.strings[0][33];
				}
			}
		}

		if (this.leftLabel == null) {
			this.leftLabel = labelOf(this.leftCommand);
		}

		// A focused row can hide the right label; fireCommand applies the same check before it
		// uses rightCommand.
		if (this.rightLabel == null && (this.focusItem == null || !this.focusItem.hideRightLabel)) {
			this.rightLabel = labelOf(this.rightCommand);
		}
	}

	/**
	 * Kind-0 commands give their text payload (type 4) or the string-table entry at packedValue
	 * (type 3); kind-3 commands give that entry too; anything else, including null, yields no
	 * label.
	 */
	private static String labelOf(AnimOp command) {
		if (command != null) {
			if ((command).kind == 0) {
				if (command.payloadType == 4) {
					return (String)command.payload;
				}

				if (command.payloadType == 3) {
					return GameMain.strings[0][command.packedValue];
				}
			}
			else if ((command).kind == 3) {
				return GameMain.strings[0][command.packedValue];
			}
		}

		return null;
	}

	/**
	 * Keys 9 and 18 move focus down and keys 3 and 17 move it up. Keys 16, 6 and 14 (the last only
	 * without style bit 8192) select the focused kind-0 row. Every key then reaches fireCommand,
	 * which falls back to the soft-key commands when nothing was selected.
	 */
	public void handleKey(int key) {
		if (key == 13) {
			key = 15;
		}

		AnimOp selected = null;
		if (key != 18 && key != 9) {
			if (key != 17 && key != 3) {
				if (this.focusItem != null && this.focusItem.kind == 0
						&& ((key == 16) | (key == 6) | (key == 14 && (this.style & 8192) == 0))) {
					int length;
					selected = this.focusItem;
					// option items cycle through their values
					if (this.focusItem.kind == 0 && (this.focusItem.payloadType == 6 || this.focusItem.payloadType == 7 || this.focusItem.payloadType == 5)) {
						length = this.focusItem.payloadType == 6 ? ((int[])this.focusItem.payload).length : ((Object[])this.focusItem.payload).length;
						if (key == 19) {
							if (--this.focusItem.index < 0) {
								this.focusItem.index = (short)(length - 1);
							}
						}
						else if (++this.focusItem.index == length) {
							this.focusItem.index = 0;
						}
					}
					else if (key == 19 || key == 20) {
						selected = null;
					}
				}
			}
			else {
				this.moveFocus(true);
			}
		}
		else {
			this.moveFocus(false);
		}

		this.fireCommand(selected, key);
	}

	/**
	 * Without an explicit command, keys 14, 16 and 6 use leftCommand, and key 15 (or 13) uses
	 * rightCommand unless the focused row hides it.
	 */
	public void fireCommand(AnimOp command, int key) {
		if (key == 13) {
			key = 15;
		}

		if (command == null && (key == 14 | key == 16 | key == 6) && this.leftCommand != null) {
			command = this.leftCommand;
		}

		if (command == null && key == 15 && this.rightCommand != null && (this.focusItem == null || !this.focusItem.hideRightLabel)) {
			command = this.rightCommand;
		}

		if (command != null) {
			if (this.listener != null) {
				this.listener.bindItem(command, this);
			}

			// Kind-3 commands carry a target menu in payload, which GameMain makes current after
			// the listener has seen the command.
			if (command.kind == 3) {
				(GameMain.instance).setCurrent((ListMenu)command.payload);
			}
		}
	}

	public void paintLabels(Painter painter) {
		if (this.labelsVisible && (this.leftLabel != null || this.rightLabel != null)) {
			// Subtracting the painter origin puts the labels in screen coordinates, one pixel in
			// from the left and right edges; an icon, when set, replaces the text on its side.
			int leftX = -painter.getOriginX() + 1;
			int leftAnchor = 36;
			int rightX = -painter.getOriginX() + (GameMain.screenWidth) - 1;
			int rightAnchor = 40;
			if (this.leftIcon != null) {
				painter.drawImage(this.leftIcon, leftX, GameMain.screenHeight + 1 - this.leftIcon.getHeight(), leftAnchor);
			}
			else if (this.leftLabel != null) {
				TextRenderer.drawString(2, this.leftLabel, leftX, (GameMain.screenHeight) - 1, leftAnchor);
			}

			if (this.rightIcon != null) {
				painter.drawImage(this.rightIcon, rightX, GameMain.screenHeight + 1 - this.rightIcon.getHeight(), rightAnchor);
			}
			else if (this.rightLabel != null) {
				TextRenderer.drawString(2, this.rightLabel, rightX, (GameMain.screenHeight) - 1, rightAnchor);
			}
		}
	}

	/**
	 * Draws at most visibleCount rows starting at firstVisible, moving the painter down by each
	 * row's height plus spacing; the painter is left translated afterwards.
	 */
	public void paint(Painter painter) {
		this.paintLabels(painter);
		boolean moreBelow = this.hasMoreBelow();
		boolean moreAbove = this.hasMoreAbove();
		GameMain.instance.layoutWidget(this, moreBelow, moreAbove, this.arrowsVisible, this.arrowsOnBothEnds);
		painter.translate(this.originX, this.originY);
		int remaining = this.visibleCount;

		for (int index = this.firstVisible; index < this.items.size() && remaining != 0; ++index) {
			int clipX;
			AnimOp item;
			if ((item = (AnimOp)this.items.elementAt(index)).kind == 0 || item.kind == 9) {
				// style bit 2: same font for focused and unfocused items
				if (index == this.focusIndex) {
					if ((this.style & 2) != 0) {
						item.alignment = 3;
					}
					else {
						// Without bit 2, the focused row takes its font from flagsByte and the
						// other rows take normalFont.
						item.alignment = item.flagsByte;
					}
				}
				else if ((this.style & 2) != 0) {
					item.alignment = 3;
				}
				else {
					item.alignment = item.normalFont;
				}
			}

			clipX = -painter.getOriginX();
			int clipY = -painter.getOriginY();
			// The clip is reset to the whole screen, in the current translated coordinates, before
			// each row.
			painter.setClip(clipX, clipY, GameMain.screenWidth, GameMain.screenHeight);
			if (item.payloadType == 8) {
				Sprite animation = (Sprite)item.payload;
				// packedValue holds two sequence numbers, the low byte for unfocused and the next
				// byte for focused; e.g. 0x0201 plays sequence 1 unfocused and 2 focused.
				int normalFrame = item.packedValue & 255;
				int focusedFrame = item.packedValue >> 8 & 255;
				animation.setSequence(index == this.focusIndex ? focusedFrame : normalFrame);
			}

			if (item.hidden) {
				// A hidden row is drawn at the menu origin instead of below the previous row.
				painter.translate(this.originX - painter.getOriginX(), this.originY - painter.getOriginY());
			}

			// With a listener set, drawing is delegated to it; otherwise the row draws itself,
			// told whether it is focusItem.
			if (this.listener != null) {
				this.listener.onItemSelected(this, item, this.anchor);
			}
			else {
				item.draw(painter, this.anchor, item == this.focusItem);
			}

			switch (item.payloadType) {
				// Sprite rows advance their animation and, by falling through, leave the painter
				// where it is, as type 9 rows do; all other rows move it down.
				case 8:
					((Sprite)item.payload).update();
				case 9:
					break;
				default:
					painter.translate(0, item.spacing + item.getHeight());
			}

			--remaining;
			if (remaining == 0) {
				break;
			}
		}
	}

	public boolean hasMoreAbove() {
		return this.firstVisible > 0;
	}

	public boolean hasMoreBelow() {
		return this.firstVisible + this.visibleCount < this.items.size();
	}

	/**
	 * Returns the text as one line when it fits and has no '|'; otherwise it breaks the text
	 * character by character into the shared splitBuffer, which it empties before returning, so
	 * calls must not overlap.
	 */
	public static String[] wrapText(String text, int maxWidth, int font) {
		try {
			if (TextRenderer.getStringWidth(font, text) <= maxWidth && text.indexOf("|") == -1) {
				return new String[] { text };
			}
			else {
				StringBuffer buffer = new StringBuffer();
				char[] chars = text.toCharArray();
				int lineWidth = 0;

				// '|' forces a line break
				for (int index = 0; index < chars.length; ++index) {
					if (chars[index] != '|') {
						lineWidth += 0 + TextRenderer.getCharWidth(font, chars[index]);
						// A line breaks once it reaches maxWidth, not only when it passes it, and
						// the current character starts the next line. Example: width 20,
						// characters 6 wide, "abcd" gives 6, 12, 18, 24, so the lines are "abc"
						// and "d".
						if (lineWidth >= maxWidth) {
							splitBuffer.addElement(buffer.toString());
							buffer.delete(0, buffer.length());
							lineWidth = 0 + TextRenderer.getCharWidth(font, chars[index]);
						}

						buffer.append(chars[index]);
						if (index == chars.length - 1) {
							splitBuffer.addElement(buffer.toString());
							buffer.delete(0, buffer.length());
							lineWidth = 0;
						}
					}
					else {
						// Consecutive '|' marks add no empty lines, since only a non-empty buffer
						// is flushed.
						if (lineWidth > 0 || buffer.length() != 0) {
							splitBuffer.addElement(buffer.toString());
							buffer.delete(0, buffer.length());
						}

						lineWidth = 0;
					}
				}

				String[] lines = new String[splitBuffer.size()];

				for (int line = 0; line < splitBuffer.size(); ++line) {
					lines[line] = (String)splitBuffer.elementAt(line);
				}

				splitBuffer.removeAllElements();
				return lines;
			}
		} catch (Exception e) {
			// Any exception is printed and null is returned instead of lines.
			e.printStackTrace();
			return null;
		}
	}
}
