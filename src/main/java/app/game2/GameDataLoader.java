/*
 * Loads fixed game data from misc.dat, ai.dat, shops.dat, color.dat, sitem_lv.dat, mini.dat and
 * numbered message texts into static arrays that the rest of the program reads. load() builds each
 * table in sequence. misc.dat begins with a header of little-endian shorts, each giving the byte
 * offset of one section. Most sections hold an unsigned count byte at offset 2, then tagged
 * fixed-size records from offset 4. A record whose tag differs from the section's expected tag
 * ends that section early, so later rows stay null or zero. The tables are static, so load must
 * run before any reader uses them, and a later call replaces them all.
 */
package app.game2;

import app.game.TouchInput;

public final class GameDataLoader {
   /**
    * Set to the event section's header count, not to the number of rows actually read, so it can
    * exceed the valid rows when a tag mismatch stops the loop early.
    */
   public static int eventCount;
   public static byte[][] eventData;
   /**
    * Follows the same rule as eventCount, for the trigger section.
    */
   public static int triggerCount;
   public static byte[][] triggerData;
   public static short[][] growthTable;
   public static short[][] effectData;
   public static short[][] skillData;
   public static short[][] unitData;
   public static short[][] enemyData;
   public static byte[][] objectData;
   public static short[][] itemData;
   public static short[][] hitBoxes;
   public static int[] paletteColors;
   public static int[][] paramTable;
   public static int[][] offsetPairs;
   public static byte[] sitemLevels;
   public static int[] limitValues;
   public static byte[] settingBytes;
   public static byte[] miniData;
   public static short[][] aiScripts;
   public static int[][] shopItems;
   public static int[] shopItemCounts;
   public static int[][] miniRecords;
   public static int[][] reserveTable;
   /**
    * Static and set from load's argument, so the most recent call to load decides its value.
    */
   public static TouchInput fileHelper;
   public static String message2;
   /**
    * Header count of the unit section; rows past an early tag mismatch stay null but are still
    * counted here.
    */
   public static int unitCount;
   // Read by GameView into its dataVersion after loading; nothing here sets it, so it stays 0.
   public static int dataVersion;
   public static String[] messages3;
   public static String[] messages6;
   public static String[] messages7;
   public static String[] messages11;
   public static String[] messages12;
   public static String[] messages13;
   public static String[] messages14;
   public static String[] messages15;
   public static String[] messages16;
   public static String[] messages17;
   public static String[] messages18;
   public static String[] messages19;
   public static String[] messages20;
   public static String[] messages21;
   public static int[] baseValues;
   public static int[][][] colorPairs;
   // Run-length encoded tables: each pair is (run length, value).
   public static final byte[] SINE_RUNS = {4, 0, 4, 1, 3, 2, 4, 3, 4, 4, 4, 5, 3, 6, 5, 7, 4, 8, 4, 9, 5, 10, 5, 11, 6, 12, 7,
         13, 8, 14, 41, 15, 9, 14, 6, 13, 6, 12, 5, 11, 5, 10, 4, 9, 5, 8, 4, 7, 4, 6, 3, 5, 4, 4, 4, 3, 3, 2, 4, 1,
         7, 0, 4, -1, 3, -2, 4, -3, 4, -4, 4, -5, 4, -6, 4, -7, 4, -8, 4, -9, 5, -10, 5, -11, 6, -12, 7, -13, 8, -14,
         41, -15, 9, -14, 6, -13, 6, -12, 5, -11, 5, -10, 4, -9, 5, -8, 4, -7, 4, -6, 3, -5, 4, -4, 4, -3, 3, -2, 4,
         -1, 3, 0};
   public static final byte[] COSINE_RUNS = {1, 16, 20, 15, 8, 14, 7, 13, 6, 12, 5, 11, 5, 10, 4, 9, 5, 8, 4, 7, 4, 6, 3, 5, 4,
         4, 4, 3, 3, 2, 4, 1, 7, 0, 4, -1, 3, -2, 4, -3, 4, -4, 4, -5, 4, -6, 4, -7, 4, -8, 4, -9, 5, -10, 5, -11, 6,
         -12, 7, -13, 8, -14, 41, -15, 9, -14, 6, -13, 6, -12, 5, -11, 5, -10, 4, -9, 5, -8, 4, -7, 4, -6, 3, -5, 4,
         -4, 4, -3, 3, -2, 4, -1, 7, 0, 4, 1, 3, 2, 4, 3, 4, 4, 4, 5, 4, 6, 4, 7, 4, 8, 4, 9, 5, 10, 5, 11, 6, 12, 7,
         13, 8, 14, 20, 15};
   public DialogBox stringResource;
   /**
    * Null until load runs, then 360 signed values expanded from COSINE_RUNS, indexed 0 to 359.
    */
   public byte[] cosTable;
   // 16 direction vectors of length 240.
   public final int[][] directions = {{240, 0}, {224, 80}, {176, 176}, {96, 224}, {0, 240}, {-80, 224}, {-176, 176}, {-224, 96},
         {-240, 0}, {-224, -80}, {-176, -176}, {-96, -224}, {0, -240}, {80, -224}, {176, -176}, {224, -96}};
   public int counter = 0;
   public int timer = 0;
   public int index = 0;
   public int miniCount = 0;
   public byte[] flags = new byte[5];

