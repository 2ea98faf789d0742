/*
 * Loads sprite images and character sprite sets from packed asset archives, caches them in static
 * arrays, and can recolour a PNG's palette before it is built into a Sprite. getImage and
 * getImageVariant find an entry in an archive by index, while loadSpriteSet reads a part layout
 * and an embedded sheet image for a slot. drawSpriteSet and getSpriteWidth walk that layout, and
 * parts can refer back into the image caches. All state is static and shared. Callers set the
 * colour shifts with setColorShift before asking for a coloured variant, because the shifts both
 * key the variant caches and drive decodeImage through the global flags field.
 */
package app.game2;

import app.game.Renderer;
import app.game.TouchInput;
import gfx.Sprite;
import config.GameConstants;

public final class SpriteCache {
    /**
     * Read only in getImageVariant, where its region value picks which file backs the second
     * normal image archive.
     */
    public static GameConstants settings;

    public static TouchInput input;
    public static Renderer renderer;
    /**
     * Reused buffer for building the "pak/N.chr" path in loadSpriteSet; it is emptied before each
     * use, so calls must not overlap.
     */
    public static StringBuffer pathBuffer = new StringBuffer(16);
    /**
     * Plain images by index (valid range 1..4095), shared by getImage and by getImageVariant when
     * called with flags <= 0.
     */
    public static Sprite[] imageCache = new Sprite[4096];
    /**
     * Normal image archives, slot n = 1 + index / 128, loaded on first use and kept for the life
     * of the program.
     */
    public static byte[][] imageArchives = new byte[6][];
    /**
     * Archives for indices 384 and up, slot n = 1 + ((index - 384) >> 7).
     */
    public static byte[][] bigImageArchives = new byte[8][];
    /**
     * Whole big_image.bin for indices 2048 and up; sprites are built over it with an offset rather
     * than from a copy.
     */
    public static byte[] bigImageData;
    /**
     * Per-index coloured variants, up to three per index, each keyed by the colour shifts in use
     * when it was loaded.
     */
    public static ArrayBlock[] animCache = new ArrayBlock[4096];
    /**
     * CRC-32 lookup table, filled on the first decodeImage call.
     */
    public static long[] crcTable = null;
    /**
     * Colour shift inputs for decodeImage and keys for both variant caches; added as offsets under
     * flag 1 and used as percentages under flag 4.
     */
    public static int redShift;
    public static int greenShift;
    public static int blueShift;
    /**
     * Used by decodeImage: under flag 2 each row is {palette index, r, g, b}; under flag 8 each
     * row is {old colour, new colour}.
     */
    public static int[][] colorReplaceTable;
    /**
     * Uncoloured sprite sets by slot; loadSpriteSet fills these when flags <= 0.
     */
    public static PlayerData[] spriteSets = new PlayerData[128];
    /**
     * Coloured sprite sets: row j holds the j-th variant of each slot, and variantCount says how
     * many rows are in use.
     */
    public static PlayerData[][] spriteSetVariants = new PlayerData[3][128];
    public static byte[] variantCount = new byte[128];
    /**
     * Mode bits written by loadSpriteSet and getImageVariant and read by decodeImage, so it must
     * be set before decodeImage runs.
     */
    public static int flags;
    /**
     * Three lookup rows indexed by the blue, green and red bytes; their sum becomes a grey level
     * under flag 1.
     */
    public static int[][] tintTable;

    /**
     * Empties every part table of each plain and each variant sprite set and resets the variant
     * counts to zero. Plain slots are also set to null, but variant rows keep their emptied
     * objects. The image caches are not touched.
     */
    public static void clear() {
        PlayerData set;
        int i;
        int j;
        for (i = 0; i < 128; ++i) {
            if (i >= 0 && spriteSets[i] != null) {
                spriteSets[i].level = 0;
                spriteSets[i].stats = null;

                // exp is the number of part tables, so it bounds the inner arrays; it is zeroed
                // only after they are cleared.
                for (j = 0; j < spriteSets[i].exp; ++j) {
                    spriteSets[i].equipTable[j] = null;
                    spriteSets[i].skillTable[j] = null;
                    spriteSets[i].itemTable[j] = null;
                }

                set = spriteSets[i];
                set.exp = 0;
                set.equipTable = null;
                set.skillTable = null;
                set.itemTable = null;
                set.owner = null;
                spriteSets[i] = null;
            }

            for (j = 0; j < variantCount[i]; ++j) {
                set = spriteSetVariants[j][i];
                if (set != null) {
                    set.level = 0;
                    set.stats = null;

                    for (int k = 0; k < set.exp; ++k) {
                        set.equipTable[k] = null;
                        set.skillTable[k] = null;
                        set.itemTable[k] = null;
                    }

                    set.exp = 0;
                    set.equipTable = null;
                    set.skillTable = null;
                    set.itemTable = null;
                    set.owner = null;
                }
            }

            variantCount[i] = 0;
        }
    }

