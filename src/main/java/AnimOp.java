/**
 * A menu or on-screen item whose kind chooses the layout rule and whose payloadType says how
 * payload is read: a Sprite (8), a names index in packedValue (3), a String (4), an ImageWrapper
 * (2 or 9), an int array of names indices (6), a nested AnimOp (1), or an AnimOp array (5) or
 * String array (7) picked by index. Each constructor sets payloadType to match the payload it
 * takes. draw, getWidth and getHeight branch on kind and payloadType, recursing into nested items,
 * and kind 9 lays its children out side by side. When offsetY is not -1, a caption from names is
 * drawn above the item and counted in its size.
 */
public final class AnimOp {
    /**
     * Text table used by every index-based payload, by the caption and by the sprite label.
     */
    public String[] names = GameMain.strings[0];
    /**
     * draw handles kinds 0, 1, 3, 4, 9 and 10; any other kind draws only the caption.
     */
    public final byte kind;
    /**
     * Only enabled items of kind 0, 3 or 9 report as selectable.
     */
    public boolean enabled;
    public boolean hidden;
    public boolean hideRightLabel;
    public byte level;
    /**
     * Chooses the element shown from array payloads of types 5, 6 and 7.
     */
    public short index;
    /**
     * Passed together with offsetX to every body drawString and drawImage call.
     */
    public short scale;
    public short offsetX;
    /**
     * -1 means no caption; otherwise it is the names index of a caption drawn in normalFont above
     * the body.
     */
    public short offsetY;
    public Object payload;
    /**
     * Holds a names index for type 3 and for kind 1 items; the sprite constructor packs three
     * values into it instead.
     */
    public int packedValue;
    /**
     * Used as the font argument for the body text and its measurements; applyAlignment sets it to
     * 3.
     */
    public byte alignment;
    public byte flagsByte;
    public byte spacing;
    /**
     * Font used for the caption; each constructor sets it to 3.
     */
    public byte normalFont;
    public byte payloadType;

    /**
     * Makes the sprite visible, starts it on sequence and updates it once. focusedSequence is only
     * stored in packedValue.
     */
    public AnimOp(final int kind, final Sprite payload, final int textIndex, final int focusedSequence, final int sequence) {
        this.enabled = true;
        this.hidden = false;
        this.scale = 1;
        this.normalFont = 3;
        this.kind = (byte)kind;
        // textIndex sits in the top 16 bits, focusedSequence and sequence in one byte each: 2, 5, 7 packs
        // to 0x00020507.
        this.packedValue = ((textIndex << 16 | (focusedSequence & 0xFF) << 8 | (sequence & 0xFF)));
        this.payload = payload;
        this.payloadType = 8;
        this.offsetY = -1;
        ((Sprite)this.payload).visible = true;
        ((Sprite)this.payload).setSequence(sequence);
        ((Sprite)this.payload).update();
        // The alignment step runs last in each constructor, after kind is set.
        this.applyAlignment(kind);
    }

    /**
     * packedValue is read directly as a names index, so the item shows names[packedValue].
     */
    public AnimOp(final int kind, final int packedValue) {
        this.enabled = true;
        this.hidden = false;
        this.scale = 1;
        this.normalFont = 3;
        this.kind = (byte)kind;
        this.packedValue = packedValue;
        this.payloadType = 3;
        this.offsetY = -1;
        this.applyAlignment(kind);
    }

    /**
     * Shows the given String as-is.
     */
    public AnimOp(final int kind, final String payload) {
        this.enabled = true;
        this.hidden = false;
        this.scale = 1;
        this.normalFont = 3;
        this.kind = (byte)kind;
        this.payload = payload;
        this.payloadType = 4;
        this.offsetY = -1;
        this.applyAlignment(kind);
    }

    /**
     * Shows an image; getWidth and getHeight use the image's own size for it.
     */
    public AnimOp(final int kind, final ImageWrapper payload) {
        this.enabled = true;
        this.hidden = false;
        this.scale = 1;
        this.normalFont = 3;
        this.kind = (byte)kind;
        this.payload = payload;
        this.payloadType = 2;
        this.offsetY = -1;
        this.applyAlignment(kind);
    }

    /**
     * Each element is a names index; index picks which one is shown.
     */
    public AnimOp(final int kind, final int[] payload) {
        this.enabled = true;
        this.hidden = false;
        this.scale = 1;
        this.normalFont = 3;
        this.kind = (byte)kind;
        this.payload = payload;
        this.payloadType = 6;
        this.offsetY = -1;
        this.applyAlignment(kind);
    }