   /**
    * Reads every asset in a fixed order and overwrites all the static tables. A section offset
    * that points past the end of the data fails on the direct byte reads with
    * ArrayIndexOutOfBoundsException, and tables assigned before that point are already replaced.
    */
   public final void load(TouchInput fileHelper, DialogBox stringResource) {
      GameDataLoader.fileHelper = fileHelper;
      byte[] sineTable = new byte[360];
      this.cosTable = new byte[360];
      byte[] runs = SINE_RUNS;
      int pos = 0;

      // Expands the 61 (length, value) pairs of SINE_RUNS into consecutive entries of sineTable.
      // The run lengths must total no more than 360, or the writes overrun the array.
      for(int r = 0; r < 122; r += 2) {
         byte runLength = runs[r];
         for(int n = 0; n < runLength; n++) {
            sineTable[pos] = runs[r + 1];
            pos++;
         }
      }

      runs = COSINE_RUNS;
      byte[] cos = this.cosTable;
      pos = 0;

      // Runs the same expansion over 62 pairs. COSINE_RUNS begins {1, 16, 20, 15}, so cos[0] is 16
      // and cos[1] through cos[20] are 15.
      for(int r = 0; r < 124; r += 2) {
         byte runLength = runs[r];
         for(int n = 0; n < runLength; n++) {
            cos[pos] = runs[r + 1];
            pos++;
         }
      }

      this.stringResource = stringResource;
      byte[] misc = TouchInput.readAssetBytes("/misc.dat");
      int base = TouchInput.readShortLE(0, misc);
      // Since + binds tighter than &, adding 256 and then masking with 255 turns the signed byte
      // into 0..255. A stored byte of -56 gives (-56+256)&255 = 200 rows.
      int count = misc[base + 2] + 256 & 255;
      unitCount = count;
      unitData = new short[count][];
      // The count sits at base+2, and the first record's 2-byte tag begins at base+4.
      int offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         // A tag other than 1 stops reading, and every later row stays null, so readers of
         // unitData must allow null rows below unitCount.
         if(tag != 1) {
            break;
         }

         unitData[row] = new short[10];
         int byteOffset = 0;

         // Columns 5 and 6 are little-endian shorts and the other eight are single signed bytes.
         // That makes 12 bytes per record, which is why offset moves by 12 after the row.
         for(int col = 0; col < 10; ++col) {
            if(col != 5 && col != 6) {
               unitData[row][col] = (short)misc[base + offset + byteOffset];
               byteOffset += 1;
            } else {
               unitData[row][col] = TouchInput.readShortLE(base + offset + byteOffset, misc);
               byteOffset += 2;
            }
         }

         offset += 12;
      }

