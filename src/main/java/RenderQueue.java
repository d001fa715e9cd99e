/*
 * Buffers drawing as entries in fixed parallel arrays and paints them later on a MIDP Graphics,
 * and loads and caches the images those entries draw. The add methods cull with isOnScreen against
 * a 176 by 208 view offset by ScrollView's scroll, fill the slot at outQ, and call enqueue, which
 * appends the slot number to queueOrder. drawEntry then paints one slot according to its kind
 * byte. Image ids below 200 come lazily from imageCache, ids 200 to 999 from frame banks built by
 * sliceImage or loadMapImages, and ids of 1000 and above from the transformed variants
 * getVariantImage stores. PNG bytes can also be recoloured in memory, with the palette chunk's CRC
 * rewritten, before decoding.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderQueue {
	final static short MAX_ITEMS = 500;
	final static byte DEFAULT_SPEED = 21;
	final static byte DEFAULT_DELAY = 10;
	/**
	 * Splits image ids into a bank and a frame: id / 200 picks the bank and id % 200 the frame.
	 * drawImagePart also uses it as the lowest id that is not a default image.
	 */
	public final static int IMAGE_BANK_SIZE = 200;
	/**
	 * Position in this array is the image id used by getImage and loadResourceImage; each name is
	 * loaded from /images/<name>.png.
	 */
	public final static String[] IMAGE_NAMES = new String[] { "aim",
			"arrow", "back", "banana", "basket", "basketball", "bird",
			"boomEff", "box", "bu", "button", "carcase", "case", "charact",
			"choose", "choose2", "chosemenu", "court", "cp", "danceball",
			"dancebox", "danceeff", "eff2", "eletricity", "falg", "fightEff",
			"fire", "heart", "hitEff", "hun", "interface", "item",
			"item2Eff", "item3Eff", "laji", "loading", "logo1", "logo2",
			"map", "menubg", "menubg4", "namechoose", "number1",
			"number2", "number4", "open", "pictrue4", "power", "powerBg",
			"qicao", "qicao1", "questionBG", "questionTime", "roadblock",
			"role", "role2", "role3", "role4", "role5", "role6",
			"roleArrow", "roleTag", "rotateball", "rotateballbox",
			"rotateballselect", "round", "scorebox", "shop", "shopbox",
			"skill1Eff", "skill4eff", "skillEff3", "skillEff4", "stat",
			"superman", "teamName", "timebox", "tnt", "tortoise", "ui",
			"uibg", "wall" };
	// 00 aim.png
	public static final byte KIND_0 = 0;
	// 01 arrow.png
	public static final byte KIND_1 = 1;
	// 02 back.png
	public static final byte KIND_2 = 2;
	// 03 banana.png
	public static final byte KIND_3 = 3;
	// 04: basket.png
	public static final byte KIND_4 = 4;
	// 05: basketball.png
	public static final byte KIND_5 = 5;
	// 06: bird.png
	public static final byte KIND_6 = 6;
	// 07: boomEff.png
	public static final byte KIND_7 = 7;
	// 08: box.png
	public static final byte KIND_8 = 8;
	// 09: bu.png
	public static final byte KIND_9 = 9;
	// 10: button.png
	public static final byte KIND_10 = 10;
	// 11: carcase.png
	public static final byte KIND_11 = 11;
	// 12: case.png
	public static final byte KIND_12 = 12;
	// 13: charact.png
	public static final byte KIND_13 = 13;
	// 14: choose.png
	public static final byte KIND_14 = 14;
	// 15: choose2.png
	public static final byte KIND_15 = 15;
	// 16: chosemenu.png
	public static final byte KIND_16 = 16;
	// 17: court.png
	public static final byte KIND_17 = 17;
	// 18: cp.png
	public static final byte KIND_18 = 18;
	// 19: danceball.png
	public static final byte KIND_19 = 19;
	// 20: dancebox.png
	public static final byte KIND_20 = 20;
	// 21: danceeff.png
	public static final byte KIND_21 = 21;
	// 22: eff2.png
	public static final byte KIND_22 = 22;
	// 23: eletricity.png
	public static final byte KIND_23 = 23;
	// 24: falg.png
	public static final byte KIND_24 = 24;
	// 25: fightEff.png
	public static final byte KIND_25 = 25;
	// 26: fire.png
	public static final byte KIND_26 = 26;
	// 27: heart.png
	public static final byte KIND_27 = 27;
	// 28: hitEff.png
	public static final byte KIND_28 = 28;
	// 29: hun.png
	public static final byte KIND_29 = 29;
	// 30: interface.png
	public static final byte KIND_30 = 30;
	// 31: item.png
	public static final byte KIND_31 = 31;
	// 32: item2Eff.png
	public static final byte KIND_32 = 32;
	// 33: item3Eff.png
	public static final byte KIND_33 = 33;
	// 34: laji.png
	public static final byte KIND_34 = 34;
	// 35: loading.png
	public static final byte KIND_35 = 35;
	// 36: logo1.png
	public static final byte KIND_36 = 36;
	// 37: logo2.png
	public static final byte KIND_37 = 37;
	// 38: map.png
	public static final byte KIND_38 = 38;
	// 39: menubg.png
	public static final byte KIND_39 = 39;
	// 40: menubg4.png
	public static final byte KIND_40 = 40;
	// 41: namechoose.png
	public static final byte KIND_41 = 41;
	// 42: number1.png
	public static final byte KIND_42 = 42;
	// 43: number2.png
	public static final byte KIND_43 = 43;
	// 44: number4.png
	public static final byte KIND_44 = 44;
	// 45: open.png
	public static final byte KIND_45 = 45;
	// 46: pictrue4.png
	public static final byte KIND_46 = 46;
	// 47: power.png
	public static final byte KIND_47 = 47;
	// 48: powerBg.png
	public static final byte KIND_48 = 48;
	// 49: qicao.png
	public static final byte KIND_49 = 49;
	// 50: qicao1.png
	public static final byte KIND_50 = 50;
	// 51: questionBG.png
	public static final byte KIND_51 = 51;
	// 52: questionTime.png
	public static final byte KIND_52 = 52;
	// 53: roadblock.png
	public static final byte KIND_53 = 53;
	// 54: role.png
	public static final byte KIND_54 = 54;
	// 55: role2.png
	public static final byte KIND_55 = 55;
	// 56: role3.png
	public static final byte KIND_56 = 56;
	// 57: role4.png
	public static final byte KIND_57 = 57;
	// 58: role5.png
	public static final byte KIND_58 = 58;
	// 59: role6.png
	public static final byte KIND_59 = 59;
	// 60: roleArrow.png
	public static final byte KIND_60 = 60;
	// 61: roleTag.png
	public static final byte KIND_61 = 61;
	// 62: rotateball.png
	public static final byte KIND_62 = 62;
	// 63: rotateballbox.png
	public static final byte KIND_63 = 63;
	// 64: rotateballselect.png
	public static final byte KIND_64 = 64;
	// 65: round.png
	public static final byte KIND_65 = 65;
	// 66: scorebox.png
	public static final byte KIND_66 = 66;
	// 67: shop.png
	public static final byte KIND_67 = 67;
	// 68: shopbox.png
	public static final byte KIND_68 = 68;
	// 69: skill1Eff.png
	public static final byte KIND_69 = 69;
	// 70: skill4eff.png
	public static final byte KIND_70 = 70;
	// 71: skillEff3.png
	public static final byte KIND_71 = 71;
	// 72: skillEff4.png
	public static final byte KIND_72 = 72;
	// 73: stat.png
	public static final byte KIND_73 = 73;
	// 74: superman.png
	public static final byte KIND_74 = 74;
	// 75: teamName.png
	public static final byte KIND_75 = 75;
	// 76: timebox.png
	public static final byte KIND_76 = 76;
	// 77: tnt.png
	public static final byte KIND_77 = 77;
	// 78: tortoise.png
	public static final byte KIND_78 = 78;
	// 79: ui.png
	public static final byte KIND_79 = 79;
	// 80: uibg.png
	public static final byte KIND_80 = 80;
	// 81: wall.png
	public static final byte KIND_81 = 81;
	/**
	 * Lookup table for the reflected CRC-32 polynomial, filled once by the static block below and
	 * read by crc32.
	 */
	static int[] CRC_TABLE = new int[256];
	static {
		// CRC32 table
		for (int i = 256, j; --i >= 0; CRC_TABLE[i] = j) {
			// Each entry is i shifted right eight times, xoring in the polynomial whenever the bit
			// shifted out is 1; the loop body is empty and all the work happens in its update
			// clause.
			int k = 8;
			for (j = i; --k >= 0; j = (j & 1) != 0 ? 0xEDB88320
					^ j >>> 1 : j >>> 1)
				;
		}
	}
	public static final int HALF_TILE = 20;
	public static final int FULL_TILE = 36;

	/**
	 * Filled lazily by getImage, one slot per IMAGE_NAMES index; clearImage empties slots so those
	 * images reload on next use.
	 */
	static Image[] imageCache;
	private static Image[] extraImages; // addressed by image ids of 1000 and above

	static {
		// Both arrays get one slot per name, so the valid indexes here are 0 to IMAGE_NAMES.length
		// - 1.
		imageCache = new Image[IMAGE_NAMES.length];
		extraImages = new Image[IMAGE_NAMES.length];

		// multi image bank
		mapImages = new Image[6][];
	}
	/**
	 * image banks; an image id of 200 or more selects bank id / 200 and
	 * frame id % 200 inside that bank.
	 */
	private static Image[][] mapImages;

	public static final byte SIDE_0 = 0;
	public static final byte SIDE_1 = 1;
	public static final byte SIDE_2 = 2;
	public static final byte SIDE_3 = 3;

	/**
	 * Shape codes stored in kind; their values 0 to 5 are the cases drawEntry dispatches on, the
	 * same numbers as KIND_0 to KIND_5.
	 */
	public static final byte SHAPE_ROUND_RECT = 0;
	public static final byte SHAPE_RECT = 1;
	public static final byte SHAPE_ARC = 2;
	public static final byte SHAPE_LINE = 3;
	public static final byte SHAPE_TEXT = 4;
	public static final byte SHAPE_IMAGE = 5;

	/**
	 * Capacity of every entry array; outQ wraps back to 0 when it reaches this.
	 */
	public static final int MAX_ENTRIES = 300;

	// next free slot in the entry arrays
	static int outQ = 0;
	/**
	 * Slot numbers in the order entries were queued, written by enqueue at position qIn.
	 */
	public static int[] queueOrder = new int[MAX_ENTRIES];
	/**
	 * Number of entries queued so far, and the next write position in queueOrder.
	 */
	public static short qIn = 0;
	/**
	 * Source rectangle inside the image for image entries, set by the addImage methods.
	 */
	static short[] srcX = new short[MAX_ENTRIES];
	static short[] srcY = new short[MAX_ENTRIES];
	static short[] srcW = new short[MAX_ENTRIES];
	static short[] srcH = new short[MAX_ENTRIES];
	static short[] posX = new short[MAX_ENTRIES];
	static short[] posY = new short[MAX_ENTRIES];
	/**
	 * Shape size; for line entries drawEntry uses these as the end point instead.
	 */
	static short[] width = new short[MAX_ENTRIES];
	static short[] height = new short[MAX_ENTRIES];
	/**
	 * Corner arc sizes for rounded rects, and start and sweep angles in degrees for arcs.
	 */
	static short[] arcW = new short[MAX_ENTRIES];
	static short[] arcH = new short[MAX_ENTRIES];
	/**
	 * Holds each add method's side argument; drawEntry does not read it.
	 */
	static short[] layer = new short[MAX_ENTRIES];
	static short[] imageIndex = new short[MAX_ENTRIES];
	/**
	 * Anchor flags: the Graphics anchor for images and text, and for rects and arcs the choice
	 * between posY as the top edge (top-left, 0x14) or as the bottom edge (any other value).
	 */
	static int[] styleFlags = new int[MAX_ENTRIES];
	/**
	 * Transform code 0 to 3 for image entries, mapped to a MIDP transform in drawImagePart.
	 */
	static byte[] align = new byte[MAX_ENTRIES];
	static boolean[] filled = new boolean[MAX_ENTRIES];
	static int[] color = new int[MAX_ENTRIES];
	/**
	 * Text of text entries; drawEntry nulls it after painting.
	 */
	static String[] text = new String[MAX_ENTRIES];
	static byte[] kind = new byte[MAX_ENTRIES];

	/**
	 * Queues one region of image partType per five-byte record in boxes. Record byte 0 indexes
	 * rectTable for an unsigned x, y, w, h source rect. Byte 1, or byte 3 when px is set, is added
	 * to y to give the horizontal position, and byte 2 is added to align for the vertical one.
	 * Byte 4 is the transform; with px its low bit is flipped, turning 0 into 1 and 2 into 3,
	 * which drawImagePart maps from no transform to mirror and from mirror-rot180 to rot180. Every
	 * part uses anchor 36, bottom-left.
	 */
	public static void drawPartsAt(byte partType, int y, int align, boolean px,
			byte[][] rectTable, byte[] boxes, int side) {
		for (int j = 0; j < boxes.length; j += 5) {
			addImageRegion(partType, y + boxes[(j + (px ? 3 : 1))], // dx
					align + boxes[(j + 2)], // dy
					toUnsigned(rectTable[boxes[j]][0]), // rx
					toUnsigned(rectTable[boxes[j]][1]), // ry
					toUnsigned(rectTable[boxes[j]][2]), // rw
					toUnsigned(rectTable[boxes[j]][3]), // rh
					36, // anchor
					px ? (byte) (boxes[(j + 4)] ^ 1) : boxes[(j + 4)], // transform
					side);
		}

	}

	/**
	 * Queues a filled black full ellipse (arc 0 to 360) with a top-left anchor, whose bottom edge
	 * is b + 2. With b = 100 and d = 6 it spans y 96 to 102, and its layer is also 102.
	 */
	public static void drawGauge(int a, int b, int c, int d, int e) {
		addStyledRect((byte) 2, a, b + 2 - d, c, d, 0, 360, true, 20, 0,
				b + 2);
	}

	/**
	 * Queues the same filled black ellipse but bottom-left anchored, so drawEntry places its
	 * bottom edge at b; the layer is taken from f.
	 */
	public static void drawGaugeAt(int a, int b, int c, int d, int e, int f) {
		addStyledRect((byte) 2, a, b, c, d, 0, 360, true, 36, 0, f);
	}

	/**
	 * 
	 * load default image
	 */

	public static Image getImage(int index) {
		Image img = imageCache[index];
		if (img == null) {
			// A failed load stores null, so the next call for the same index tries loading again.
			imageCache[index] = loadImage(IMAGE_NAMES[index]);
			img = imageCache[index];
		}
		return img;
	}

	/**
	 * Recolours a PNG held in memory by editing its palette. It takes the chunk straight after the
	 * 8-byte signature and the 25-byte IHDR chunk to be PLTE: its length sits at bytes 33 to 36,
	 * its type at 37 to 40, and its RGB triplets start at byte 41. Palette entries equal to
	 * 0xFF1A1A or 0xDEF3F4 are replaced by the colorIndex-th entry (0 to 10) of the matching
	 * table. The chunk CRC is then recomputed so the decoder accepts the edited bytes.
	 */
	private static void applyPalette(byte[] data, int colorIndex) {
		// Any exception, such as a colorIndex outside 0 to 10 meeting a matching colour or data
		// shorter than the offsets read, is swallowed. Edits made before it stay in data, and the
		// CRC is not rewritten.
		try {
			int length = ((data[33] & 0xFF) << 24)
					| ((data[34] & 0xFF) << 16) | ((data[35] & 0xFF) << 8)
					| (data[36] & 0xFF);

			length &= 0xFFFFFFFF;
			int bodyPos = 0x21 + 8;

			// Steps one RGB triplet at a time; a 12-byte palette is read at offsets 41, 44, 47 and
			// 50.
			for (int entry = bodyPos; entry < bodyPos + length; entry += 3) {
				int rgb = ((data[entry] & 0xFF) << 16)
						| ((data[entry + 1] & 0xFF) << 8)
						| (data[entry + 2] & 0xFF);
				rgb &= 0xFFFFFF;
				int origin = rgb;
				if (rgb == 0xFF1A1A)
					rgb = new int[] { 0xFF1A1A, 0x383098, 0xFFFFFF, 0x4663E7,
							0x4663E7, 0xFF00D2, 0x2C811C, 0xFF1A1A, 0x3AAEF0,
							0xFFDE00, 0xFFE400 }[colorIndex];
				// Tests origin rather than rgb, so both checks see the colour as it was read from
				// the file.
				if (origin == 0xDEF3F4)
					rgb = new int[] { 0xFFFFFF, 0xFFFFFF, 0xFF1A1A, 0xFF1A1A,
							0x181818, 0xFFFFFF, 0xFFFFFF, 0x181818, 0xFFFFFF,
							0x20348D, 0xD500AC }[colorIndex];
				// Bytes are written back only when the colour changed. Green and blue are isolated
				// by shifting left and then right by 16, so 0x383098 gives 0x30 and 0x98.
				if (rgb != origin) {
					data[entry] = (byte) ((rgb >> 16) & 0xFF);
					data[entry + 1] = (byte) (((rgb << 8) >> 16) & 0xFF);
					data[entry + 2] = (byte) (((rgb << 16) >> 16) & 0xFF);
				}
			}

			// the chunk CRC covers the chunk type and its data
			int crcStart = 37;
			// Type plus data is length + 4 bytes starting at 37. The CRC is written big-endian in
			// the four bytes right after the data, at 41 + length.
			int crcLen = (bodyPos + length) - crcStart;
			long crc = crc32(data, crcStart, crcLen);
			data[bodyPos + length] = (byte) ((crc >>> 24) & 0xFF);
			data[bodyPos + length + 1] = (byte) ((crc >>> 16) & 0xFF);
			data[bodyPos + length + 2] = (byte) ((crc >>> 8) & 0xFF);
			data[bodyPos + length + 3] = (byte) ((crc) & 0xFF);
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Standard CRC-32 over len bytes from offset. The register starts at all ones, each byte
	 * indexes CRC_TABLE with the low byte of crc ^ data, and the result is complemented and
	 * returned as an unsigned value in a long.
	 */
	static long crc32(byte[] data, int offset, int len) {
		int crc = -1;
		while (--len >= 0) {
			crc = (CRC_TABLE[(crc ^ data[offset++]) & 0xFF]) ^ (crc >>> 8);
		}
		return ~crc & 0xFFFFFFFFL;
	}

	/**
	 * Reads the named PNG resource fully into memory one byte at a time, recolours it through
	 * applyPalette with colorType, and decodes the edited bytes. The stream is closed even when
	 * reading fails, and read errors reach the caller. Unlike getImage, the result is not cached.
	 */
	public static Image loadResourceImage(byte imageNum, byte colorType)
			throws Exception {
		InputStream in = "".getClass().getResourceAsStream(
				"/images/" + IMAGE_NAMES[imageNum] + ".png");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int byteCount = 0;
		try {
			while ((byteCount = in.read()) != -1) {
				baos.write((byte) byteCount);
			}
		} finally {
			in.close();
		}
		byte[] imageBytes = baos.toByteArray();
		applyPalette(imageBytes, colorType);
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}

	/**
	 * Each of these three helpers builds a new image from the whole source with the given
	 * transform; the source itself is not changed.
	 */
	public static Image mirrorImage(Image src) {
		// TRANS_MIRROR
		return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(),
				2);
	}

	public static Image flipVerticalImage(Image src) {
		// TRANS_MIRROR_ROT180
		return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(),
				1);
	}

	public static Image rotate180Image(Image src) {
		// TRANS_ROT180
		return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(),
				3);
	}

	/**
	 * The variant is built once into extraImages, the slot that image id 1000 + imageIndex draws,
	 * and kept there beside the untransformed image in imageCache. Variant 0 is the image itself;
	 * an image that fails to load gives null.
	 */
	public static Image getVariantImage(int imageIndex, int variant) {
		Image imageRef = getImage(imageIndex);
		// Only one variant per image is kept. The first nonzero variant requested fills the slot,
		// and later calls with a different nonzero variant return that same stored image. Variants
		// outside 0 to 3 store nothing and return whatever the slot holds.
		if (imageRef != null && extraImages[imageIndex] == null) {
			switch (variant) {
			case 1:
				extraImages[imageIndex] = mirrorImage(imageRef);
				break;
			case 2:
				extraImages[imageIndex] = flipVerticalImage(imageRef);
				break;
			case 3:
				extraImages[imageIndex] = rotate180Image(imageRef);
				break;
			case 0:
				return imageRef;
			}
		}
		return variant == 0 ? imageRef : extraImages[imageIndex];
	}

	public static Image getMapImage(int mapIndex) {
		// Example: id 403 gives bank 2, frame 3. drawImagePart routes only ids 200 to 999 here,
		// which reach banks 1 to 4.
		int startIndex = mapIndex / IMAGE_BANK_SIZE;
		int frameIndex = mapIndex % IMAGE_BANK_SIZE;
		return mapImages[startIndex][frameIndex];
	}

	public static Image[] loadMapImages(String[] fileNames, int bankId) {
		// The bank is replaced by a fresh array sized to fileNames, and a file that fails to load
		// leaves its frame null. The method always returns null, so callers reach the frames
		// through getMapImage.
		mapImages[bankId] = null;
		mapImages[bankId] = new Image[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			try {
				mapImages[bankId][i] = Image.createImage("/images/map/"
						+ fileNames[i] + ".png");
			} catch (IOException ie) {
				// ignore
			}
		}
		return null;
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("image error:" + name);
			return null;
		}
	}

	public static void sliceImage(Image source, byte[][] frameData, int bankId) {
		// Each frameData row is x, y, width and height read as unsigned bytes (0 to 255). The
		// region is cut from source without a transform into frame i, replacing whatever the bank
		// held.
		mapImages[bankId] = new Image[frameData.length];
		for (int i = 0; i < frameData.length; i++) {
			mapImages[bankId][i] = Image.createImage(source,
					toUnsigned(frameData[i][0]), toUnsigned(frameData[i][1]),
					toUnsigned(frameData[i][2]), toUnsigned(frameData[i][3]), 0);
		}
	}

	public static void sliceImageById(int sourceId, byte[][] frameData,
			int bankId) {
		mapImages[bankId] = new Image[frameData.length];
		for (int i = 0; i < frameData.length; i++) {
			// getImage is called for every frame but returns the cached sheet after the first
			// load.
			mapImages[bankId][i] = Image.createImage(getImage(sourceId),
					toUnsigned(frameData[i][0]), toUnsigned(frameData[i][1]),
					toUnsigned(frameData[i][2]), toUnsigned(frameData[i][3]), 0);
		}
		// The sheet is dropped from imageCache only after every frame is cut. The frames stay in
		// the bank, and a later getImage reloads the sheet from the resource.
		clearImage(sourceId);
	}

	public static void clearImage(int imageIndex) {
		// Clears only imageCache; variants in extraImages and banks cut from this image keep their
		// references.
		imageCache[imageIndex] = null;
	}

	public static void clearAllImages() {
		for (int i = 0; i < imageCache.length; i++) {
			clearImage(i);
		}
	}

	// ======================================== drawing methods

	public static void addText(byte shapeType, String value, int i, int j,
			int anchor, int colour, int side) {
		// Text entries skip the isOnScreen cull and are always queued; drawEntry paints them as
		// text only when shapeType is 4.
		text[outQ] = value;
		kind[outQ] = shapeType;
		posX[outQ] = (short) i;
		posY[outQ] = (short) j;
		styleFlags[outQ] = anchor;
		color[outQ] = colour;
		layer[outQ] = (short) side;
		enqueue();
	}

	public static void addStyledRect(byte shapeType, int x, int y, int width,
			int height, int arcWidth, int arcHeight, boolean filled, int anchor, int colour,
			int side) {
		// The cull runs before anything is written, so an off-screen call leaves outQ and the
		// queue unchanged.
		if (isOnScreen(x, y, width, height, anchor)) {
			kind[outQ] = shapeType;
			posX[outQ] = (short) x;
			posY[outQ] = (short) y;
			RenderQueue.width[outQ] = (short) width;
			RenderQueue.height[outQ] = (short) height;
			// For arc entries these are the start angle and the sweep, as drawGauge's 0 and 360
			// show.
			arcW[outQ] = (short) arcWidth;
			arcH[outQ] = (short) arcHeight;
			RenderQueue.filled[outQ] = filled;
			styleFlags[outQ] = anchor;
			color[outQ] = colour;
			layer[outQ] = (short) side;
			enqueue();
		}
	}

	public static void addRect(byte shapeType, int x, int y, int width,
			int height, int anchor, int colour, int side) {
		if (isOnScreen(x, y, width, height, anchor)) {
			// Writes no filled or arc values; slots are reused after wrapping, so drawEntry reads
			// whatever an earlier entry left in those fields of this slot.
			kind[outQ] = shapeType;
			posX[outQ] = (short) x;
			posY[outQ] = (short) y;
			RenderQueue.width[outQ] = (short) width;
			RenderQueue.height[outQ] = (short) height;
			styleFlags[outQ] = anchor;

			color[outQ] = colour;

			layer[outQ] = (short) side;

			enqueue();
		}
	}


	public static void addFillableRect(byte shapeType, int x, int y, int width,
			int height, boolean filled, int anchor, int colour, int side) {
		if (isOnScreen(x, y, width, height, anchor)) {
			kind[outQ] = shapeType;
			posX[outQ] = (short) x;
			posY[outQ] = (short) y;
			RenderQueue.width[outQ] = (short) width;
			RenderQueue.height[outQ] = (short) height;
			styleFlags[outQ] = anchor;
			color[outQ] = colour;
			RenderQueue.filled[outQ] = filled;
			layer[outQ] = (short) side;
			enqueue();
		}
	}

	public static void addImage(int imageNumber, int x, int y, int anchor,
			byte style, int side) {
		// Culls with the image's full size, loading the image if needed; the queued source rect is
		// the whole image.
		if (isOnScreen(x, y, getImage(imageNumber).getWidth(), getImage(
				imageNumber).getHeight(), anchor)) {
			imageIndex[outQ] = (short) imageNumber;
			posX[outQ] = (short) x;
			posY[outQ] = (short) y;
			srcX[outQ] = (short) 0;
			srcY[outQ] = (short) 0;
			srcW[outQ] = (short) getImage(imageNumber).getWidth();
			srcH[outQ] = (short) getImage(imageNumber).getHeight();
			styleFlags[outQ] = anchor;
			align[outQ] = style;
			layer[outQ] = (short) side;
			// Kind 5 makes drawEntry send this entry to drawImagePart.
			kind[outQ] = KIND_5;
			enqueue();
		}
	}

	public static void addImageRegion(int srcNum, int dx, int dy, int sx,
			int u, int v, int z, int align, byte a, int side) {
		// Parameters in order: image id, destination x and y, source x, y, width and height,
		// anchor, then transform code. v and z also serve as the culling size.
		if (isOnScreen(dx, dy, v, z, align)) {
			imageIndex[outQ] = (short) srcNum;
			posX[outQ] = (short) dx;
			posY[outQ] = (short) dy;
			srcX[outQ] = (short) sx;
			srcY[outQ] = (short) u;
			srcW[outQ] = (short) v;
			srcH[outQ] = (short) z;
			styleFlags[outQ] = align;
			RenderQueue.align[outQ] = a;
			layer[outQ] = (short) side;
			kind[outQ] = KIND_5;
			enqueue();
		}
	}

	public static void addImageFromBytes(int srcNum, int dx, int dy,
			byte[] region, int align, byte a, int side) {
		// The four region bytes are x, y, width and height kept signed, so values above 127 become
		// negative, unlike the toUnsigned reads in drawPartsAt.
		if (isOnScreen(dx, dy, region[2], region[3], align)) {
			imageIndex[outQ] = (short) srcNum;
			posX[outQ] = (short) dx;
			posY[outQ] = (short) dy;
			srcX[outQ] = (short) region[0];
			srcY[outQ] = (short) region[1];
			srcW[outQ] = (short) region[2];
			srcH[outQ] = (short) region[3];
			styleFlags[outQ] = align;
			RenderQueue.align[outQ] = a;
			layer[outQ] = (short) side;
			kind[outQ] = KIND_5;
			enqueue();
		}
	}

	public static void addImageFromInts(int srcNum, int dx, int dy,
			int[] region, int align, byte a, int side) {
		// Same layout as addImageFromBytes, with each int truncated to a short.
		if (isOnScreen(dx, dy, region[2], region[3], align)) {
			imageIndex[outQ] = (short) srcNum;
			posX[outQ] = (short) dx;
			posY[outQ] = (short) dy;
			srcX[outQ] = (short) region[0];
			srcY[outQ] = (short) region[1];
			srcW[outQ] = (short) region[2];
			srcH[outQ] = (short) region[3];
			styleFlags[outQ] = align;
			RenderQueue.align[outQ] = a;
			layer[outQ] = (short) side;
			kind[outQ] = KIND_5;
			enqueue();
		}
	}

	public static void addImageFromShorts(int srcNum, int dx, int dy,
			short[] region, int align, byte a, int side) {
		if (isOnScreen(dx, dy, region[2], region[3], align)) {
			imageIndex[outQ] = (short) srcNum;
			posX[outQ] = (short) dx;
			posY[outQ] = (short) dy;
			srcX[outQ] = region[0];
			srcY[outQ] = region[1];
			srcW[outQ] = region[2];
			srcH[outQ] = region[3];
			styleFlags[outQ] = align;
			RenderQueue.align[outQ] = a;
			layer[outQ] = (short) side;
			kind[outQ] = KIND_5;
			enqueue();
		}
	}

	public static void drawImagePart(Graphics g, int sourceId, int dx, int dy,
			int sx, int sy, int w, int h, int anchor, int transform) {
		Image sourceImg = null;
		// Id ranges: below 200 are the lazily loaded default images, 200 to 999 the banks, and
		// 1000 and above the variant stored for id % 1000, so 1005 draws the variant of image 5.
		if (sourceId >= IMAGE_BANK_SIZE) {
			if (sourceId < 1000) {
				sourceImg = getMapImage(sourceId);
			} else {
				sourceImg = extraImages[sourceId % 1000];
			}
		} else {
			sourceImg = getImage(sourceId);
		}
		int value = 0;
		if (isOnScreen(dx, dy, w, h, anchor)) {
			// Maps the queued transform code to a MIDP Sprite transform value; codes other than 1
			// to 3 draw untransformed.
			switch (transform) {
			case 1:
				value = 2; // TRANS_MIRROR
				break;
			case 2:
				value = 1; // TRANS_MIRROR_ROT180
				break;
			case 3:
				value = 3; // TRANS_ROT180
				break;
			}
			// Clamps the source rect to the image: a 50-pixel-wide image with sx 40 and w 16 gives
			// w 10.
			if (sx + w >= sourceImg.getWidth()) {
				w = sourceImg.getWidth() - sx;
			}
			if (sy + h >= sourceImg.getHeight()) {
				h = sourceImg.getHeight() - sy;
			}
			// Nothing is drawn when clamping leaves no area or the source starts left of or above
			// the image; drawRegion rejects regions outside the source image.
			if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
				g.drawRegion(sourceImg, sx, sy, w, h, value, dx, dy, anchor);
			}
		}
	}

	/**
	 * Tests against a 176 by 208 view offset by ScrollView.scrollX and scrollY. With the top-left
	 * anchor (0x14) the box is kept when it overlaps the view on both axes. With bottom-left
	 * (0x24) y is the bottom edge, so the vertical test becomes 0 < y - scrollY < 208 + h.
	 * Example: h 20 and y - scrollY 220 passes, since the box covers 200 to 220 on screen. Every
	 * other anchor returns true.
	 */
	public final static boolean isOnScreen(int x, int y, int w, int h, int anchor) {
		switch (anchor) {
		// top-left anchor
		case 0x10 | 4:
			if (x - ScrollView.scrollX > -w && x - ScrollView.scrollX < 176
					&& y - ScrollView.scrollY > -h
					&& y - ScrollView.scrollY < 208) {
				return true;
			}
			break;
		// bottom-left anchor
		case 32 + 4:
			if (x - ScrollView.scrollX > -w && x - ScrollView.scrollX < 176
					&& y - ScrollView.scrollY > 0
					&& y - ScrollView.scrollY < 208 + h) {
				return true;
			}
			break;
		// other anchors are always drawn
		default:
			return true;
		}
		return false;
	}

	/**
	 * Treats each y as the bottom edge, so a box spans x to x + width and y - height to y. The
	 * comparisons are inclusive, so boxes that only touch count as overlapping: a at (0, 10, 5, 4)
	 * and b at (5, 10, 5, 4) share the edge x = 5 and return true.
	 */
	public static boolean rectsOverlap(int aX, int aY, int aWidth,
			int aHeight, int bX, int bY, int bWidth, int bHeight) {
		int top1 = aY - aHeight;
		int top2 = bY - bHeight;
		return aX <= bX + bWidth && bX <= aX + aWidth && top1 <= top2 + bHeight
				&& top2 <= top1 + aHeight;
	}

	public static boolean spritesCollide(Sprite spriteA, Sprite spriteB) {
		// The first box spans width + endX + endY in width, and its left edge is shifted by endY
		// or endX depending on facingLeft. Both boxes are 4 pixels tall and are compared at their y.
		int width1 = spriteA.width + spriteA.endX + spriteA.endY;
		// Example: width 10, endX 3 and endY 5 facing left gives a box from x - 5 spanning 18
		// pixels to x + 13; facing right it runs from x - 3 to x + 15.
		int left1 = spriteA.facingLeft ? -spriteA.endY : -spriteA.endX;
		if (rectsOverlap(spriteA.x + left1, spriteA.y, width1, 4,
				spriteB.x, spriteB.y, spriteB.width, 4)) {
			return true;
		}
		return false;
	}

	public static void drawText(Graphics g, String text, int x, int y,
			int anchor, int colour) {
		// Leaves the colour of g set to colour after drawing the string at the given anchor.
		if (colour != 0xffffff) {
			g.setColor(colour);
			g.drawString(text, x, y, anchor);
		} else {
			g.setColor(colour);
			g.drawString(text, x, y, anchor);
		}
	}

	private static void enqueue() {
		// Called by each add method after it fills slot outQ: records the slot at queueOrder[qIn],
		// then advances outQ, wrapping from 299 to 0 so the 301st entry reuses slot 0.
		queueOrder[qIn++] = outQ;
		if (++outQ == MAX_ENTRIES) {
			outQ = 0;
		}
	}

	/**
	 * paint queued entry i to screen
	 */
	public static void drawEntry(Graphics g, int i) {
		// Dispatches on the shape code; a kind outside 0 to 5 paints nothing.
		switch (kind[i]) {
		case KIND_3:// line
			g.setColor(color[i]);
			// Line entries carry their end point in width and height.
			g.drawLine(posX[i], posY[i], width[i], height[i]);
			break;
		case KIND_0:// rounded rect
			int arcEndY = posY[i];
			// Any anchor other than top-left (0x14) treats posY as the bottom edge, so posY 100
			// with height 20 draws from y 80.
			if (styleFlags[i] != (0x10 | 4)) {
				arcEndY = posY[i] - height[i];
			}
			g.setColor(color[i]);
			if (filled[i]) {
				g.fillRoundRect(posX[i], arcEndY, width[i], height[i],
						arcW[i], arcH[i]);
			} else {
				g.drawRoundRect(posX[i], arcEndY, width[i], height[i], arcW[i],
						arcH[i]);
			}

			break;
		case KIND_1:// rect
			int y2 = posY[i];
			if (styleFlags[i] != (0x10 | 4)) {
				y2 = posY[i] - height[i];
			}
			g.setColor(color[i]);
			if (filled[i]) {
				g.fillRect(posX[i], y2, width[i], height[i]);
			} else {
				g.drawRect(posX[i], y2, width[i], height[i]);
			}

			break;
		case KIND_2:
			int y22 = posY[i];
			if (styleFlags[i] != (0x10 | 4)) {
				y22 = posY[i] - height[i];
			}
			g.setColor(color[i]);
			if (filled[i]) {
				// Here arcW and arcH are the start angle and the sweep in degrees.
				g.fillArc(posX[i], y22, width[i], height[i], arcW[i],
						arcH[i]);
			} else {
				g.drawArc(posX[i], y22, width[i], height[i], arcW[i],
						arcH[i]);
			}
			break;
		case KIND_4:
			drawText(g, text[i], posX[i], posY[i], styleFlags[i], color[i]);
			// Released after drawing, so a painted slot no longer holds its string.
			text[i] = null;
			break;
		case KIND_5:// image
			drawImagePart(g, imageIndex[i], posX[i], posY[i], srcX[i],
					srcY[i], srcW[i], srcH[i], styleFlags[i], align[i]);
			break;
		}

	}

	// ======================================== misc utilities

	public static boolean testBit(short flags, byte mask) {
		// mask is a bit position, not a bit mask: flags 4 with mask 2 is true, and with mask 1 it
		// is false.
		return ((flags >> mask) & 1) == 1;
	}

	/**
	 * Reads a byte as 0 to 255: -56 becomes 200 and -1 becomes 255.
	 */
	static int toUnsigned(byte src) {
		int b = src;
		if (src < 0) {
			b += 256;
		}
		return b;
	}

}
