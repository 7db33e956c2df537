import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu screen: a list of entries (kind 0), a page of text (kind 1) or a dialog box (kind 2).
 * Rows are put into numbered slots, wrapped to the size given to setSize(int, int) and painted by
 * paint(Graphics, int, int). The soft keys are drawn by the canvas; a screen only names the entries
 * that go on its left and right side, and what they give when pressed.
 */
public class MenuScreen
{
    private static final int ROW_EMPTY = -1;
    private static final int ROW_ENTRY = 0;
    private static final int ROW_TEXT = 1;
    private static final int ROW_TOGGLE = 2;
    /** Side margin of a full-screen screen. */
    private static final int MARGIN = 8;
    /** Inner margin of a dialog box. */
    private static final int BOX_MARGIN = 6;
    private static final int ICON_GAP = 4;
    /**
     * The fonts are shared by every screen. Wrapping and row heights use them, so after setFont
     * each screen needs layout again.
     */
    private static Font font = Font.getDefaultFont();
    private static Font titleFont = Font.getDefaultFont();
    /** Gap in pixels between rows. */
    public int rowGap;
    /** True: the standard background is painted behind a full-screen screen; false: black. */
    public boolean showBackground;
    /** The cursor row of a list. */
    public int cursor;
    private int kind;
    private int rows;
    private int align;
    private int width;
    private int height;
    private int[] rowKinds;
    private String[] rowTexts;
    private Image[][] rowIcons;
    private int[] rowCommands;
    private boolean[] rowLocked;
    private String[][] toggleValues;
    private Image[][] toggleValueIcons;
    private int[] toggleValue;
    private String[][] rowLines;
    private int[] rowHeights;
    private String title;
    private Image titleImage;
    private int titleHeight;
    private int textColor;
    private int selectedColor;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    /** Pixels the content is scrolled up by. */
    private int scroll;
    private int leftEntry;
    private int rightEntry;
    private Hashtable entryCommands;
    private int[] result;
    
    /** Resets the screen: kind 0 list, 1 text page, 2 dialog box; align bits 1 HCENTER, 2 VCENTER. */
    public final void setup(final int kind, final int rows, final int align) {
        this.kind = kind;
        this.rows = rows;
        this.align = align;
        // All row data is dropped; every row is empty until setRow fills it.
        this.rowKinds = new int[rows];
        this.rowTexts = new String[rows];
        this.rowIcons = new Image[rows][];
        this.rowCommands = new int[rows];
        this.rowLocked = new boolean[rows];
        this.toggleValues = new String[rows][];
        this.toggleValueIcons = new Image[rows][];
        this.toggleValue = new int[rows];
        this.rowLines = new String[rows][];
        this.rowHeights = new int[rows];
        for (int i = 0; i < rows; ++i) {
            this.rowKinds[i] = MenuScreen.ROW_EMPTY;
        }
        // setup clears the title, so setTitle goes after setup and before setSize.
        this.setTitle(null, null);
        this.setColors(0xD8D8D8, 0xFFE000);
        this.rowGap = 4;
        this.showBackground = true;
        this.cursor = 0;
        this.scroll = 0;
        this.leftEntry = -1;
        this.rightEntry = -1;
        this.entryCommands = new Hashtable();
        this.result = null;
    }
    
    /**
     * Sets a row: rowKind 0 an entry giving command (icons: 0 normal, 1 selected, 2 at the right
     * end), 1 a wrapped text ('\n' breaks a line; icons[0] is drawn centred above it).
     */
    public final void setRow(final int row, final int rowKind, final String text, final Image[] icons, final int command) {
        // Any rowKind other than 0 makes a text row.
        this.rowKinds[row] = (rowKind == 0) ? MenuScreen.ROW_ENTRY : MenuScreen.ROW_TEXT;
        this.rowTexts[row] = text;
        this.rowIcons[row] = icons;
        this.rowCommands[row] = command;
        // setRow frees the row again, so setLocked goes after it. The toggle value index is left
        // as it was.
        this.rowLocked[row] = false;
    }
    