    /**
     * Rewrites the palette of the PNG in rgbData in place according to the bits in flags,
     * recomputes that chunk's CRC, and builds a Sprite from the changed bytes. Input of one byte
     * or less, a chunk not found, or any exception gives null.
     */
    public static Sprite decodeImage(byte[] rgbData, int length) {
        if (rgbData.length <= 1) {
            return null;
        }

        // The table is built once with the CRC-32 polynomial that PNG uses; later calls reuse it.
        if (crcTable == null) {
            crcTable = new long[256];

            for(int i = 0; i < 256; ++i) {
                long crc = (long)i;

                for(int j = 0; j < 8; ++j) {
                    if ((crc & 1L) == 1L) {
                        crc = 0xEDB88320L ^ crc >> 1;
                    } else {
                        crc >>= 1;
                    }
                }

                crcTable[i] = crc;
            }
        }

        // recolour the palette (PLTE chunk) of the PNG and rewrite the chunk's CRC
        try {
            String[] chunkType = new String[]{"50", "4c", "54", "45"};
            int pngHeaderOffset = 0;

            int scan;
            // Moves scan to the first offset where the four bytes match chunkType as hex strings;
            // each byte must match on its own.
            for(scan = 0; scan < length && (!Integer.toHexString(rgbData[scan]).equals(chunkType[0]) || !Integer.toHexString(rgbData[scan + 1]).equals(chunkType[1]) || !Integer.toHexString(rgbData[scan + 2]).equals(chunkType[2]) || !Integer.toHexString(rgbData[scan + 3]).equals(chunkType[3])); ++scan) {
            }
            if (scan >= length) {
                scan = 0;
            }
            // A match at offset 0 is treated the same as no match, because the chunk's length
            // field has to sit in the four bytes before it.
            if (scan == 0) {
                return null;
            }
            // A chunk is laid out as a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so
            // the length starts 4 bytes before the type and the data starts 8 bytes after the
            // length.
            pngHeaderOffset = scan - 4;
            // Reads the chunk length big-endian. Each entry is 3 bytes, so a length of 48 gives 16
            // colours.
            scan = (rgbData[pngHeaderOffset] << 24 & -16777216) | (rgbData[pngHeaderOffset + 1] << 16 & 16711680) | (rgbData[pngHeaderOffset + 2] << 8 & '\uff00') | rgbData[pngHeaderOffset + 3] & 255;
            int dataOffset = pngHeaderOffset + 8;
            int colorCount = scan / 3;
            int[] pixels = new int[colorCount];
            int byteIndex = dataOffset;

            int i;
            int r;
            int g;
            int b;
            for (i = 0; i < colorCount; ++i) {
                int tmp = (rgbData[byteIndex + 0] & 0xFF) << 16 | (rgbData[byteIndex + 1] & 0xFF) << 8 | (rgbData[byteIndex + 2] & 0xFF);
                pixels[i] = tmp;
                byteIndex += 3;
                // Flag 1 turns each colour grey with the tint tables and then adds a shift per
                // channel, clamped to 0..255. For example, a grey level of 100 with shifts 20, -10
                // and 0 gives 0x785A64.
                if ((flags & 1) != 0) {
                    r = tintTable[0][(pixels[i] & 255)] + tintTable[1][(pixels[i] & '\uff00') >> 8] + tintTable[2][((pixels[i] & 16711680) >> 16)];
                    // Copies the grey level into all three channels, so the code below can take
                    // each channel out separately.
                    r = r << 16 | r << 8 | r;
                    tmp = (r & '\uff00') >> 8;
                    g = (r & 16711680) >> 16;
                    r = r & 255;
                    b = tmp;
                    // g holds the high byte (bits 16..23) and takes redShift; b holds the middle
                    // byte and takes greenShift.
                    g += redShift;
                    if (g >= 255) {
                        g = 255;
                    }

                    if (g <= 0) {
                        g = 0;
                    }

                    b += greenShift;
                    if (b >= 255) {
                        b = 255;
                    }

                    if (b <= 0) {
                        b = 0;
                    }

                    r += blueShift;
                    if (r >= 255) {
                        r = 255;
                    }

                    if (r <= 0) {
                        r = 0;
                    }

                    pixels[i] = r | g << 16 | b << 8;
                }
            }

            // The modes are tried in the order 4, then 2, then 8, and only the first bit that is
            // set applies; flag 1 above can still run before any of them.
            if ((flags & 4) != 0) {
                for (i = 0; i < colorCount; ++i) {
                    // Each channel is scaled by its shift as a percentage and capped at 250. For
                    // example, red 200 at 150 gives 300, which becomes 250.
                    r = ((pixels[i] & 16711680) >> 16) * redShift / 100;
                    g = ((pixels[i] & '\uff00') >> 8) * greenShift / 100;
                    b = (pixels[i] & 255) * blueShift / 100;
                    r = r > 250 ? 250 : r;
                    g = g > 250 ? 250 : g;
                    b = b > 250 ? 250 : b;
                    pixels[i] = r << 16 | g << 8 | b;
                }
            } else if ((flags & 2) != 0) {
                // Flag 2 writes fixed colours into chosen palette slots. A first row whose index
                // is negative turns the table off.
                if (colorReplaceTable != null && colorReplaceTable[0][0] >= 0) {
                    i = colorReplaceTable.length;

                    for (int k = 0; k < i; ++k) {
                        r = colorReplaceTable[k][0];
                        int rMod = renderer.makeColor(colorReplaceTable[k][1], colorReplaceTable[k][2], colorReplaceTable[k][3]);
                        pixels[r] = rMod;
                    }
                }
            } else if ((flags & 8) != 0) {
                i = 0;
                if (colorReplaceTable != null) {
                    int tableLength = colorReplaceTable.length;

                    // Flag 8 swaps each palette colour equal to a row's first value for that row's
                    // second value, using the first row that matches.
                    for (int j1 = 0; j1 < colorCount; ++j1) {
                        for (int j2 = 0; j2 < tableLength; ++j2) {
                            if (pixels[j1] == colorReplaceTable[j2][0]) {
                                pixels[j1] = colorReplaceTable[j2][1];
                                ++i;
                                break;
                            }
                        }

                        if (i > tableLength) {
                            break;
                        }
                    }
                }
            }

            // Writes the colours back over the same bytes, so the chunk length does not change.
            // After this loop dataOffset points just past the data, where the CRC goes.
            for (i = 0; i < colorCount; ++i) {
                rgbData[dataOffset] = (byte)(pixels[i] >> 16);
                rgbData[dataOffset + 1] = (byte)(pixels[i] >> 8);
                rgbData[dataOffset + 2] = (byte)(pixels[i]);
                dataOffset += 3;
            }

            pngHeaderOffset += 4;

            short dataLen = 4;
            // The CRC covers the 4 type bytes and the data: 52 bytes for a 48-byte palette.
            i = pngHeaderOffset + dataLen + colorCount * 3;
            long crc = 4294967295L;

            for(; pngHeaderOffset < i; ++pngHeaderOffset) {
                // Table-driven CRC-32 step over one byte, starting from all ones and inverted at
                // the end.
                crc = crc >> 8 ^ crcTable[(int)((crc ^ (long)rgbData[pngHeaderOffset]) & 255L)];
            }

            crc ^= 4294967295L;
            // The CRC is stored big-endian in the 4 bytes after the data.
            rgbData[dataOffset + 0] = (byte)((int)(crc >> 24) & 255);
            rgbData[dataOffset + 1] = (byte)((int)(crc >> 16) & 255);
            rgbData[dataOffset + 2] = (byte)((int)(crc >> 8) & 255);
            rgbData[dataOffset + 3] = (byte)((int)(crc) & 255);
            return new Sprite(rgbData, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the sprite set for a slot, taken from a cache or read from pak/<slot>.chr. Slots of
     * 0 or below give null. With funcFlags <= 0 the plain cache is used. Otherwise a variant is
     * looked up, matched by the current colour shifts (mode bits 1 or 4) or by posX against its
     * stored posY (mode bits 2 or 8). posX is stored in posY.
     */
    public static PlayerData loadSpriteSet(int spriteSlot, int funcFlags, int posX) {
        PlayerData spriteSet = null;
        int len;
        if (spriteSlot <= 0) {
            return null;
        } else {
            flags = funcFlags;
            byte[] fileData;
            int index;
            int j;
            byte[] pixels;
            if (flags <= 0) {
                if (spriteSets[spriteSlot] != null) {
                    return spriteSets[spriteSlot];
                }
            } else {
                for(j = 0; j < variantCount[spriteSlot]; ++j) {
                    if (spriteSetVariants[j][spriteSlot] != null) {
                        spriteSet = spriteSetVariants[j][spriteSlot];
                        int mode = flags;
                        if ((mode & 5) != 0) {
                            if (spriteSet.hp == redShift && spriteSet.mp == greenShift && spriteSet.posX == blueShift) {
                                return spriteSet;
                            }
                        } else if ((mode & 10) != 0 && spriteSet.posY == posX) {
                            return spriteSet;
                        }
                    }
                }
            }

            // Reached when there is no cached match; a missing file gives null and caches nothing.
            fileData = input.readAssetBytes(pathBuffer.delete(0, 16).append("pak/").append(spriteSlot).append(".chr").toString());
            if (fileData == null) {
                return null;
            } else {
                // Both branches store the new set before it is parsed, so a parse exception would
                // leave a partly filled entry in the cache.
                if (flags > 0) {
                    // spriteSetVariants has only 3 rows, so once three variants exist a new one
                    // takes the third row's place.
                    PlayerData[] variants = spriteSetVariants[Math.min(variantCount[spriteSlot], 2)];
                    spriteSet = new PlayerData();
                    variants[spriteSlot] = spriteSet;
                    spriteSet.hp = redShift;
                    spriteSet.mp = greenShift;
                    spriteSet.posX = blueShift;
                    spriteSet.posY = posX;
                    // variantCount is capped at 3, so the row chosen above stays within 0..2.
                    int count = variantCount[spriteSlot];
                    variantCount[spriteSlot] = (byte)Math.min(count + 1, 3);
                } else {
                    PlayerData[] sets = spriteSets;
                    spriteSet = new PlayerData();
                    sets[spriteSlot] = spriteSet;
                }

                // Byte 10 holds the count of 8-byte entries; adding 256 and masking reads the byte
                // as unsigned, so -2 becomes 254.
                spriteSet.level = fileData[10] + 256 & 255;
                spriteSet.stats = new short[spriteSet.level * 4];

                for(j = 0; j < spriteSet.level; ++j) {
                    // Each entry is four little-endian shorts starting at offset 11 (x, y, width
                    // and height, as drawSpriteSet reads them). With 2 entries the part count byte
                    // is at offset 27.
                    spriteSet.stats[j * 4] = input.readShortLE(10 + 1 + j * 8, fileData);
                    spriteSet.stats[j * 4 + 1] = input.readShortLE(10 + 1 + j * 8 + 2, fileData);
                    spriteSet.stats[j * 4 + 2] = input.readShortLE(10 + 1 + j * 8 + 4, fileData);
                    spriteSet.stats[j * 4 + 3] = input.readShortLE(10 + 1 + j * 8 + 6, fileData);
                }

                index = 10 + 1 + j * 8;
                spriteSet.exp = fileData[index] + 256 & 255;
                ++index;
                // One part list per sprite type. attackMods and defenseMods cache the extents that
                // getSpriteWidth computes, and zero means not yet computed.
                spriteSet.equipTable = new short[spriteSet.exp][];
                spriteSet.skillTable = new short[spriteSet.exp][];
                spriteSet.itemTable = new short[spriteSet.exp][];
                spriteSet.attackMods = new short[spriteSet.exp];
                spriteSet.defenseMods = new short[spriteSet.exp];

                for(j = 0; j < spriteSet.exp; ++j) {
                    // Each list starts with an unsigned count byte, followed by that many triples
                    // of shorts: the part index, its x offset and its y offset.
                    len = fileData[index++] + 256 & 255;
                    spriteSet.equipTable[j] = new short[len];
                    spriteSet.skillTable[j] = new short[len];
                    spriteSet.itemTable[j] = new short[len];

                    for(int k = 0; k < len; ++k) {
                        spriteSet.equipTable[j][k] = input.readShortLE(index, fileData);
                        index += 2;
                        spriteSet.skillTable[j][k] = input.readShortLE(index, fileData);
                        index += 2;
                        spriteSet.itemTable[j][k] = input.readShortLE(index, fileData);
                        index += 2;
                    }
                }

                // The embedded sheet image follows: an unsigned 16-bit length, then that many
                // bytes.
                j = input.unsignedShort(input.readShortLE(index, fileData));
                index += 2;
                pixels = new byte[j];
                System.arraycopy(fileData, index, pixels, 0, pixels.length);
                // Coloured sets run the sheet through decodeImage, which reads the flags set
                // above.
                if (flags > 0) {
                    spriteSet.owner = decodeImage(pixels, pixels.length);
                } else {
                    spriteSet.owner = new Sprite(pixels, 0, pixels.length);
                }

                if (spriteSet.owner != null) {
                    spriteSet.owner.getWidth();
                    spriteSet.owner.getHeight();
                }

                return spriteSet;
            }
        }
    }

    /**
     * Returns the width of the bounding box of all parts of spriteType in sprite set slot 2,
     * measured while not mirrored. The width and height are stored in attackMods and defenseMods
     * on first use. If slot 2 cannot be loaded, the result is 0.
     */
    public static int getSpriteWidth(int spriteType) {
        int[] array = new int[2];
        PlayerData spriteSet = loadSpriteSet(2, 0, 0);
        if (spriteSet != null) {
            // A stored pair of zeros counts as not computed, so an empty box is measured again on
            // each call.
            if (spriteSet.attackMods[spriteType] == 0 && spriteSet.defenseMods[spriteType] == 0) {
                short minX = 0;
                short minY = 0;
                int maxX = 0;
                int maxY = 0;
                int width = 0;
                int height = 0;
                short[] stats = spriteSet.stats;
                short[] itemList = spriteSet.equipTable[spriteType];
                short[] skillList = spriteSet.skillTable[spriteType];
                short[] itemSkillList = spriteSet.itemTable[spriteType];

                for(int spriteIndex = 0; spriteIndex < itemList.length; ++spriteIndex) {
                    int itemIndex = input.unsignedShort(itemList[spriteIndex]);
                    if (itemIndex > 0) {
                        // Part indices of 128 and up refer to stand-alone images at 384 + (index -
                        // 128); lower indices pick a rectangle from the set's stats table.
                        if (itemIndex >= 128) {
                            Sprite image = getImageVariant(384 + (input.unsignedShort(itemList[spriteIndex]) - 128), 0);
                            if (image != null) {
                                width = image.getWidth();
                                height = image.getHeight();
                            }
                        } else {
                            // Each stats entry is four shorts, so entry n starts at n * 4; offsets
                            // +2 and +3 hold its width and height.
                            itemIndex <<= 2;
                            if (itemIndex > 0) {
                                width = input.unsignedShort(stats[itemIndex + 2]);
                                height = input.unsignedShort(stats[itemIndex + 3]);
                            }
                        }

                        int skillX = skillList[spriteIndex];
                        int skillY = itemSkillList[spriteIndex];
                        // The first list entry starts the box; later entries widen it. An entry
                        // whose index is 0 is skipped, and if that is entry 0 the box starts at
                        // the origin.
                        if (spriteIndex == 0) {
                            maxX = skillX + width;
                            maxY = skillY + height;
                            minX = (short)skillX;
                            minY = (short)skillY;
                        } else {
                            if (minX > skillX) {
                                minX = (short)skillX;
                            }

                            if (minY > skillY) {
                                minY = (short)skillY;
                            }

                            if (maxX < skillX + width) {
                                maxX = skillX + width;
                            }

                            if (maxY < skillY + height) {
                                maxY = skillY + height;
                            }
                        }
                    }
                }

                // The size is the sum of the absolute edges. Parts at x = -10 with width 20 and at
                // x = 5 with width 30 give minX -10 and maxX 35, so a width of 45.
                spriteSet.attackMods[spriteType] = (short)(array[0] = Math.abs(minX) + Math.abs(maxX));
                spriteSet.defenseMods[spriteType] = (short)(array[1] = Math.abs(minY) + Math.abs(maxY));
            } else {
                array[0] = spriteSet.attackMods[spriteType];
                array[1] = spriteSet.defenseMods[spriteType];
            }
        }

        return array[0];
    }

    /**
     * Returns a plain image by index, cached in imageCache. Indices 2048..4095 come from
     * big_image.bin, indices 384..2047 from the pak/img archives, and indices below 384 from the
     * image archives. If an index is missing from its archive, the loose file image/<index>.png is
     * tried. Any exception clears the slot and returns null.
     */
    public static Sprite getImage(int imgIndex) {
        int pngLength;
        int pngOffset;
        if (imgIndex <= 0) {
            return null;
        }

        if (imgIndex >= 4096) {
            return null;
        }

        if (imageCache[imgIndex] != null) {
            return imageCache[imgIndex];
        }

        try {
            String filePath;
            byte[] fileBytes;
            byte[] imgData;
            int arrayIndex;
            if (imgIndex >= 2048) {
                // big images
                int bigIndex = imgIndex - 2048;
                if (bigImageData == null) {
                    bigImageData = input.readAssetBytes("big_image.bin");
                    if (bigImageData == null) {
                        return null;
                    }
                }

                // Archives begin with an entry count in the low byte of a little-endian int. A
                // table of little-endian offsets at 4 + k * 4 follows, and the data starts after
                // first-int * 4 + 4 bytes.
                arrayIndex = (bigImageData[0] + 256) & 255;  // number of PNGs in array
                pngOffset = input.readIntLE(0, bigImageData) * 4 + 4;
                pngOffset += input.readIntLE(bigIndex * 4 + 4, bigImageData);

                // An entry's length is the next offset minus its own. Index 5, for example, reads
                // the offsets at 24 and 28.
                pngLength = input.readIntLE((bigIndex + 1) * 4 + 4, bigImageData) - input.readIntLE(bigIndex * 4 + 4, bigImageData);
                if (pngLength > 0 && bigIndex < arrayIndex) {
                    // Shares the whole buffer rather than copying the entry out of it.
                    imageCache[imgIndex] = new Sprite(bigImageData, pngOffset, pngLength);
                    return imageCache[imgIndex];
                } else {
                    return null;
                }
            } else if (imgIndex >= 384) {
                // big image array
                int subIndex = imgIndex - 384;
                arrayIndex = 1 + (subIndex >> 7);
                if (bigImageArchives[arrayIndex] == null) {
                    bigImageArchives[arrayIndex] = input.readAssetBytes("pak/img" + arrayIndex + ".bin");
                    if (bigImageArchives[arrayIndex] == null) {
                        return null;
                    }
                }

                fileBytes = bigImageArchives[arrayIndex];

                subIndex &= 127;
                imgData = bigImageArchives[arrayIndex];
                int imgDataLen = (imgData[0] + 256) & 255;
                int ptrIdx = input.readIntLE(0, fileBytes) * 4 + 4;

                int imgLen = input.readIntLE((subIndex + 1) * 4 + 4, fileBytes) - input.readIntLE(subIndex * 4 + 4, fileBytes);
                ptrIdx += input.readIntLE(subIndex * 4 + 4, fileBytes);
                // If the entry is empty or out of range, the index falls through to the normal
                // archive and loose-file search below.
                if (imgLen > 0 && subIndex < imgDataLen) {
                    fileBytes = new byte[imgLen];
                    System.arraycopy(bigImageArchives[arrayIndex], ptrIdx, fileBytes, 0, imgLen);
                    imageCache[imgIndex] = new Sprite(fileBytes, 0, imgLen);
                    return imageCache[imgIndex];
                }
            }

            // normal images
            arrayIndex = 1 + imgIndex / 128;
            if (imageArchives[arrayIndex] == null) {
                imageArchives[arrayIndex] = input.readAssetBytes("image" + arrayIndex + ".bin");
                if (imageArchives[arrayIndex] == null) {
                    return null;
                }
            }

            imgData = imageArchives[arrayIndex];
            int idxInArray = imgIndex & 127;
            int imageCount = (imgData[0] + 256) & 255;  // image count in array
            int dataOffset = input.readIntLE(0, imgData) * 4 + 4;

            pngLength = input.readIntLE((idxInArray + 1) * 4 + 4, imgData) - input.readIntLE(idxInArray * 4 + 4, imgData);
            dataOffset += input.readIntLE(idxInArray * 4 + 4, imgData);
            if (pngLength > 0 && idxInArray < imageCount) {
                byte[] subImageData = new byte[pngLength];
                System.arraycopy(imageArchives[arrayIndex], dataOffset, subImageData, 0, subImageData.length);
                imageCache[imgIndex] = new Sprite(subImageData, 0, subImageData.length);
            } else {
                filePath = "image/" + imgIndex + ".png";
                fileBytes = input.readAssetBytes(filePath);
                if (fileBytes == null) {
                    return null;
                }

                pngLength = fileBytes.length;
                imageCache[imgIndex] = new Sprite(fileBytes, 0, pngLength);
            }
        } catch (Exception ex) {
            // Leaves no half-built entry, so a later call tries again.
            imageCache[imgIndex] = null;
            return null;
        }

        return imageCache[imgIndex];
    }

    /**
     * Like getImage, but with funcFlags above 0 it keeps up to three recoloured variants per index
     * in animCache, matched by the current colour shifts. Flag 16 skips the recolouring. Indices
     * of 2048 and up are not split off here.
     */
    public static Sprite getImageVariant(int imageIndex, int funcFlags) {
        int pngLength;
        byte[] imgData;
        if (imageIndex <= 0) {
            return null;
        }

        flags = funcFlags;
        int arrayIndex;
        int idxInArray;
        int mode;
        byte[] imageBytes;
        // Plain requests reuse imageCache, the same cache getImage fills.
        if (flags <= 0) {
            if (imageCache[imageIndex] != null) {
                return imageCache[imageIndex];
            }
        } else if (animCache[imageIndex] != null) {
            idxInArray = animCache[imageIndex].count;

            // Searches from the newest slot down, so the most recent variant wins when more than
            // one matches.
            while (--idxInArray >= 0) {
                if (animCache[imageIndex].frames[idxInArray] != null) {
                    mode = flags;
                    // "mode & 1 | 4" is never zero, so the colour shifts are always compared
                    if ((mode & 1 | 4) != 0) {
                        if (animCache[imageIndex].redShifts[idxInArray] == redShift && animCache[imageIndex].greenShifts[idxInArray] == greenShift && animCache[imageIndex].blueShifts[idxInArray] == blueShift) {
                            return animCache[imageIndex].frames[idxInArray];
                        }
                    } else if ((mode & 8 | 2 | 16) != 0) {
                        if (animCache[imageIndex].intsE[idxInArray] == 0) {
                            return animCache[imageIndex].frames[idxInArray];
                        }
                    }
                }
            }
        }

        String filePath;
        byte[] fileData;
        Sprite result;
        flags = funcFlags;
        if (animCache[imageIndex] == null) {
            animCache[imageIndex] = new ArrayBlock();
            animCache[imageIndex].count = 0;
        }

        // The slot is claimed and keyed before loading. If loading fails its frame stays null, and
        // the search above skips null frames.
        idxInArray = Math.min(animCache[imageIndex].count, 2);
        animCache[imageIndex].redShifts[idxInArray] = redShift;
        animCache[imageIndex].greenShifts[idxInArray] = greenShift;
        animCache[imageIndex].blueShifts[idxInArray] = blueShift;
        // The slot count stops at 3, so once three variants exist, a new load overwrites the
        // third slot instead of adding one.
        if ((animCache[imageIndex].count = (byte)(idxInArray + 1)) >= 3) {
            animCache[imageIndex].count = 3;
        }

        try {
            if (imageIndex >= 384) {
                int subIndex = imageIndex - 384;
                arrayIndex = 1 + (subIndex >> 7);
                if (bigImageArchives[arrayIndex] == null) {
                    // Unlike getImage, a missing archive is not checked here; the null array
                    // raises an exception, which the catch turns into null.
                    bigImageArchives[arrayIndex] = input.readAssetBytes("pak/img" + arrayIndex + ".bin");
                }

                imgData = bigImageArchives[arrayIndex];

                subIndex &= 127;
                int entryCount = (bigImageArchives[arrayIndex][0] + 256) & 255;
                int entryOffset = input.readIntLE(0, imgData) * 4 + 4;

                pngLength = input.readIntLE((subIndex + 1) * 4 + 4, imgData) - input.readIntLE(subIndex * 4 + 4, imgData);
                entryOffset += input.readIntLE(subIndex * 4 + 4, imgData);
                if (pngLength > 0 && subIndex < entryCount) {
                    imageBytes = new byte[pngLength];
                    System.arraycopy(bigImageArchives[arrayIndex], entryOffset, imageBytes, 0, imageBytes.length);
                    // These early returns leave flags set to funcFlags. Only the path below clears
                    // it.
                    if (flags > 0) {
                        if ((flags & 16) != 0) {
                            animCache[imageIndex].frames[idxInArray] = new Sprite(imageBytes, 0, imageBytes.length);
                        } else {
                            animCache[imageIndex].frames[idxInArray] = decodeImage(imageBytes, imageBytes.length);
                        }
                        return animCache[imageIndex].frames[idxInArray];
                    } else {
                        imageCache[imageIndex] = new Sprite(imageBytes, 0, imageBytes.length);
                        return imageCache[imageIndex];
                    }
                }
            }

            arrayIndex = 1 + imageIndex / 128;
            if (imageArchives[arrayIndex] == null) {
                int fileNumber = arrayIndex;
                // With region 0, archive 2 is read from file number 12. Whichever file is loaded
                // first stays cached for that slot.
                if (settings.region == 0 && fileNumber == 2) {
                    fileNumber = arrayIndex + 10;
                }

                imageArchives[arrayIndex] = input.readAssetBytes("image" + fileNumber + ".bin");
            }

            imgData = imageArchives[arrayIndex];
            int imgIndex = imageIndex & 127;
            int imageCount = (imageArchives[arrayIndex][0] + 256) & 255;
            int dataOffset = input.readIntLE(0, imgData) * 4 + 4;

            pngLength = input.readIntLE((imgIndex + 1) * 4 + 4, imgData) - input.readIntLE(imgIndex * 4 + 4, imgData);
            dataOffset += input.readIntLE(imgIndex * 4 + 4, imgData);
            // Unlike getImage, the loose-file path below also runs for indices of 384 and up whose
            // pak/img entry was missing or empty.
            if (pngLength > 0 && imgIndex < imageCount) {
                imageBytes = new byte[pngLength];
                System.arraycopy(imageArchives[arrayIndex], dataOffset, imageBytes, 0, imageBytes.length);
                if (flags > 0) {
                    if ((flags & 16) != 0) {
                        result = animCache[imageIndex].frames[idxInArray] = new Sprite(imageBytes, 0, imageBytes.length);
                    } else {
                        result = animCache[imageIndex].frames[idxInArray] = decodeImage(imageBytes, imageBytes.length);
                    }
                } else {
                    result = imageCache[imageIndex] = new Sprite(imageBytes, 0, imageBytes.length);
                }
            } else {
                // The loose file is named by the full index, as in getImage.
                filePath = "image/" + imageIndex + ".png";
                fileData = input.readAssetBytes(filePath);
                if (flags <= 0) {
                    result = imageCache[imageIndex] = new Sprite(fileData, 0, fileData.length);
                } else if ((flags & 16) != 0) {
                    result = animCache[imageIndex].frames[idxInArray] = new Sprite(fileData, 0, fileData.length);
                } else {
                    result = animCache[imageIndex].frames[idxInArray] = decodeImage(fileData, fileData.length);
                }
            }

            // Resets the mode so it cannot affect a later decodeImage call made without setting
            // flags again.
            flags = 0;
            return result;
        } catch (Exception e) {
            // Clears the plain cache entry even for a coloured request; a variant slot claimed
            // above stays keyed but empty.
            imageCache[imageIndex] = null;
            return null;
        }
    }

    /**
     * Sets the shifts that decodeImage applies and that the variant caches compare against; call
     * it before a coloured load.
     */
    public static void setColorShift(int redShift, int greenShift, int blueShift) {
        SpriteCache.redShift = redShift;
        SpriteCache.greenShift = greenShift;
        SpriteCache.blueShift = blueShift;
    }

    /**
     * Draws a plain, unmirrored sprite set; flags 0 selects the plain cache.
     */
    public static void drawSprite(int spriteSlot, int spriteType, int posX, int posY) {
        drawSpriteSet(spriteSlot, spriteType, posX, posY, 0, 0, 0);
    }

    /**
     * Draws each part of spriteType from the sprite set in spriteSlot, offset from (posX, posY).
     * Parts with index 128 or more are stand-alone images from getImageVariant; lower indices are
     * rectangles of the set's sheet. variantId is the key that loadSpriteSet compares against a
     * variant's posY.
     */
    public static void drawSpriteSet(int spriteSlot, int spriteType, int posX, int posY, int mirror, int funcFlags, int variantId) {
        int i;
        // With no variant id, bits 2 and 8 are cleared (-11 is ~10), so only colour-shift matching
        // can select a variant.
        if (variantId == 0) {
            funcFlags &= -11;
        }

        PlayerData spriteSet = loadSpriteSet(spriteSlot, funcFlags, variantId);
        if (spriteSet == null) {
            return;
        }

        short[] stats = spriteSet.stats;
        short[] equipTable = spriteSet.equipTable[spriteType];
        short[] skillTable = spriteSet.skillTable[spriteType];
        short[] itemTable = spriteSet.itemTable[spriteType];
        int skillX = 0;

        for (int j = 0; j < equipTable.length; ++j) {
            int index = input.unsignedShort(equipTable[j]);
            if (index > 0) {
                if (index >= 128) {
                    Sprite image = getImageVariant(384 + (input.unsignedShort(equipTable[j]) - 128), funcFlags);
                    if (image != null) {
                        skillX = skillTable[j];
                        short skillY = itemTable[j];
                        int width = image.getWidth();
                        if (mirror == 1) {
                            // Mirroring reflects the part about x = 0: a part at 4 with width 10
                            // moves to -14, covering -14..-4 instead of 4..14.
                            skillX = -(skillX + width);
                        }

                        renderer.drawSpriteClipped(image, 0, 0, width, image.getHeight(), posX + skillX, posY + skillY, mirror);
                    }
                } else {
                    // Index n selects stats entry n, whose four shorts at n * 4 are the sheet's x,
                    // y, width and height.
                    i = index << 2;
                    if (i > 0) {
                        short spriteX = stats[i];
                        short spriteY = stats[i + 1];
                        skillX = input.unsignedShort(stats[i + 2]);
                        int spriteHeight = input.unsignedShort(stats[i + 3]);
                        int chrSkillXPos = skillTable[j];
                        short chrSkillYPos = itemTable[j];
                        if (mirror == 1) {
                            chrSkillXPos = -(chrSkillXPos + skillX);
                        }

                        // The sheet is null if decodeImage failed, and then these parts are
                        // skipped.
                        if (spriteSet.owner != null) {
                            renderer.drawSpriteClipped(spriteSet.owner, spriteX, spriteY, skillX, spriteHeight, posX + chrSkillXPos, posY + chrSkillYPos, mirror);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a piece of a possibly recoloured image. canvasY chooses the renderer call and is
     * passed on as the last argument of drawSpriteIndexed; drawSpriteFrame gets only canvasX.
     */
    public static void drawImage(int imgIndex, int sx, int sy, int width, int height, int canvasX, int canvasY, int funcFlags) {
        Sprite tile = getImageVariant(imgIndex, funcFlags);
        if (canvasY == 1) {
            renderer.drawSpriteIndexed(tile, sx, sy, width, height, canvasX, canvasY);
        } else {
            renderer.drawSpriteFrame(tile, sx, sy, width, height, canvasX);
        }
    }

    /**
     * canvasY is passed as the flags for getImageVariant, and canvasX == 1 selects the clipped
     * draw, which also takes canvasX as its last argument.
     */
    public static void drawImageAt(int imgIndex, int dstx, int dsty, int srcx, int srcy, int width, int height, int canvasX, int canvasY) {
        Sprite tile = getImageVariant(imgIndex, canvasY);
        if (canvasX == 1) {
            renderer.drawSpriteClipped(tile, dstx, dsty, srcx, srcy, width, height, canvasX);
        } else {
            renderer.drawSpriteRect(tile, dstx, dsty, srcx, srcy, width, height);
        }
    }
}
