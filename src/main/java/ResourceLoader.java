/*
 * Loads resources from the JAR root: PNG images, fixed-size font data blobs, images assembled from
 * three files, and several packed grid and string formats, plus helpers for sleeping, random
 * numbers and garbage collection. The arrays imageNames, binNames, sizes and firstChars run in
 * parallel by font index 0 to 4. imageCache and dataCache keep one loaded entry per index until
 * released. Most loaders print and swallow I/O errors, returning null or a partly filled result.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {
	private static final String[] imageNames = { "menu_font_unselected.png",
			"menu_font_selected.png", "small_font.png", "font_gui_1.png",
			"font_gui_2.png" };
	private static final String[] binNames = { "menu_font_unselected.bin",
			"menu_font_selected.bin", "small_font.bin", "font_gui_1.bin",
			"font_gui_2.bin" };
	/**
	 * Byte length of each .bin blob; loadData reads exactly this many.
	 */
	public static final int[] sizes = { 187, 187, 224, 12, 12 };
	/**
	 * First character code each font covers, passed to Font2.
	 */
	public static final int[] firstChars = { 39, 39, 33, 48, 48 };

	private static Image[] imageCache = new Image[imageNames.length];
	public static byte[][] dataCache = new byte[sizes.length][];
	private static Random random;

	static {
		Font.getDefaultFont();
		random = new Random();
	}

	public static final Image loadImage(String fileName) {
		try {
			// An IOException from createImage yields null rather than propagating.
			return Image.createImage("/" + fileName + ".png");
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Builds one Font2 per index from its blob, passing the blob's last byte and the first
	 * character code; fonts 3 and 4 are unloaded right after creation while 0 to 2 stay loaded.
	 */
	public static final Font2[] createFonts() {
		Font2[] fonts = new Font2[sizes.length];
		try {
			loadAllData();
			for (int count = 0; count < dataCache.length; count++) {
				byte[] data = dataCache[count];
				fonts[count] = new Font2(count, data, data[data.length - 1],
						firstChars[count]);
				if (count > 2) {
					fonts[count].unload();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fonts;
	}

	public static final void loadAllData() {
		for (int i = 0; i < binNames.length; i++) {
			loadData(i);
		}
	}

	/**
	 * Reads blob i only once; a single read call fills the sizes[i]-byte array.
	 */
	public static final byte[] loadData(int i) {
		if (dataCache[i] == null) {
			try {
				InputStream resourceStream = openResource(binNames[i]);
				dataCache[i] = new byte[sizes[i]];
				resourceStream.read(dataCache[i]);
				resourceStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dataCache[i];
	}

	public static final InputStream openResource(String filePath) {
		// Resolving through String's class with a leading slash gives an absolute path from the
		// JAR root.
		return "".getClass().getResourceAsStream("/" + filePath);
	}

	public static final Image getCachedImage(int i) {
		if (imageCache[i] == null) {
			try {
				imageCache[i] = Image.createImage("/" + imageNames[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageCache[i];
	}

	/**
	 * Clearing the entry makes the next getCachedImage call decode the file again.
	 */
	public static final void releaseImage(int i) {
		if (imageCache[i] != null) {
			imageCache[i] = null;
		}
		System.gc();
	}

	/**
	 * Replaces every pixel of the given color with transparent white.
	 */
	public static final Image replaceColor(Image img, int color) {
		int width = img.getWidth();
		int height = img.getHeight();
		int[] rgb = new int[width * height];
		// Scan length equals width, so pixel (x, y) lands at rgb[y * width + x].
		img.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int count = 0; count < width * height; count++) {
			if (rgb[count] == color) {
				rgb[count] = 0x00ffffff;
			}
		}
		// processAlpha true keeps the zero alpha set above.
		return Image.createRGBImage(rgb, width, height, true);

	}

	/**
	 * One read of at most 20000 bytes, trimmed to the count returned.
	 */
	private static final byte[] readResourceBytes(String filePath) {
		byte[] data = null;
		try {
			InputStream stream = "".getClass().getResourceAsStream(
					"/" + filePath);
			byte[] buffer = new byte[20000];
			int len = stream.read(buffer);
			data = new byte[len];
			System.arraycopy(buffer, 0, data, 0, len);
			stream.close();
		} catch (IOException e) {
		}
		return data;
	}

	/**
	 * Joins a colour-specific header, a data part shared by all colours and a common ending into
	 * one image file in memory, so colour variants share one data file.
	 */
	public static final Image loadSplitImage(String id, String colour) {
		byte[] header = readResourceBytes(id + "_" + colour + "_header.bin");
		byte[] data = readResourceBytes(id + "_data.bin");
		byte[] footer = readResourceBytes(id + "_end.bin");
		byte[] imageData = new byte[header.length + data.length + footer.length];
		System.arraycopy(header, 0, imageData, 0, header.length);
		System.arraycopy(data, 0, imageData, header.length, data.length);
		System.arraycopy(footer, 0, imageData, header.length + data.length,
				footer.length);
		try {
			return Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static final int readBigEndianInt(byte[] buffer) {
		return readBigEndianIntAt(buffer, 0);
	}

	/**
	 * Most significant byte first: 00 00 01 2C gives 256 + 44 = 300; masking with 255 stops bytes
	 * above 127 from sign-extending.
	 */
	private static final int readBigEndianIntAt(byte[] buffer, int pos) {
		int res = 0;
		for (int count = 0; count < 4; count++) {
			res += (buffer[count + pos] & 255) << (8 * (3 - count));
		}
		return res;
	}

	/**
	 * Format: a four-byte big-endian count n, then four rows of n values, each a length byte 0 to
	 * 4 followed by that many big-endian bytes; length 0 means the value 0.
	 */
	public static final int[][] loadIntGrid(String fileName) {
		int[][] data = null;
		try {
			InputStream is = "".getClass().getResourceAsStream(
					"/" + fileName);
			byte[] buffer = new byte[4];
			is.read(buffer);
			int rowCount = readBigEndianInt(buffer);
			data = new int[4][rowCount];
			for (int row = 0; row < 4; row++) {
				for (int i = 0; i < rowCount; i++) {
					int num = is.read();
					if (num == 0) {
						data[row][i] = 0;
					} else {
						// Zeroing the leading bytes pads short values: length 2 with bytes 01 2C
						// becomes 00 00 01 2C, which is 300.
						for (int count = 0; count < 4 - num; count++) {
							buffer[count] = 0;
						}
						for (int count = 4 - num; count < 4; count++) {
							buffer[count] = (byte) is.read();
						}
						data[row][i] = readBigEndianInt(buffer);
					}
				}
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static final void sleep(long millis) {
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Java's % keeps the dividend's sign, so abs gives 0 to i - 1 for positive i.
	 */
	public static final int nextRandom(int i) {
		return Math.abs(random.nextInt() % i);
	}

	public static final int min(int a, int b) {
		return a > b ? b : a;
	}

	/**
	 * Reads rows * columns signed bytes in row order, each times multiplier, from one read of at
	 * most 10000 bytes.
	 */
	static final int[][] loadByteGrid(String fileName, int multiplier,
			int columns, int rows) {
		int[][] data = new int[rows][columns];
		try {
			InputStream is = "".getClass().getResourceAsStream(
					"/" + fileName);
			byte[] buffer = new byte[10000];
			int len = is.read(buffer);
			byte[] rawData = new byte[len];
			System.arraycopy(buffer, 0, rawData, 0, len);
			int index = 0;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					data[i][j] = rawData[index] * multiplier;
					index++;
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Format: a rows byte, a columns byte, then rows * columns signed bytes in row order.
	 */
	public static final int[][] loadSmallGrid(String fileName) {
		int[][] data = null;
		InputStream is = null;
		try {
			is = "".getClass().getResourceAsStream("/" + fileName);
			int rows = is.read();
			int cols = is.read();
			byte[] buffer = new byte[rows * cols];
			data = new int[rows][cols];
			is.read(buffer);
			int count = 0;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					data[i][j] = buffer[count];
					count++;
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Format: a grid count byte, then for each grid the layout loadSmallGrid reads.
	 */
	public static final int[][][] loadGridArray(String fileName) {
		int[][][] gridArray = null;
		InputStream is = null;
		try {
			is = "".getClass().getResourceAsStream("/" + fileName);
			gridArray = new int[is.read()][][];
			for (int z = 0; z < gridArray.length; z++) {
				int rows = is.read();
				int cols = is.read();
				byte[] buffer = new byte[rows * cols];
				is.read(buffer);
				gridArray[z] = new int[rows][cols];
				int count = 0;
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < cols; j++) {
						gridArray[z][i][j] = buffer[count];
						count++;
					}
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gridArray;
	}

	public static final String[] readStrings(String filePath) {
		DataInputStream in = new DataInputStream(openResource(filePath));
		String[] output = readStrings(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		return output;
	}

	/**
	 * Format: a big-endian short count, then for each string a short length and that many bytes,
	 * each taken as one character from 0 to 255.
	 */
	public static final String[] readStrings(DataInputStream in) {
		char[][] data = null;
		short len = 0;
		try {
			data = new char[len = in.readShort()][];
			for (int j = 0; j < data.length; j++) {
				char[] value = new char[in.readShort()];
				for (int i = 0; i < value.length; i++) {
					value[i] = (char) in.readUnsignedByte();
				}
				data[j] = value;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] output = new String[len];
		for (int j = 0; j < len; j++) {
			output[j] = new String(data[j]);
		}
		return output;
	}

	/**
	 * Requests collection, lets other threads run, then waits 100 ms; used between loading steps.
	 */
	public static final void settleMemory() {
		System.gc();
		Thread.yield();
		sleep(100);
	}
}