    /** Sets a toggle row, drawn as the label and the current value: "Sound  < On >". */
    public final void setToggleRow(final int row, final String label, final Image[] icons, final String[] values, final Image[] valueIcons, final int command) {
        this.setRow(row, 0, label, icons, command);
        // Set after setRow, which only knows entries and texts.
        this.rowKinds[row] = MenuScreen.ROW_TOGGLE;
        this.toggleValues[row] = values;
        this.toggleValueIcons[row] = valueIcons;
    }
    
    /** The value index of a toggle row. */
    public final int getToggle(final int row) {
        return this.toggleValue[row];
    }
    
    /** Sets the value index of a toggle row. */
    public final void setToggle(final int row, final int value) {
        // The value is not checked here; an index out of range paints the label alone.
        this.toggleValue[row] = value;
    }
    
    /** 1 locks a row (drawn dimmed, skipped by the cursor, cannot be chosen), 0 frees it. */
    public final void setLocked(final int row, final int locked) {
        // The cursor is not moved here; enter and layout move it off a locked row.
        this.rowLocked[row] = (locked != 0);
    }
    
    /** The title text, or a title image drawn instead when it is not null. */
    public final void setTitle(final String title, final Image titleImage) {
        this.title = title;
        this.titleImage = titleImage;
    }
    
    /** The text colour and the colour of the selected row's text. */
    public final void setColors(final int color, final int color2) {
        this.textColor = color;
        this.selectedColor = color2;
    }
    
