/*
 * Tracks press state for 30 key slots, turns touch points into directional-pad and button-region
 * hits stored as action flags, and supplies helpers for asset reading, LZSS decompression,
 * little-endian packing, modified-UTF-8 decoding and a single save file. State lives mostly in
 * static fields, so initialize must run first to set appContext, which readAssetBytes and
 * initSaveFile use, and initSaveFile must run before readSaveFile or writeSaveFile because it sets
 * filePath. handleTouch and sendReleaseEvents pass buttonCodes entries to addActionFlag as slot
 * indices into actionFlags, and clearPendingReleases later clears the slots marked with bit 2.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public final class TouchInput {

	/**
	 * Per-slot arrays indexed by key slot 0..29, updated by updateKeyState and read by the isX
	 * queries.
	 */
	public long[] lastTimeMs = new long[30];
	public byte[] downState = new byte[30];
	public byte[] stateIndex = new byte[30];
	public byte[] pressCount = new byte[30];
	public byte[] actionFlags = new byte[30];
	/**
	 * Indexed by stateIndex: a press from state 0 gives 1, and a press from any later state gives
	 * 2.
	 */
	public byte[] transitionTable = { 1, 2, 2, 2 };
	public static FileOutputStream outputStream;
	public static String filePath;
	public static Context appContext;
	public static int[] buttonCodes = new int[32];
	public static int[] regionX = new int[10];
	public static int[] regionY = new int[10];
	public static int[] regionHalfWidth = new int[10];
	public static int[] regionHalfHeight = new int[10];
	/**
	 * Only the first 4096 entries are touched, because every window index is masked with 0xFFF.
	 */
	public static byte[] window = new byte[4113];
	public static int flagWord;
	public static int windowPos;
	/**
	 * Bit 1 means an existing save file was opened, bit 2 that the file exists after initSaveFile,
	 * and bit 4 that initSaveFile ran; bits are only ever OR-ed in.
	 */
	public static int fileStatusFlags;
	public static FileInputStream inputStream;
	/**
	 * Bits 1, 2, 4 and 8 are pad directions; bit 16 shifted left by i-1 marks region i.
	 */
	public static int hitFlags;
	public static int rotationFlags;
	public static int touchX;
	public static int touchY;
	public static int screenWidth = 320;

	public TouchInput() {
	}

	public static int bitwiseNot(int value) {
		// XOR with all ones equals ~value, e.g. 5 gives -6.
		return value ^ -1;
	}

	public static int readIntLE(int offset, byte[] data) {
		byte b = data[offset + 3];
		int i = 0 + ((b & 0xFF) << 8);
		b = data[offset + 2];
		// Precedence makes this (i + byte) << 8, so the bytes end up at bits 24, 16, 8 and 0;
		// bytes 0x78,0x56,0x34,0x12 give 0x12345678.
		i = i + (b & 0xFF) << 8;
		b = data[offset + 1];
		i = i + (b & 0xFF) << 8;
		b = data[offset];
		i = i + (b & 0xFF);
		return i;
	}

	public static short readShortLE(int offset, byte[] data) {
		byte b = data[offset + 1];
		// The byte at offset+1 is the high byte, so bytes 0x34,0x12 give 0x1234.
		short s = (short) ((b & 0xFF) << 8);
		b = data[offset];
		s = (short) (s + (b & 0xFF));
		return s;
	}

	public static void initKeyMap(int screenWidth) {
		rotationFlags = 0;
		buttonCodes[0] = 7;
		buttonCodes[1] = 8;
		buttonCodes[2] = 9;
		buttonCodes[3] = 10;
		buttonCodes[4] = 11;
		buttonCodes[5] = 12;
		buttonCodes[6] = 13;
		buttonCodes[7] = 14;
		buttonCodes[8] = 15;
		buttonCodes[9] = 16;
		buttonCodes[10] = 18;
		buttonCodes[11] = 17;
		buttonCodes[12] = 19;
		buttonCodes[13] = 20;
		buttonCodes[14] = 21;
		buttonCodes[15] = 22;
		buttonCodes[16] = 23;
		buttonCodes[17] = 23;
		buttonCodes[18] = 10;
		// Later calls read screenWidth as the height axis when touch coordinates are rotated.
		TouchInput.screenWidth = screenWidth;
	}

	public static void setExtraKeyCodes(int[] codes) {
		for (int i = 0; i < codes.length; i++) {
			// Codes land at index 21 upward, the slots handleTouch reads for regions 1 and up;
			// with 32 entries at most 11 codes fit.
			buttonCodes[i + 21] = codes[i];
		}
	}

	public static void setRegions(int[] x, int[] y, int[] halfW, int[] halfH) {
		// The arrays are stored by reference, so later changes by the caller show up in
		// handleTouch.
		TouchInput.regionX = x;
		TouchInput.regionY = y;
		TouchInput.regionHalfWidth = halfW;
		TouchInput.regionHalfHeight = halfH;
	}

	public static byte[] readAssetBytes(String path) {
		byte[] result = null;
		// An empty path throws StringIndexOutOfBoundsException here, outside the try block.
		if (path.substring(0, 1).equals("/")) {
			path = path.substring(1);
		}
		try {
			AssetManager am = appContext.getAssets();
			InputStream is = am.open(path);
			// The array is sized from available() and filled by one read call; any exception
			// leaves result null.
			int size = is.available();
			result = new byte[size];
			is.read(result);
			is.close();
		} catch (Exception ex) {
		}
		return result;
	}

	// LZSS decoder with a 4096-byte ring buffer; each flag bit selects a literal byte or a back-reference.
	public static void decompressLzss(byte[] src, int srcLen, byte[] dst) {
		int srcPos = 0;
		int dstPos = 0;
		flagWord = 0;
		int i = 4095;
		while (i >= 0) {
			window[i] = -1;
			i--;
		}
		// Pre-filling the window with 0xFF and starting at 4078 must match the encoder, or
		// back-references copy the wrong bytes.
		windowPos = 4078;
		for (;;) {
			flagWord >>= 1;
			// The 0xFF00 loaded with each flag byte acts as a counter: once eight bits are shifted
			// out, bit 8 turns zero and a new flag byte is read.
			if ((flagWord & 0x100) == 0) {
				if (srcPos == srcLen)
					return;
				int v = src[srcPos++] + 256 & 0xFF;
				flagWord = 0xFF00 | v;
			}
			if ((flagWord & 1) == 1) {
				if (srcPos == srcLen)
					return;
				int v = src[srcPos++] + 256 & 0xFF;
				dst[dstPos++] = (byte) (v & 0xFF);
				window[windowPos] = (byte) (v & 0xFF);
				windowPos = windowPos + 1 & 0xFFF;
			} else {
				if (srcPos == srcLen)
					return;
				int b1 = src[srcPos++] + 256 & 0xFF;
				if (srcPos == srcLen)
					return;
				int b2 = src[srcPos++] + 256 & 0xFF;
				// The 12-bit offset takes its high nibble from b2 and the length is the low nibble
				// plus 3; b1=0x10, b2=0x25 copies 8 bytes from window position 0x210.
				int offset = b1 | (b2 & 0xF0) << 4;
				int matchLen = b2 & 0xF;
				int j = 0;
				while (j <= matchLen + 2) {
					// dst is not bounds-checked, so the caller must size it to the full
					// decompressed length.
					dst[dstPos] = (byte) (window[offset + j & 0xFFF] & 0xFF);
					window[windowPos] = dst[dstPos];
					windowPos = windowPos + 1 & 0xFFF;
					dstPos++;
					j++;
				}
			}
		}
	}

	public static void writeIntLE(int value, byte[] data, int offset) {
		data[offset + 3] = (byte) (value >> 24 & 0xFF);
		data[offset + 2] = (byte) (value >> 16 & 0xFF);
		data[offset + 1] = (byte) (value >> 8 & 0xFF);
		data[offset] = (byte) (value & 0xFF);
	}

	public static void writeShortLE(short value, byte[] data, int offset) {
		data[offset + 1] = (byte) (value >> 8 & 0xFF);
		data[offset] = (byte) (value & 0xFF);
	}

	public static int unsignedByte(byte b) {
		// Adding 256 and masking maps -1 to 255 while leaving 0..127 unchanged.
		return b + 256 & 0xFF;
	}

	public static int unsignedShort(short s) {
		// Maps -1 to 65535.
		return s + 65536 & 0xFFFF;
	}

	public static void readFully(InputStream is, byte[] buf) {
		try {
			int pos = 0;
			for (;;) {
				int count = buf.length - pos;
				int bytesRead = is.read(buf, pos, count);
				// Stops when the buffer is full or the stream ends; a read exception ends the loop
				// silently, leaving buf partly filled.
				pos += bytesRead;
				if (bytesRead == -1 || pos >= buf.length)
					return;
			}
		} catch (Exception ex) {
		}
	}

	public static String decodeModifiedUtf8(byte[] data) {
		StringBuffer sb = new StringBuffer();
		int idx = 0;
		int len = data.length;
		while (idx < len) {
			int b0 = data[idx++] + 256 & 0xFF;
			// Three-byte form 1110xxxx 10xxxxxx 10xxxxxx; a decoded U+FEFF byte-order mark is
			// dropped.
			if ((b0 & 0xF0) == 224) {
				if (idx + 2 > len) {
					// sneakyThrow lets a checked UTFDataFormatException leave this method although
					// it declares none.
					throw sneakyThrow(new UTFDataFormatException("truncated 3"));
				}
				int b1 = data[idx++] + 256 & 0xFF;
				int b2 = data[idx++] + 256 & 0xFF;
				if ((b1 & 0xC0) != 128 || (b2 & 0xC0) != 128) {
					throw sneakyThrow(new UTFDataFormatException("invalid format"));
				}
				char c = (char) ((b0 & 0xF) << 12 | (b1 & 0x3F) << 6 | (b2 & 0x3F));
				if (c != '\ufeff') {
					sb.append(c);
				}
			} else if ((b0 & 0xE0) == 192) {
				if (idx + 1 > len) {
					throw sneakyThrow(new UTFDataFormatException("truncated 2"));
				}
				int b1 = data[idx++] + 256 & 0xFF;
				if ((b1 & 0xC0) != 128) {
					throw sneakyThrow(new UTFDataFormatException("invalid format"));
				}
				sb.append((char) ((b0 & 0x1F) << 6 | b1 & 0x3F));
			} else if ((b0 & 0x80) != 0) {
				throw sneakyThrow(new UTFDataFormatException("format error"));
			} else {
				char c = (char) b0;
				// Single-byte newline, carriage return, tab and backspace are dropped from the
				// result.
				if (c != '\n' && c != '\r' && c != '\t' && c != '\b') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	public static boolean initSaveFile(String fileName) {
		filePath = appContext.getFilesDir() + "/" + fileName;
		boolean hasInput = false;
		try {
			// Opening and closing at once only probes whether the file exists.
			inputStream = new FileInputStream(filePath);
			inputStream.close();
			hasInput = true;
		} catch (IOException ioe) {
		}
		if (inputStream == null)
			hasInput = false;
		if (inputStream != null && hasInput) {
			inputStream = null;
			fileStatusFlags |= 1 | 2;
		} else if (!hasInput) {
			boolean hasOutput = false;
			try {
				// With no existing file, a new file of 1024 zero bytes is created so later reads
				// find data.
				outputStream = new FileOutputStream(filePath);
				BufferedOutputStream bos = new BufferedOutputStream(outputStream);
				byte[] buf = new byte[1024];
				bos.write(buf, 0, buf.length);
				bos.close();
				outputStream.close();
				hasOutput = true;
			} catch (IOException ioe) {
			}
			if (outputStream == null)
				hasOutput = false;
			if (outputStream != null && hasOutput) {
				outputStream = null;
				fileStatusFlags |= 2;
			}
		}
		fileStatusFlags |= 4;
		// True only when an existing file was found, on this call or an earlier one, since the
		// flags are static and never cleared.
		return (fileStatusFlags & 1) != 0;
	}

	public static void readSaveFile(int length, byte[] data) {
		try {
			inputStream = new FileInputStream(filePath);
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			// One read call may return fewer than length bytes; errors are ignored and data is
			// left as it was.
			bis.read(data, 0, length);
			bis.close();
			inputStream.close();
		} catch (IOException ioe) {
		}
		inputStream = null;
	}

	public static void writeSaveFile(int length, byte[] data) {
		try {
			// Replaces the whole file with the first length bytes of data.
			outputStream = new FileOutputStream(filePath);
			BufferedOutputStream bos = new BufferedOutputStream(outputStream);
			bos.write(data, 0, length);
			bos.close();
			outputStream.close();
		} catch (IOException ioe) {
		}
		outputStream = null;
	}

	public final void updateKeyState(long currentTime, int keyIndex, boolean isDown) {
		if (isDown) {
			// pressCount is a byte, so it wraps negative after 127 repeated down events without a
			// release.
			pressCount[keyIndex]++;
			lastTimeMs[keyIndex] = currentTime;
			downState[keyIndex] = transitionTable[stateIndex[keyIndex]];
			stateIndex[keyIndex] = downState[keyIndex];
		} else {
			long timeSinceLast = currentTime - lastTimeMs[keyIndex];
			// A release within 150 ms of the last down event keeps stateIndex, so a quick re-press
			// yields state 2: down at 1000, up at 1100, down at 1200 gives downState 2.
			if (timeSinceLast > 150L)
				stateIndex[keyIndex] = 0;
			pressCount[keyIndex] = 0;
			downState[keyIndex] = 0;
		}
	}

	public final void initialize(Context context) {
		appContext = context;
		for (int i = 0; i < 30; i++) {
			downState[i] = 0;
			lastTimeMs[i] = 0L;
			stateIndex[i] = 0;
			pressCount[i] = 0;
			actionFlags[i] = 0;
		}
		// Also resets screenWidth to 320 and clears rotationFlags.
		initKeyMap(320);
	}

	public final void resetAllStates() {
		for (int i = 29; i >= 0; i--) {
			downState[i] = 0;
			lastTimeMs[i] = 0L;
			stateIndex[i] = 0;
			pressCount[i] = 0;
			actionFlags[i] = 0;
		}
	}

	public final void clearPendingReleases() {
		for (int i = 29; i >= 0; i--) {
			if ((actionFlags[i] & 2) != 0) {
				// Clears the whole slot, including a pending bit 1.
				actionFlags[i] = 0;
			}
		}
	}

	public final boolean isDown(int keyIndex) {
		return downState[keyIndex] != 0;
	}

	public final boolean isJustPressed(int keyIndex) {
		// True only on the first down event of a press that did not follow a quick re-tap.
		return pressCount[keyIndex] == 1 && downState[keyIndex] == 1;
	}

	public final boolean isPressStart(int keyIndex) {
		// True for counts 1, 2, 4, 6 and so on, false for 3, 5 and other odd counts.
		return pressCount[keyIndex] == 1
				|| pressCount[keyIndex] > 1 && (pressCount[keyIndex] & 1) == 0;
	}

	public final boolean isRepeatTriggered(int keyIndex, int threshold) {
		return pressCount[keyIndex] == 1
				|| pressCount[keyIndex] > threshold
				&& pressCount[keyIndex] % threshold == 0;
	}

	public final boolean hasAnyTrigger(int threshold) {
		for (int i = 29; i >= 0; i--) {
			if (isRepeatTriggered(i, threshold))
				return true;
		}
		return false;
	}

	public final void handleTouch(int rawX, int rawY) {
		int cx = regionX[0];
		int cy = regionY[0];
		int hw = regionHalfWidth[0];
		int hh = regionHalfHeight[0];
		int minX = cx - hw;
		int minY = cy - hh;
		int maxX = hw + cx;
		int maxY = hh + cy;
		// When rotation bit 1 or 4 is set, x becomes rawY and y becomes screenWidth minus rawX,
		// and both hit tests use the rotated point.
		if ((rotationFlags & 5) != 0) {
			touchX = rawY;
			touchY = screenWidth - rawX;
			rawX = touchX;
			rawY = touchY;
		} else {
			touchX = rawX;
			touchY = rawY;
		}
		hitFlags = 0;
		// Bounds are half-open: min inclusive, max exclusive.
		boolean insideBase = rawX >= minX && rawY >= minY && rawX < maxX
				&& rawY < maxY;
		if (insideBase) {
			// Angle of the touch around the pad centre, in degrees, mapped to one of four directions.
			float dx = rawX - cx;
			float dy = rawY - cy;
			float len = 1.0F / (float) Math.sqrt(dy * dy + dx * dx);
			float ndx = dx * len;
			float ndy = dy * len;
			// Dot product with the up vector (0,-1); acos gives 0 to 180 degrees from up, and a
			// negative x flips it so the angle runs clockwise through 360.
			float dot = ndx * 0.0F + ndy * -1.0F;
			float angle = (float) ((float) Math.acos((double) dot
					/ (float) Math.sqrt(1.0F)
					* (float) Math.sqrt(ndy * ndy + ndx * ndx)) * 57.2958);
			// A touch exactly at the centre gives NaN, which fails every range below, so no
			// direction is flagged.
			if (ndx * 1.0F + ndy * 0.0F < 0.0F)
				angle = 360.0F - angle;
			// Up (0 degrees) sets bit 1, right (90) bit 8, down (180) bit 2 and left (270) bit 4.
			if (angle >= 45.0F && angle < 135.0F) {
				hitFlags |= 8;
			} else if (angle >= 135.0F && angle < 225.0F) {
				hitFlags |= 2;
			} else if (angle >= 225.0F && angle < 315.0F) {
				hitFlags |= 4;
			} else if (angle >= 315.0F || angle < 45.0F) {
				hitFlags |= 1;
			}
			if ((hitFlags & 8) != 0) {
				addActionFlag((byte) 1, buttonCodes[15] - 0);
			}
			if ((hitFlags & 4) != 0) {
				addActionFlag((byte) 1, buttonCodes[14] - 0);
			}
			if ((hitFlags & 1) != 0) {
				addActionFlag((byte) 1, buttonCodes[12] - 0);
			}
			if ((hitFlags & 2) != 0) {
				addActionFlag((byte) 1, buttonCodes[13] - 0);
			}
		}
		// The loop length comes from regionHalfWidth, so the other region arrays must be at least
		// as long.
		for (int i = 1; i < regionHalfWidth.length; i++) {
			int rx = regionX[i];
			int ry = regionY[i];
			int rw = regionHalfWidth[i];
			int rh = regionHalfHeight[i];
			boolean insideRegion = rawX >= rx - rw && rawY >= ry - rh
					&& rawX < rx + rw && rawY < ry + rh;
			if (insideRegion) {
				// An unset code is 0, so such a region flags slot 0.
				addActionFlag((byte) 1, buttonCodes[i + 20] - 0);
				hitFlags |= 16 << i - 1;
			}
		}
	}

	public final boolean isActionPending(int keyIndex) {
		return (actionFlags[keyIndex] & 1) != 0;
	}

	public final void addActionFlag(byte flag, int keyIndex) {
		int index = keyIndex + 0;
		// Out-of-range indices are ignored.
		if (index < 30 && index >= 0) {
			actionFlags[index] |= flag;
		}
	}

	public final void sendReleaseEvents() {
		// Marks every slot set by initKeyMap for clearing by clearPendingReleases; codes 10 and 23
		// appear twice, which is harmless because the flags are OR-ed.
		addActionFlag((byte) 2, buttonCodes[0] - 0);
		addActionFlag((byte) 2, buttonCodes[1] - 0);
		addActionFlag((byte) 2, buttonCodes[2] - 0);
		addActionFlag((byte) 2, buttonCodes[3] - 0);
		addActionFlag((byte) 2, buttonCodes[4] - 0);
		addActionFlag((byte) 2, buttonCodes[5] - 0);
		addActionFlag((byte) 2, buttonCodes[6] - 0);
		addActionFlag((byte) 2, buttonCodes[7] - 0);
		addActionFlag((byte) 2, buttonCodes[8] - 0);
		addActionFlag((byte) 2, buttonCodes[9] - 0);
		addActionFlag((byte) 2, buttonCodes[10] - 0);
		addActionFlag((byte) 2, buttonCodes[11] - 0);
		addActionFlag((byte) 2, buttonCodes[12] - 0);
		addActionFlag((byte) 2, buttonCodes[13] - 0);
		addActionFlag((byte) 2, buttonCodes[14] - 0);
		addActionFlag((byte) 2, buttonCodes[15] - 0);
		addActionFlag((byte) 2, buttonCodes[16] - 0);
		addActionFlag((byte) 2, buttonCodes[17] - 0);
		addActionFlag((byte) 2, buttonCodes[18] - 0);
		hitFlags = 0;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure makes this cast unchecked, so the exception is thrown as is; callers write
		// throw sneakyThrow(...) so the compiler sees the statement end.
		throw (T) thrown;
	}
}
