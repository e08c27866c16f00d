/*
 * Draws frames of an image in one of two modes: mode 0 cuts it into an equal grid of tiles, mode 1
 * gives each frame its own source rectangle and draw offset. order maps a frame number to a tile
 * index and starts as the identity. frame and frameCount track the current frame, which nextFrame
 * cycles and draw paints at posX, posY. Each draw narrows the clip to the frame and paints the
 * whole image shifted so only that tile shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	public int mode = 0;
	public Image image = null;
	public int[] order = null;
	public int posX, posY;
	public int frameCount = 0;
	public int columns = 0, rows = 0;
	public int tileCount = 0, frame = 0;
	/**
	 * Grid cell size in mode 0; in mode 1 setFrame overwrites these with the current frame's size.
	 */
	private int tileHeight = 10, tileWidth = 10, col, row;
	private int[] offsetsX, offsetsY, sourceX, sourceY, sourceWidths, sourceHeights;
	private int anchorX = 0, anchorY = 0;

	public SpriteSheet(Image img, int tileCount, int[] offsetsX, int[] offsetsY, int[] sourceX, int[] sourceY, int[] sourceWidths,
			int[] sourceHeights) {
		this.image = img;
		this.tileCount = tileCount;
		this.offsetsX = offsetsX;
		this.offsetsY = offsetsY;
		this.sourceX = sourceX;
		this.sourceY = sourceY;
		this.sourceWidths = sourceWidths;
		this.sourceHeights = sourceHeights;
		mode = 1;
		resetFrames();
		setFrame(0);
	}

	/**
	 * Image dimensions must be exact multiples of the frame size, or setImage throws.
	 */
	public SpriteSheet(Image img, int frameWidth, int frameHeight) {
		tileWidth = frameWidth;
		tileHeight = frameHeight;
		setImage(img, frameWidth, frameHeight);
	}

	public final void setAnchor(int x, int y) {
		anchorX = x;
		anchorY = y;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Mode 0 derives tileCount from the grid; mode 1 keeps the constructor's count. order is
	 * reused when long enough.
	 */
	public final void resetFrames() {
		switch (mode) {
		case 0:
			tileCount = columns * rows;
			break;
		default:
			break;
		}
		if (order == null || order.length < tileCount) {
			order = new int[tileCount];
		}
		for (int i = 0; i < tileCount; i++) {
			order[i] = i;
		}
		frame = 0;
		frameCount = tileCount;
	}

	public final void setImage(Image img, int frameWidth, int frameHeight) throws NullPointerException, IllegalArgumentException {
		if (img == null) {
			throw new NullPointerException();
		}
		if (frameWidth < 1 || frameHeight < 1 || img.getWidth() % frameWidth != 0 || img.getHeight() % frameHeight != 0) {
			throw new IllegalArgumentException();
		}
		image = img;
		tileWidth = frameWidth;
		tileHeight = frameHeight;
		columns = img.getWidth() / frameWidth;
		rows = img.getHeight() / frameHeight;
		resetFrames();
	}

	public final int getTileWidth() {
		return tileWidth;
	}

	public final int getFrameWidth(int i) {
		switch (mode) {
		case 1:
			return sourceWidths[i];
		default:
			return tileWidth;
		}
	}

	public final int getTileHeight() {
		return tileHeight;
	}

	public final int getFrameHeight(int i) {
		switch (mode) {
		case 1:
			return sourceHeights[i];
		default:
			return tileHeight;
		}
	}

	public final void draw(Graphics g) {
		drawFrame(g, posX, posY, frame);
	}

	/**
	 * Mode 0 example: with 3 columns, tile 4 is row 1, column 1, giving source point (tileWidth,
	 * tileHeight). Negative frames draw nothing.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frm) {
		if (frm < 0) {
			return;
		}
		int srcX = 1000, srcY = 1000;
		switch (mode) {
		case 0:
			row = order[frm] / columns;
			col = order[frm] - columns * row;
			x += anchorX;
			y += anchorY;
			srcX = col * tileWidth;
			srcY = row * tileHeight;
			break;
		case 1:
			x += offsetsX[order[frm]];
			y += offsetsY[order[frm]];
			srcX = sourceX[order[frm]];
			srcY = sourceY[order[frm]];
			break;
		default:
		}
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		// Skips frames that start right of or below the current clip.
		if (x >= oldClipX + oldClipWidth || y >= oldClipY + oldClipHeight) {
			return;
		}
		switch (mode) {
		case 0:
			g.clipRect(x, y, tileWidth, tileHeight);
			break;
		case 1:
			g.clipRect(x, y, sourceWidths[order[frm]], sourceHeights[order[frm]]);
			break;
		default:
		}
		// Anchor 20 is TOP | LEFT; offsetting by the source point inside the narrowed clip shows
		// just that tile, and the old clip is restored after.
		g.drawImage(image, x - srcX, y - srcY, 20);
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	public final int getOffsetX(int i) {
		return offsetsX[order[i]];
	}

	public final int getOffsetY(int i) {
		return offsetsY[order[i]];
	}

	public final void nextFrame() {
		frame++;
		if (frame >= frameCount) {
			frame = 0;
		}
		setFrame(frame);
	}

	/**
	 * In mode 1 this also updates tileWidth and tileHeight, so the getters report the current
	 * frame's size.
	 */
	public final void setFrame(int f) throws IndexOutOfBoundsException {
		if (f < 0 || f >= frameCount) {
			throw new IndexOutOfBoundsException();
		}
		frame = f;
		switch (mode) {
		case 0:
			break;
		case 1:
			tileWidth = sourceWidths[order[frame]];
			tileHeight = sourceHeights[order[frame]];
			break;
		default:
			break;
		}
	}

	public final void release() {
		image = null;
		order = null;
		offsetsX = null;
		offsetsY = null;
		sourceX = null;
		sourceY = null;
		sourceWidths = null;
		sourceHeights = null;
	}
}