    /**
     * Every kind reaches the same body because default shares cases 0 and 3, so alignment always
     * ends up 3.
     */
    private void applyAlignment(final int kind) {
        switch (kind) {
            default:
            case 0:
            case 3: {
                this.alignment = 3;
            }
        }
    }

    public void draw(final Painter painter, final int anchor, final boolean showLabel) {
        int fontHeight = 0;
        // The caption is drawn first and the origin moves down by its font height for the body.
        // The tail of draw moves it back up, so the painter's origin is unchanged afterwards.
        if (this.offsetY != -1) {
            fontHeight = TextRenderer.getFontHeight(this.normalFont);
            TextRenderer.drawString(this.normalFont, this.names[this.offsetY], this.offsetX, this.scale, anchor);
            painter.translate(0, fontHeight);
        }
        switch (this.kind) {
            case 0:
            case 3: {
                if (this.payloadType == 4) {
                    TextRenderer.drawString(this.alignment, (String)this.payload, this.offsetX, this.scale, anchor);
                    break;
                }
                if (this.payloadType == 8) {
                    final Sprite sprite = (Sprite)this.payload;
                    final int originX = painter.getOriginX();
                    final int originY = painter.getOriginY();
                    // The sprite is painted in absolute coordinates: the origin is moved to zero,
                    // the sprite is drawn at the old origin shifted up by its top offset, and the
                    // translation is undone afterwards.
                    painter.translate(-originX, -originY);
                    sprite.paint(originX, originY - sprite.getTop());
                    // The arithmetic shift keeps the sign, so a packed textIndex of -1 (0xFFFF0507
                    // for -1, 5, 7) comes back as -1 and no label is drawn.
                    final short textIndex = (short)(this.packedValue >> 16);
                    if (this.names != null && showLabel && textIndex != -1) {
                        // The label always uses anchor 0, whatever anchor was passed.
                        TextRenderer.drawString(this.alignment, this.names[textIndex], this.offsetX, this.scale, 0);
                    }
                    painter.translate(originX, originY);
                    break;
                }
                if (this.payloadType == 3) {
                    // For type 3, packedValue is the names index itself.
                    TextRenderer.drawString(this.alignment, this.names[this.packedValue], this.offsetX, this.scale, anchor);
                    break;
                }
                if (this.payloadType == 1) {
                    ((AnimOp)this.payload).draw(painter, anchor, showLabel);
                    break;
                }
                if (this.payloadType == 2 || this.payloadType == 9) {
                    painter.drawImage((ImageWrapper)this.payload, this.offsetX, this.scale, anchor);
                    break;
                }
                if (this.payloadType == 7) {
                    final String[] texts = (String[])this.payload;
                    TextRenderer.drawString(this.alignment, texts[this.index], this.offsetX, this.scale, anchor);
                    break;
                }
                if (this.payloadType == 5) {
                    ((AnimOp[])this.payload)[this.index].draw(painter, anchor, showLabel);
                    break;
                }
                if (this.payloadType == 6) {
                    final int[] textIndices = (int[])this.payload;
                    TextRenderer.drawString(this.alignment, this.names[textIndices[this.index]], this.offsetX, this.scale, anchor);
                    break;
                }
                break;
            }
            case 1: {
                // Kind 1 shows the String payload for type 4, and names[packedValue] for any other
                // type.
                String text;
                if (this.payloadType == 4) {
                    text = (String)this.payload;
                }
                else {
                    text = this.names[this.packedValue];
                }
                TextRenderer.drawString(this.alignment, text, this.offsetX, this.scale, anchor);
                break;
            }
            case 4: {
                if (this.payloadType == 2 || this.payloadType == 9) {
                    painter.drawImage((ImageWrapper)this.payload, this.offsetX, this.scale, anchor);
                    break;
                }
                break;
            }
            case 9: {
                final AnimOp[] children = (AnimOp[])this.payload;
                // Children are laid out left to right, advancing by each one's width; the x origin
                // is restored afterwards.
                final int startX = painter.getOriginX();
                for (int i = 0; i < children.length; ++i) {
                    final AnimOp child = children[i];
                    child.draw(painter, anchor, showLabel);
                    painter.translate(child.getWidth(), 0);
                }
                painter.translate(startX - painter.getOriginX(), 0);
                break;
            }
            case 10: {
                // Payload [0] is the line length and [1] its colour. With length 40, anchor bit 8
                // draws from -40 to 0, anchor bit 1 from -20 to 20, and otherwise it runs from 0
                // to 40.
                final int[] line = (int[])this.payload;
                painter.setColor(line[1]);
                int lineX = 0;
                final int length = line[0];
                if ((anchor & 0x8) != 0x0) {
                    lineX -= length;
                }
                else if ((anchor & 0x1) != 0x0) {
                    lineX -= length >> 1;
                }
                painter.drawLine(lineX, 0, lineX + length, 0);
                break;
            }
        }
        // Both branches undo the caption offset the same way, leaving the origin where draw found
        // it.
        if (this.kind == 0 && (this.payloadType == 1 || this.payloadType == 5)) {
            painter.translate(0, -fontHeight);
            return;
        }
        painter.translate(0, -fontHeight);
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(final int index) {
        this.index = (short)index;
    }

    /**
     * Only enabled items of kind 0, 3 or 9 are selectable.
     */
    public boolean isSelectable() {
        return this.enabled && (this.kind == 3 || this.kind == 0 || this.kind == 9);
    }

    /**
     * Type 8 reports 0 and image types report only the image height; both leave out the caption.
     * Other types add the caption height when offsetY is set.
     */
    public int getHeight() {
        int fontHeight = 0;
        if (this.offsetY != -1) {
            fontHeight += TextRenderer.getFontHeight(this.normalFont);
        }
        switch (this.kind) {
            default: {
                return fontHeight;
            }
            case 0:
            case 1:
            case 3: {
                if (this.payloadType == 8) {
                    return 0;
                }
                if (this.payloadType == 1) {
                    return fontHeight + ((AnimOp)this.payload).getHeight();
                }
                if (this.payloadType == 5) {
                    return fontHeight + ((AnimOp[])this.payload)[this.index].getHeight();
                }
                if (this.payloadType == 2 || this.payloadType == 9) {
                    return ((ImageWrapper)this.payload).getHeight();
                }
                return fontHeight + TextRenderer.getFontHeight(this.alignment);
            }
            case 4: {
                if (this.payloadType == 2 || this.payloadType == 9) {
                    return ((ImageWrapper)this.payload).getHeight();
                }
                return fontHeight;
            }
            // A row is as tall as its tallest child, plus the caption.
            case 9: {
                int largest = 0;
                final AnimOp[] children = (AnimOp[])this.payload;
                for (int i = 0; i < children.length; ++i) {
                    final int childValue = children[i].getHeight();
                    if (childValue > largest) {
                        largest = childValue;
                    }
                }
                return fontHeight + largest;
            }
            case 10: {
                // A line is always one pixel tall, and its caption is not counted.
                return 1;
            }
        }
    }

    /**
     * Sums the body width, or for a row the widths of all children. A sprite of type 8 adds
     * nothing.
     */
    public int getWidth() {
        int result = 0;
        switch (this.kind) {
            case 0:
            case 1:
            case 3: {
                if (this.payloadType == 4) {
                    result += TextRenderer.getStringWidth(this.alignment, (String)this.payload);
                    break;
                }
                if (this.payloadType == 7) {
                    final String[] texts = (String[])this.payload;
                    result += TextRenderer.getStringWidth(this.alignment, texts[this.index]);
                    break;
                }
                if (this.payloadType == 1) {
                    result += ((AnimOp)this.payload).getWidth();
                    break;
                }
                if (this.payloadType == 5) {
                    result += ((AnimOp[])this.payload)[this.index].getWidth();
                    break;
                }
                if (this.payloadType == 3) {
                    result += TextRenderer.getStringWidth(this.alignment, this.names[this.packedValue]);
                    break;
                }
                if (this.payloadType == 6) {
                    result += TextRenderer.getStringWidth(this.alignment, this.names[((int[])this.payload)[this.index]]);
                    break;
                }
                if (this.payloadType == 2 || this.payloadType == 9) {
                    result += ((ImageWrapper)this.payload).getWidth();
                    break;
                }
                break;
            }
            case 4: {
                if (this.payloadType == 2 || this.payloadType == 9) {
                    result += ((ImageWrapper)this.payload).getWidth();
                    break;
                }
                break;
            }
            case 9: {
                final AnimOp[] children = (AnimOp[])this.payload;
                for (int i = 0; i < children.length; ++i) {
                    result += children[i].getWidth();
                }
                break;
            }
            case 10: {
                // For a line, the width is its length in payload [0].
                result = ((int[])this.payload)[0];
                break;
            }
        }
        // A caption wider than the body sets the width: a body of 30 under a caption of 45 gives
        // 45.
        if (this.offsetY != -1) {
            result = Math.max(result, TextRenderer.getStringWidth(this.normalFont, this.names[this.offsetY]));
        }
        return result;
    }
}