      base = TouchInput.readShortLE(2, misc);
      count = misc[base + 2] + 256 & 255;
      hitBoxes = new short[count][];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 5) {
            break;
         }

         hitBoxes[row] = new short[10];

         for(int col = 0; col < 10; ++col) {
            // Each field is read at col*2 from the record start, and offset itself moves only once
            // per record, by 20.
            hitBoxes[row][col] = TouchInput.readShortLE(col * 2 + (base + offset), misc);
            // Columns 1 to 4 are doubled, then columns 2 and 4 lose 16. A stored 40 becomes 80
            // then 64 in column 2, and just 80 in column 1.
            if(col >= 1 && col <= 4) {
               hitBoxes[row][col] *= 2;
            }

            if(col == 2 || col == 4) {
               hitBoxes[row][col] -= 16;
            }
         }

         offset += 20;
      }

      base = TouchInput.readShortLE(4, misc);
      count = misc[base + 2] + 256 & 255;
      enemyData = new short[count][];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 10) {
            break;
         }

         // Rows have 31 slots, but only the first 28 shorts come from the file, so entries 28 to
         // 30 start at zero. Offset moves inside the column loop, 56 bytes per record.
         enemyData[row] = new short[31];

         for(int col = 0; col < 28; ++col) {
            enemyData[row][col] = TouchInput.readShortLE(base + offset, misc);
            offset += 2;
         }
      }

      base = TouchInput.readShortLE(8, misc);
      // A fixed block of 28 raw bytes right after the section's first two bytes, with no count and
      // no tags.
      settingBytes = new byte[28];

      for(int n = 0; n < 28; ++n) {
         settingBytes[n] = misc[base + 2 + n];
      }

      base = TouchInput.readShortLE(16, misc);
      count = misc[base + 2] + 256 & 255;
      // Rows are allocated up front, so after an early tag mismatch the remaining rows exist as
      // all zeros rather than null. Values are sign-extended shorts.
      paramTable = new int[count][10];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 70) {
            break;
         }

         for(int col = 0; col < 10; ++col) {
            paramTable[row][col] = TouchInput.readShortLE(base + offset, misc);
            offset += 2;
         }
      }

      base = TouchInput.readShortLE(32, misc);
      // Ten untagged shorts read from base+2 onward.
      baseValues = new int[10];
      offset = 2;

      for(int n = 0; n < 10; ++n) {
         baseValues[n] = TouchInput.readShortLE(base + offset + 0, misc);
         offset += 2;
      }

      base = TouchInput.readShortLE(18, misc);
      count = misc[base + 2] + 256 & 255;
      paletteColors = new int[count];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 75) {
            break;
         }

         int at = base + offset;
         // Packs three shorts as red<<16 | green<<8 | blue, so 255, 128, 0 gives 0xFF8000. Each
         // component has to lie in 0..255, because a larger or negative short spills into the
         // higher bits.
         paletteColors[row] = TouchInput.readShortLE(at, misc) << 16 | TouchInput.readShortLE(at + 2, misc) << 8 | TouchInput.readShortLE(at + 4, misc);
         offset += 6;
      }

      base = TouchInput.readShortLE(20, misc);
      count = misc[base + 2] + 256 & 255;
      offsetPairs = new int[count][2];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 76) {
            break;
         }

         int[] pair = offsetPairs[row];
         // Each record holds two signed bytes, so each value ranges from -128 to 127.
         pair[0] = misc[base + offset];
         offset += 1;
         pair[1] = misc[base + offset];
         offset += 1;
      }

      base = TouchInput.readShortLE(10, misc);
      count = misc[base + 2] + 256 & 255;
      // Six shorts per tag-40 record, 12 bytes in all. Rows are allocated up front as zeros.
      itemData = new short[count][6];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 40) {
            break;
         }

         int at = base + offset;
         itemData[row][0] = TouchInput.readShortLE(at + 0, misc);
         itemData[row][1] = TouchInput.readShortLE(at + 2, misc);
         itemData[row][2] = TouchInput.readShortLE(at + 4, misc);
         itemData[row][3] = TouchInput.readShortLE(at + 6, misc);
         itemData[row][4] = TouchInput.readShortLE(at + 8, misc);
         itemData[row][5] = TouchInput.readShortLE(at + 10, misc);
         offset += 12;
      }

      for(int n = 0; n < 6; ++n) {
      }

      base = TouchInput.readShortLE(12, misc);
      count = misc[base + 2] + 256 & 255;
      // Five shorts per tag-50 record, with offset moving inside the column loop.
      skillData = new short[count][5];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 50) {
            break;
         }

         for(int col = 0; col < 5; ++col) {
            skillData[row][col] = TouchInput.readShortLE(base + offset, misc);
            offset += 2;
         }
      }

      base = TouchInput.readShortLE(14, misc);
      // Five untagged shorts from base+2, addressed by n*2.
      limitValues = new int[5];

      for(int n = 0; n < 5; ++n) {
         limitValues[n] = TouchInput.readShortLE(n * 2 + (base + 2), misc);
      }

      base = TouchInput.readShortLE(22, misc);
      count = misc[base + 2] + 256 & 255;
      objectData = new byte[count][9];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 80) {
            break;
         }

         for(int col = 0; col < 9; ++col) {
            byte[] record = objectData[row];
            byte value = record[col] = misc[base + offset + col];
            // Columns 2 to 5 are doubled and cast back to byte, so values outside -64..63 wrap:
            // 100 doubles to 200 and is stored as -56.
            if(col >= 2 && col <= 5) {
               record[col] = (byte)(value * 2);
            }
         }

         offset += 9;
      }

      base = TouchInput.readShortLE(24, misc);
      count = misc[base + 2] + 256 & 255;
      // Six raw signed bytes per tag-90 record, with unread rows left as zeros.
      eventData = new byte[count][6];
      eventCount = count;
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 90) {
            break;
         }

         for(int col = 0; col < 6; ++col) {
            eventData[row][col] = misc[base + offset + col];
         }

         offset += 6;
      }

      base = TouchInput.readShortLE(26, misc);
      count = misc[base + 2] + 256 & 255;
      // Uses the same tag 90 and record layout as the event section, read from the header entry at
      // offset 26.
      triggerData = new byte[count][6];
      triggerCount = count;
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 90) {
            break;
         }

         for(int col = 0; col < 6; ++col) {
            triggerData[row][col] = misc[base + offset + col];
         }

         offset += 6;
      }

      base = TouchInput.readShortLE(28, misc);
      // Thirty-six untagged shorts fill 12 rows of 3 in row order. For example, n=7 lands at row
      // 7/3=2, column 7%3=1.
      growthTable = new short[12][3];
      offset = 2;

      for(int n = 0; n < 36; ++n) {
         growthTable[n / 3][n % 3] = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
      }

      base = TouchInput.readShortLE(30, misc);
      count = misc[base + 2] + 256 & 255;
      // Four shorts per tag-110 record.
      effectData = new short[count][4];
      offset = 4;

      for(int row = 0; row < count; ++row) {
         short tag = TouchInput.readShortLE(base + offset, misc);
         offset += 2;
         if(tag != 110) {
            break;
         }

         for(int col = 0; col < 4; ++col) {
            effectData[row][col] = TouchInput.readShortLE(base + offset, misc);
            offset += 2;
         }
      }

      byte[] ai = TouchInput.readAssetBytes("/ai.dat");
      // ai.dat starts with 71 little-endian offsets, one per script. Each row holds 200 shorts, so
      // a script can have at most 199 opcodes before its terminator.
      aiScripts = new short[71][200];

      // Each script runs until the 32767 terminator, which is stored too.
      for(int script = 0; script < 71; ++script) {
         int at = TouchInput.readShortLE(script * 2, ai);
         int step = 0;

         short op;
         while(true) {
            op = TouchInput.readShortLE(at, ai);
            if(op == 32767) {
               break;
            }

            aiScripts[script][step] = op;
            at += 2;
            ++step;
         }

         aiScripts[script][step] = 32767;
      }

      // The first pass splits message 3 at each '%', skipping that character and the one after it,
      // and keeps up to 8 pieces. messages3 is then rebuilt below.
      String text = DialogBox.readMessage(3);
      messages3 = new String[8];
      int found = 0;
      int start = 0;
      while(found < 8) {
         int end = text.indexOf("%", start);
         if(end <= 0) {
            break;
         }

         messages3[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(3);
      int searchAt = 0;
      int total = 0;
      // Counts "%Q" markers to size messages3. indexOf returns -1 when none are left, and the <= 0
      // test also stops if a marker sits at index 0, which gives a size of 0.
      while(true) {
         searchAt = text.indexOf("%Q", searchAt);
         if(searchAt <= 0) {
            break;
         }

         ++total;
         searchAt += 2;
      }

      messages3 = new String[total];
      found = 0;
      start = 0;
      // Splits at every '%', not only at "%Q", and steps past two characters. So a lone '%' also
      // cuts a piece and drops the character after it.
      while(found < total) {
         int end = text.indexOf("%", start);
         if(end <= 0) {
            break;
         }

         messages3[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      // Cuts the text at each "%Q" into at most 60 pieces. For "A%QB%QC" this yields "A" and "B",
      // and text after the last marker is dropped. Unused slots stay null, and a marker at index 0
      // ends parsing with nothing stored.
      text = DialogBox.readMessage(6);
      messages6 = new String[60];
      found = 0;
      start = 0;
      while(found < 60) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages6[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(7);
      messages7 = new String[60];
      found = 0;
      start = 0;
      while(found < 60) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages7[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      // Messages 11 through 20 are each split the same way into at most 11 pieces.
      text = DialogBox.readMessage(11);
      messages11 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages11[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(12);
      messages12 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages12[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(13);
      messages13 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages13[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(14);
      messages14 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages14[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(15);
      messages15 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages15[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(16);
      messages16 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages16[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(17);
      messages17 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages17[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(18);
      messages18 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages18[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(19);
      messages19 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages19[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(20);
      messages20 = new String[11];
      found = 0;
      start = 0;
      while(found < 11) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages20[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      text = DialogBox.readMessage(21);
      // Message 21 keeps at most 10 pieces.
      messages21 = new String[10];
      found = 0;
      start = 0;
      while(found < 10) {
         int end = text.indexOf("%Q", start);
         if(end <= 0) {
            break;
         }

         messages21[found] = text.substring(start, end);
         ++found;
         start = end + 2;
      }

      // shops.dat starts with 10 little-endian offsets, one per shop. Each shop is a list of
      // 2-byte words ending at 32767.
      byte[] shops = TouchInput.readAssetBytes("/shops.dat");
      shopItems = new int[10][40];
      shopItemCounts = new int[10];

      for(int shop = 0; shop < 10; ++shop) {
         int at = TouchInput.readShortLE(shop * 2, shops);
         int slot = 0;

         // A word equal to 1 is followed by a word whose two bytes are stored at slot and slot+1.
         // Any other word is stepped over but still uses two slots, left as zero. Words 1, (3,5),
         // 32767 give items {3, 5, 32767} and a count of 1. With 40 slots, a shop fits at most 19
         // words before its terminator.
         while(TouchInput.readShortLE(at, shops) != 32767) {
            if(TouchInput.readShortLE(at, shops) == 1) {
               at += 2;
               int[] items = shopItems[shop];
               items[slot] = shops[at];
               items[slot + 1] = shops[at + 1];
               // Counts only tag-1 entries, so it can be smaller than the number of slot pairs
               // used.
               shopItemCounts[shop]++;
            }

            at += 2;
            slot += 2;
         }

         // The 32767 stored after the last pair lets readers stop without consulting
         // shopItemCounts.
         shopItems[shop][slot] = 32767;
      }

      // Kept as one whole string, without splitting.
      message2 = DialogBox.readMessage(2);
      sitemLevels = TouchInput.readAssetBytes("/sitem_lv.dat");
      byte[] colors = TouchInput.readAssetBytes("/color.dat");
      // color.dat starts with 20 set offsets. A set whose first word is 32767 stays null in
      // colorPairs.
      colorPairs = new int[20][][];

      for(int set = 0; set < 20; ++set) {
         short at = TouchInput.readShortLE(set * 2, colors);
         if(TouchInput.readShortLE(at, colors) != 32767) {
            int entries = colors[at + 2] + 256 & 255;
            colorPairs[set] = new int[entries][2];
            int entryOffset = 4;

            for(int entry = 0; entry < entries; ++entry) {
               short tag = TouchInput.readShortLE(at + entryOffset, colors);
               entryOffset += 2;
               if(tag != 10) {
                  break;
               }

               int[] pair = colorPairs[set][entry];
               int p = at + entryOffset;
               int red = colors[p + 0] + 256 & 255;
               int green = colors[p + 1] + 256 & 255;
               // Each tag-10 entry has six unsigned bytes packed into two RGB ints. Bytes 255, 0,
               // 128 give 0xFF0080 in pair[0].
               pair[0] = colors[p + 2] + 256 & 255 | (red << 16 | green << 8);
               pair[1] = (colors[p + 3] + 256 & 255) << 16 | (colors[p + 4] + 256 & 255) << 8
                     | colors[p + 5] + 256 & 255;
               entryOffset += 6;
            }
         }
      }

      sitemLevels = null;
      sitemLevels = TouchInput.readAssetBytes("/sitem_lv.dat");
      miniData = null;
      // miniData is assigned inside the call, so the header short at offset 0 is read from the
      // freshly loaded bytes.
      short miniBase = TouchInput.readShortLE(0, miniData = TouchInput.readAssetBytes("/mini.dat"));
      int miniEntries = miniData[miniBase + 2] + 256 & 255;
      // Per-instance, and set to the header count even if a tag mismatch ends the loop early.
      this.miniCount = miniEntries;
      miniRecords = new int[miniEntries][];
      // Records here are read from 3 bytes past the base. Each tag-1 record carries four signed
      // bytes.
      offset = 3;

      for(int row = 0; row < miniEntries; ++row) {
         short tag = TouchInput.readShortLE(miniBase + offset, miniData);
         offset += 2;
         if(tag != 1) {
            break;
         }

         int[] record = new int[4];
         miniRecords[row] = record;
         int p = miniBase + offset;
         record[0] = miniData[p + 0];
         record[1] = miniData[p + 1];
         record[2] = miniData[p + 2];
         record[3] = miniData[p + 3];
         offset += 4;
      }

      short extraBase = TouchInput.readShortLE(2, miniData);
      if(TouchInput.readShortLE(extraBase + 0, miniData) == 10) {
         TouchInput.readShortLE(extraBase + 2, miniData);
      }
   }
}
