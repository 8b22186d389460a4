/*
 * Shows one text page at a time. open splits the text into lines at newlines, works out how many
 * selectable rows there are and whether text follows them, and makes the panel visible. handleKey
 * moves the highlight or closes the panel and reports to the StateListener given to open. paint
 * draws the box, the highlight and the wrapped lines.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The text panel every page uses. Line 0 of the text is the title, line 1 is blank and rows start
 * at line 2. Kind 0 is a confirm/back popup, 2 text with back only, 3 a list whose option is its
 * row count (0 counts the lines up to the first blank one) and 4 a notice with empty labels.
 * A list with text after its rows previews: moving reports the row and a confirm reports 100 (103
 * on the upgrade page, screen 15). A list whose rows end its text reports the chosen row itself.
 * Confirm is fire, 5 or the left soft key; back, the right soft key, reports 101.
 */
public final class MenuPanel {

	public byte kind;
	public boolean covered;
	public boolean overlaid;

	private boolean visible;
	private String[] lines;
	private String left;
	private String right;
	private int rows;
	private boolean preview;
	/**
	 * Line index of the highlighted row, kept from 2 to rows + 1.
	 */
	private byte selection = 2;
	private StateListener listener;

	public final void open(char[] text, String left, String right, byte kind, int option, StateListener listener) {
		String s = new String(text);
		int count = 1;
		for (int i = 0; i - s.length() < 0; i++) {
			if (s.charAt(i) == '\n') count++;
		}
		lines = new String[count];
		for (int i = 0, start = 0; i - count < 0; i++) {
			int end = s.indexOf('\n', start);
			if (end < 0) end = s.length();
			lines[i] = s.substring(start, end);
			start = end + 1;
		}
		this.left = left;
		this.right = right;
		this.kind = kind;
		this.listener = listener;
		rows = 0;
		if (kind == 3) {
			rows = option;
			while (option == 0 && rows + 2 - count < 0 && lines[rows + 2].length() > 0) rows++;
		}
		preview = false;
		// Any non-empty line after the rows makes this a preview.
		for (int i = rows + 2; i - count < 0; i++) {
			if (lines[i].length() > 0) preview = true;
		}
		// A selection still in range survives a reopen; otherwise the first row is chosen.
		if (selection - 2 < 0 || selection - rows - 1 > 0) selection = 2;
		visible = true;
	}

	public final void close() {
		visible = false;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void select(byte row) {
		selection = row;
	}

	public final byte getSelection() {
		return selection;
	}

	public final void handleKey(int key) {
		boolean up = key == -1 || key == 50;
		if (up || key == -2 || key == 56) {
			if (kind == 3 && rows > 0) {
				selection = (byte) (2 + (selection - 2 + (up ? rows - 1 : 1)) % rows);
				if (preview) listener.onEvent(selection);
			}
		} else if (key == -5 || key == 53 || key == -6) {
			// Returns before close, so the page stays open and confirm keys do nothing.
			if (kind == 2) return;
			close();
			if (kind == 3 && !preview) {
				listener.onEvent(selection);
			} else {
				listener.onEvent(kind != 4 && GameCanvas2.screen == 15 ? (byte) 103 : (byte) 100);
			}
		} else if (key == -7 && kind != 4) {
			// Only the right soft key gets here, and never for a notice (kind 4), which closes
			// only on confirm.
			close();
			listener.onEvent((byte) 101);
		}
	}

	/**
	 * A popup over a page (overlaid) is a smaller box; a page under a popup (covered) leaves the
	 * soft-key labels to the popup. Long lines wrap at the box width.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setFont(Assets.font);
		int h = Assets.font.getHeight();
		int x = overlaid ? 20 : 8;
		int w = 240 - 2 * x;
		g.setColor(0x202040);
		g.fillRect(x, overlaid ? 80 : 24, w, overlaid ? 160 : 272);
		g.setColor(0xc0a060);
		g.drawRect(x, overlaid ? 80 : 24, w - 1, (overlaid ? 160 : 272) - 1);
		int y = (overlaid ? 80 : 24) + 4;
		for (int i = 0; i - lines.length < 0; i++) {
			String line = lines[i];
			boolean row = i - 2 >= 0 && i - rows - 2 < 0;
			if (row && i == selection) {
				g.setColor(0x806020);
				g.fillRect(x + 2, y, w - 4, h);
			}
			do {
				// n shrinks until the prefix fits within w - 8 but never below 1, so each pass
				// uses up at least one character and the loop ends; an empty line still takes one
				// line of height.
				int n = line.length();
				while (n > 1 && Assets.font.stringWidth(line.substring(0, n)) - (w - 8) > 0) n--;
				g.setColor(i == 0 ? 0xffff71 : 0xffffff);
				g.drawString(line.substring(0, n), i == 0 || row ? 120 : x + 4, y, (i == 0 || row ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
				line = line.substring(n);
				y += h;
			} while (line.length() > 0);
		}
		if (!covered) {
			g.setColor(0xffffff);
			g.drawString(left, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString(right, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