    /** Sets the size and lays the rows out for it. */
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.layout();
    }
    
    /**
     * Lays out again with the same size: title band, text area (above the canvas's soft-key bar,
     * or inside the box), wrapped lines and row heights. Keeps the cursor selectable and in view.
     */
    public final void layout() {
        this.titleHeight = 0;
        if (this.titleImage != null) {
            // The title band adds 4 px above and below the image or text.
            this.titleHeight = this.titleImage.getHeight() + 8;
        }
        else if (this.title != null) {
            this.titleHeight = MenuScreen.titleFont.getHeight() + 8;
        }
        if (this.kind == 2) {
            this.areaX = MenuScreen.BOX_MARGIN;
            this.areaY = MenuScreen.BOX_MARGIN + this.titleHeight;
            // In a dialog the title is inside the box, and the margin is kept on all sides.
            this.areaHeight = this.height - this.areaY - MenuScreen.BOX_MARGIN;
        }
        else {
            this.areaX = MenuScreen.MARGIN;
            this.areaY = this.titleHeight + 4;
            // Full screen: 4 px under the title, plus the soft-key bar and 4 px above it. Height
            // 320, title font 16: titleHeight 24, areaY 28; with a 20 px bar, areaHeight is 320 -
            // 28 - 20 - 4 = 268.
            this.areaHeight = this.height - this.areaY - MainCanvas.softKeyBarHeight() - 4;
        }
        // The same margin on the left and the right.
        this.areaWidth = this.width - this.areaX * 2;
        final int lineHeight = MenuScreen.font.getHeight();
        for (int i = 0; i < this.rows; ++i) {
            final Image[] icons = this.rowIcons[i];
            if (this.rowKinds[i] == MenuScreen.ROW_TEXT) {
                this.rowLines[i] = (this.rowTexts[i] == null) ? new String[0] : MenuScreen.wrap(this.rowTexts[i], this.areaWidth);
                // A text row is its wrapped lines plus the height of its image on top.
                this.rowHeights[i] = this.rowLines[i].length * lineHeight + MenuScreen.imageSize(icons, 0, true);
            }
            else if (this.rowKinds[i] != MenuScreen.ROW_EMPTY) {
                final boolean plain = this.rowKinds[i] == MenuScreen.ROW_TOGGLE || this.rowTexts[i] == null;
                // A toggle or textless entry gets one null line. It takes a line of height but
                // paintLines skips it; a toggle's line is built at paint time and is never
                // wrapped.
                this.rowLines[i] = plain ? new String[1] : MenuScreen.wrap(this.rowTexts[i], this.textWidth(i));
                int rowHeight = this.rowLines[i].length * lineHeight;
                final Image[] valueIcons = this.toggleValueIcons[i];
                // k covers at least icons 0..2 and every value icon. The row is as tall as its
                // text or its tallest icon.
                for (int k = 0; k < 3 || (valueIcons != null && k < valueIcons.length); ++k) {
                    rowHeight = Math.max(rowHeight, Math.max(MenuScreen.imageSize(icons, k, true), MenuScreen.imageSize(valueIcons, k, true)));
                }
                this.rowHeights[i] = rowHeight;
            }
        }
        this.fixCursor();
        // Clamps the scroll to the new content height.
        this.scrollBy(0);
    }
    
    /**
     * Called each time the screen is entered: puts its entries on the canvas's soft-key bar,
     * shows a text page from the top and keeps the cursor on a selectable row.
     */
    public final void enter() {
        // Clearing first keeps the previous screen's entries off the bar.
        MainCanvas.clearBar();
        if (this.leftEntry != -1) {
            MainCanvas.setBarEntry(this.leftEntry, 0);
        }
        if (this.rightEntry != -1) {
            MainCanvas.setBarEntry(this.rightEntry, 1);
        }
        // A choice left from before entering is dropped.
        this.result = null;
        if (this.kind != 0) {
            // A list keeps its scroll and cursor between entries.
            this.scroll = 0;
        }
        this.fixCursor();
    }
    
    /** Moves the cursor to row, or to the next selectable row when row is locked or empty. */
    public final void setCursor(final int row) {
        this.cursor = row;
        // The search starts at row itself and wraps. When no row is selectable the cursor stays on
        // row.
        final int next = this.nextSelectable(row, 1);
        if (next >= 0) {
            this.cursor = next;
        }
        this.keepCursorVisible();
    }
    
    /** The soft-key entry on side 0 (left) or 1 (right); -1 for none. */
    public final void setSoftKey(final int entry, final int side) {
        if (side == 0) {
            this.leftEntry = entry;
        }
        else {
            this.rightEntry = entry;
        }
    }
    
    /** Binds a command to a soft-key entry: it then gives {1, command} instead of {0, entry}. */
    public final void bindSoftKey(final int entry, final int command) {
        // Bindings are kept until setup, even if setSoftKey later moves the entry.
        this.entryCommands.put(new Integer(entry), new Integer(command));
    }
    
    /** Takes a key: action 0 press, 1 release, 3 the canvas's soft-key entry keyCode was pressed. */
    public final void key(final int keyCode, final int action) {
        if (action == 3) {
            // Only this screen's own entries count; -1 never matches.
            if (keyCode == -1 || (keyCode != this.leftEntry && keyCode != this.rightEntry)) {
                return;
            }
            final Integer command = (Integer)this.entryCommands.get(new Integer(keyCode));
            // Only a list's left entry without a command falls through to choose the cursor row.
            // Any other entry gives its result at once; a right entry without a command gives {0,
            // entry}.
            if (command != null || keyCode != this.leftEntry || this.kind != 0) {
                this.result = (command != null) ? new int[] { 1, command.intValue() } : new int[] { 0, keyCode };
                return;
            }
        }
        else if (action != 0) {
            return;
        }
        // A list's left soft key with no command of its own (Select) chooses the row, as fire does.
        final int key = (action == 3) ? '5' : MainCanvas.digitKey(keyCode);
        if (this.kind != 0) {
            // Text pages and dialogs scroll by a line; the limits are kept by scrollBy.
            if (key == '2' || key == '8') {
                // One font height per key press.
                this.scrollBy((key == '2') ? -MenuScreen.font.getHeight() : MenuScreen.font.getHeight());
            }
            return;
        }
        if (key == '2' || key == '8') {
            final int step = (key == '2') ? -1 : 1;
            // The search starts past the cursor and wraps, so a list with one selectable row keeps
            // it.
            final int next = this.nextSelectable(this.cursor + step, step);
            if (next >= 0) {
                this.cursor = next;
                this.keepCursorVisible();
            }
        }
        else if (this.isSelectable(this.cursor) && (key == '5' || ((key == '4' || key == '6') && this.rowKinds[this.cursor] == MenuScreen.ROW_TOGGLE))) {
            final int row = this.cursor;
            final String[] values = this.toggleValues[row];
            if (this.rowKinds[row] == MenuScreen.ROW_TOGGLE && values != null && values.length > 0) {
                // Adding length - 1 steps back without going negative: 3 values, value 0, left
                // gives (0 + 2) % 3 = 2.
                final int step = (key == '4') ? values.length - 1 : 1;
                this.toggleValue[row] = (this.toggleValue[row] + step) % values.length;
            }
            // Changing a toggle also gives its command; the caller reads the new value with
            // getToggle.
            this.result = new int[] { 1, this.rowCommands[row] };
        }
    }
    
    /** What was chosen since the last call, once: {1, command} or {0, entry}; else null. */
    public final int[] takeResult(final int elapsed) {
        // Reading clears the result, so each choice is handled once.
        final int[] chosen = this.result;
        this.result = null;
        return chosen;
    }
    
    /**
     * Paints the screen at x, y with its size: background or box, title band, the rows clipped
     * to the text area, and a scroll bar when the content is taller than the area.
     */
    public final void paint(final Graphics g, final int x, final int y) {
        if (this.kind == 2) {
            MenuScreen.paintFrame(g, x, y, this.width, this.height, true, true);
        }
        else if (this.showBackground) {
            MenuScreen.paintBackground(g);
        }
        else {
            g.setColor(0);
            g.fillRect(x, y, this.width, this.height);
        }
        if (this.titleHeight > 0) {
            final int inset = (this.kind == 2) ? MenuScreen.BOX_MARGIN : 0;
            final int bandY = y + inset;
            // Inset so the band lies inside the box frame.
            MenuScreen.fillGradient(g, x + inset, bandY, this.width - inset * 2, this.titleHeight, 0x36548E, 0x142240, 4);
            g.setColor(0x8CA0D0);
            g.drawLine(x + inset, bandY + this.titleHeight - 1, x + this.width - inset - 1, bandY + this.titleHeight - 1);
            if (this.titleImage != null) {
                g.drawImage(this.titleImage, x + (this.width >> 1), bandY + (this.titleHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }
            else {
                g.setFont(MenuScreen.titleFont);
                g.setColor(0xFFFFFF);
                // The text is centred vertically in the band.
                g.drawString(this.title, x + (this.width >> 1), bandY + ((this.titleHeight - MenuScreen.titleFont.getHeight()) >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
        // Without room for rows, only the box and the title are painted.
        if (this.areaHeight <= 0) {
            return;
        }
        // The caller's clip is saved here and restored after the rows.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // 2 px in from each side. In a dialog that is exactly as far as the selection bar reaches,
        // 4 px beyond the text area.
        g.clipRect(x + 2, y + this.areaY, this.width - 4, this.areaHeight);
        final int content = this.contentHeight();
        int rowY = y + this.areaY - this.scroll;
        // Centring applies only when everything fits; otherwise the rows follow the scroll.
        if ((this.align & Graphics.VCENTER) != 0 && content <= this.areaHeight) {
            rowY = y + this.areaY + ((this.areaHeight - content) >> 1);
        }
        for (int i = 0; i < this.rows; ++i) {
            // Rows set after the last layout have no lines yet and are skipped.
            if (this.rowKinds[i] != MenuScreen.ROW_EMPTY && this.rowLines[i] != null) {
                this.paintRow(g, i, x + this.areaX, rowY);
                rowY += this.rowHeights[i] + this.rowGap;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (content > this.areaHeight) {
            // In a dialog the bar sits 2 px further in, inside the frame.
            final int barX = x + this.width - ((this.kind == 2) ? 6 : 4);
            // The thumb is proportional, at least 6 px: area 200 and content 400 give 100. Its top
            // maps scroll 0..content - area onto 0..area - thumb; content > area rules out a
            // division by zero.
            final int thumbHeight = Math.max(6, this.areaHeight * this.areaHeight / content);
            g.setColor(0x304060);
            g.fillRect(barX, y + this.areaY, 2, this.areaHeight);
            g.setColor(0xA0B4E0);
            g.fillRect(barX, y + this.areaY + (this.areaHeight - thumbHeight) * this.scroll / (content - this.areaHeight), 2, thumbHeight);
        }
    }
    
    /** Sets the main font. */
    public static void setFont(final Font font) {
        MenuScreen.font = font;
    }
    
    /** Sets the title font. */
    public static void setTitleFont(final Font font) {
        MenuScreen.titleFont = font;
    }
    
    /** The standard full-screen background: dark at the top, lighter at the bottom. */
    public static void paintBackground(final Graphics g) {
        MenuScreen.fillGradient(g, 0, 0, MainCanvas.width(), MainCanvas.height(), 0x080C1C, 0x2C4A84, 16);
    }
    
    /**
     * A box frame. fill fills the inside dark, inner adds an inner highlight line. While
     * DCChallenge.dialogOverRace is set (over a race) dark lines around the light one keep it
     * visible.
     */
    public static void paintFrame(final Graphics g, final int x, final int y, final int w, final int h, final boolean fill, final boolean inner) {
        // A box without width or height draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (fill) {
            MenuScreen.fillGradient(g, x, y, w, h, 0x1C2C50, 0x0C1428, 6);
        }
        if (DCChallenge.dialogOverRace) {
            g.setColor(0);
            // One dark line just outside the light one and one just inside it.
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        g.setColor(0xA0B4E0);
        g.drawRect(x, y, w - 1, h - 1);
        if (inner) {
            g.setColor(0x4C64A0);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        }
    }
    
    /** Fills x, y, w, h in n horizontal bands from color1 (top) to color2 (bottom band). */
    public static void fillGradient(final Graphics g, final int x, final int y, final int w, final int h, final int color1, final int color2, final int n) {
        // n below 1 is treated as one band.
        final int bands = (n < 1) ? 1 : n;
        for (int i = 0; i < bands; ++i) {
            // Band edges come from integer division, so the bands cover h with no gaps: h 10 and n
            // 3 give tops 0, 3, 6 and heights 3, 3, 4.
            final int top = y + h * i / bands;
            // The last band gets exactly color2; a single band gets color1.
            final int steps = (bands == 1) ? 1 : bands - 1;
            int color = 0;
            // Each of R, G and B goes from color1 to color2 in steps.
            for (int shift = 16; shift >= 0; shift -= 8) {
                final int from = color1 >> shift & 0xFF;
                // The shift binds after the addition, so each channel is interpolated and then
                // moved into place. 0x00 to 0xFF in 4 bands gives 0, 85, 170, 255.
                color |= from + ((color2 >> shift & 0xFF) - from) * i / steps << shift;
            }
            g.setColor(color);
            g.fillRect(x, top, w, y + h * (i + 1) / bands - top);
        }
    }
    
    /**
     * Paints a row with its top at top: a text row as its image and lines; an entry or toggle
     * with the selection bar, its icons and its text (dimmed when locked).
     */
    private void paintRow(final Graphics g, final int row, final int left, final int top) {
        final Image[] icons = this.rowIcons[row];
        final int rowHeight = this.rowHeights[row];
        if (this.rowKinds[row] == MenuScreen.ROW_TEXT) {
            final Image image = MenuScreen.imageAt(icons, 0);
            if (image != null) {
                g.drawImage(image, left + (this.areaWidth >> 1), top, Graphics.HCENTER | Graphics.TOP);
            }
            // The lines start under the image.
            this.paintLines(g, this.rowLines[row], left, this.areaWidth, top + MenuScreen.imageSize(icons, 0, true), this.textColor);
            return;
        }
        // Only lists show a selection, and a cursor on an unselectable row shows none.
        final boolean selected = this.kind == 0 && row == this.cursor && this.isSelectable(row);
        if (selected) {
            // The bar reaches 4 px beyond the text area on both sides and 2 px above and below the
            // row; keepCursorVisible allows for those 2 px.
            MenuScreen.fillGradient(g, left - 4, top - 2, this.areaWidth + 8, rowHeight + 4, 0x5078C0, 0x203C74, 4);
            g.setColor(0x8CA0D0);
            g.drawRect(left - 4, top - 2, this.areaWidth + 7, rowHeight + 3);
        }
        // Icon 1, when given, replaces icon 0 on the selected row.
        final Image leftIcon = MenuScreen.imageAt(icons, selected ? 1 : 0);
        if (leftIcon != null) {
            g.drawImage(leftIcon, left, top + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
        }
        Image rightIcon = MenuScreen.imageAt(icons, 2);
        String[] lines = this.rowLines[row];
        if (this.rowKinds[row] == MenuScreen.ROW_TOGGLE) {
            final String[] values = this.toggleValues[row];
            final int value = this.toggleValue[row];
            final String label = (this.rowTexts[row] == null) ? "" : this.rowTexts[row];
            final boolean known = values != null && value >= 0 && value < values.length;
            lines = new String[] { known ? new StringBuffer(label).append("  < ").append(values[value]).append(" >").toString() : label };
            // A value icon replaces icon 2 in the right slot.
            final Image valueIcon = MenuScreen.imageAt(this.toggleValueIcons[row], value);
            if (valueIcon != null) {
                rightIcon = valueIcon;
            }
        }
        if (rightIcon != null) {
            g.drawImage(rightIcon, left + this.areaWidth, top + (rowHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
        }
        // Locked rows halve each channel; the mask drops the bit shifted in from the next channel.
        // 0xD8D8D8 becomes 0x6C6C6C.
        final int color = this.rowLocked[row] ? (this.textColor >> 1 & 0x7F7F7F) : (selected ? this.selectedColor : this.textColor);
        // The lines are centred vertically in a row made taller by its icons.
        final int textTop = top + ((rowHeight - lines.length * MenuScreen.font.getHeight()) >> 1);
        this.paintLines(g, lines, left + MenuScreen.withGap(this.iconSlot(row, true)), this.textWidth(row), textTop, color);
    }
    
    /** Draws lines one font height apart, left-aligned or centred in width as align says. */
    private void paintLines(final Graphics g, final String[] lines, final int left, final int width, final int top, final int color) {
        g.setFont(MenuScreen.font);
        g.setColor(color);
        final boolean centred = (this.align & Graphics.HCENTER) != 0;
        for (int i = 0; i < lines.length; ++i) {
            // A null line draws nothing but still takes its line height.
            if (lines[i] != null) {
                g.drawString(lines[i], centred ? left + (width >> 1) : left, top + i * MenuScreen.font.getHeight(), (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
        }
    }
    
    /** Width of an entry's left icon slot (icons 0 and 1) or right one (icon 2, value icons). */
    private int iconSlot(final int row, final boolean leftSide) {
        final Image[] icons = this.rowIcons[row];
        if (leftSide) {
            // Wide enough for both the normal and the selected icon, so the text does not move
            // when the cursor arrives.
            return Math.max(MenuScreen.imageSize(icons, 0, false), MenuScreen.imageSize(icons, 1, false));
        }
        int slot = MenuScreen.imageSize(icons, 2, false);
        final Image[] valueIcons = this.toggleValueIcons[row];
        for (int v = 0; valueIcons != null && v < valueIcons.length; ++v) {
            slot = Math.max(slot, MenuScreen.imageSize(valueIcons, v, false));
        }
        return slot;
    }
    
    /** Width left for an entry's text between its icon slots. */
    private int textWidth(final int row) {
        // Area 224 with a 16 px left icon and no right icon leaves 224 - 20 = 204.
        return this.areaWidth - MenuScreen.withGap(this.iconSlot(row, true)) - MenuScreen.withGap(this.iconSlot(row, false));
    }
    
    private boolean isSelectable(final int row) {
        return row >= 0 && row < this.rows && (this.rowKinds[row] == MenuScreen.ROW_ENTRY || this.rowKinds[row] == MenuScreen.ROW_TOGGLE) && !this.rowLocked[row];
    }
    
    /** The first selectable row from start going in direction step (wrapping around), or -1. */
    private int nextSelectable(final int start, final int step) {
        for (int i = 0; i < this.rows; ++i) {
            // The double modulo keeps negative rows in range: 5 rows and start -1 give 4. With no
            // rows the loop does not run, so there is no division by zero.
            final int row = ((start + i * step) % this.rows + this.rows) % this.rows;
            if (this.isSelectable(row)) {
                return row;
            }
        }
        return -1;
    }
    
    private void fixCursor() {
        if (this.isSelectable(this.cursor)) {
            this.keepCursorVisible();
        }
        else {
            this.setCursor(this.cursor);
        }
    }
    
    /** Scrolls a list so that the cursor row, with its selection bar, is inside the text area. */
    private void keepCursorVisible() {
        if (this.kind != 0 || !this.isSelectable(this.cursor)) {
            return;
        }
        // The cursor row's top in the content, summing non-empty rows as paint does.
        int top = 0;
        for (int i = 0; i < this.cursor; ++i) {
            if (this.rowKinds[i] != MenuScreen.ROW_EMPTY) {
                top += this.rowHeights[i] + this.rowGap;
            }
        }
        // The 2 px keep the selection bar's top edge inside the area.
        if (top - 2 < this.scroll) {
            this.scroll = top - 2;
        }
        if (top + this.rowHeights[this.cursor] + 2 > this.scroll + this.areaHeight) {
            this.scroll = top + this.rowHeights[this.cursor] + 2 - this.areaHeight;
        }
        this.scrollBy(0);
    }
    
    /** Moves the content by delta pixels, kept between its top and its end. */
    private void scrollBy(final int delta) {
        // max after min: content shorter than the area scrolls to 0.
        this.scroll = Math.max(0, Math.min(this.scroll + delta, this.contentHeight() - this.areaHeight));
    }
    
    private int contentHeight() {
        // Gaps lie only between rows: n rows give n heights and n - 1 gaps, and no rows give 0.
        int total = -this.rowGap;
        for (int i = 0; i < this.rows; ++i) {
            if (this.rowKinds[i] != MenuScreen.ROW_EMPTY) {
                total += this.rowHeights[i] + this.rowGap;
            }
        }
        return Math.max(0, total);
    }
    
    /** Breaks text into lines no wider than maxWidth: at '\n', between words, inside too long words. */
    private static String[] wrap(final String text, final int maxWidth) {
        final Vector lines = new Vector();
        int start = 0;
        // <= makes a trailing '\n' give a last empty line, and "" one empty line: "a\n" gives
        // {"a", ""}.
        while (start <= text.length()) {
            final int newline = text.indexOf('\n', start);
            final int end = (newline < 0) ? text.length() : newline;
            final String paragraph = text.substring(start, end);
            int lineStart = 0;
            // A paragraph that fits whole skips this loop and becomes a single line.
            while (lineStart < paragraph.length() && MenuScreen.font.substringWidth(paragraph, lineStart, paragraph.length() - lineStart) > maxWidth) {
                int fit = lineStart;
                int lastSpace = -1;
                while (fit < paragraph.length() && MenuScreen.font.substringWidth(paragraph, lineStart, fit + 1 - lineStart) <= maxWidth) {
                    if (paragraph.charAt(fit) == ' ') {
                        lastSpace = fit;
                    }
                    ++fit;
                }
                // A space right after the part that fits is also a break point, so a word ending
                // exactly at the edge stays on the line.
                if (fit < paragraph.length() && paragraph.charAt(fit) == ' ') {
                    lastSpace = fit;
                }
                // Without a space to break at, the word is cut (at least one character a line).
                final int cut = (lastSpace > lineStart) ? lastSpace : Math.max(fit, lineStart + 1);
                lines.addElement(paragraph.substring(lineStart, cut));
                // One space at the break is dropped; a cut word continues at the next character.
                lineStart = (lastSpace > lineStart) ? cut + 1 : cut;
            }
            lines.addElement(paragraph.substring(lineStart));
            start = end + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
    
    private static Image imageAt(final Image[] images, final int index) {
        return (images != null && index >= 0 && index < images.length) ? images[index] : null;
    }
    
    /** The height (or width) of images[index], 0 when there is none. */
    private static int imageSize(final Image[] images, final int index, final boolean height) {
        final Image image = MenuScreen.imageAt(images, index);
        return (image == null) ? 0 : (height ? image.getHeight() : image.getWidth());
    }
    
    /** An icon width plus the gap to the text, or 0 when there is no icon. */
    private static int withGap(final int iconWidth) {
        // The gap is added only when there is an icon, so rows without icons start at the area's
        // edge.
        return (iconWidth > 0) ? iconWidth + MenuScreen.ICON_GAP : 0;
    }
}
