/*
 * Loads a tile map from a packed asset, holds its tile ids, a grid of 4-bit half-tile values and
 * its placed objects, and draws tiles and objects relative to a camera. loadMap reads the header,
 * unpacks two LZSS blocks, repacks the half-tile grid two values per byte, reads the object
 * records, loads the tile sheet through loadPak and then calls setTileSize, which builds the row
 * offsets and atlas cell positions used by getHalfTile, setHalfTile and drawTiles. updateCamera
 * sets cameraX and cameraY, which both draw methods read, so it has to run before them for a frame
 * to follow its target. The object sprite cache, its offsets and the object data are static,
 * shared by every instance, and cleared by reset.
 */
package app.game2;

import java.io.InputStream;
import app.game.Renderer;
import app.game.TouchInput;
import gfx.Sprite;

public final class TileMap {
   /**
    * Placed objects read by loadMap; slots 0 to entityCount - 1 are filled, and the array holds at
    * most 256.
    */
   public AnimState[] entities;
   public int entityCount;
   public static TouchInput reader;
   /**
    * Receives every tile and object draw call.
    */
   public static Renderer painter;
   public AnimState[] spareEntities;
   /**
    * Raw bytes of the object file, read once on the first cache miss in drawEntities and kept
    * until reset or the next loadMap.
    */
   public static byte[] objectData;
   /**
    * Object sprites indexed by entity type, so types must be below 128 to be cached.
    */
   public static Sprite[] spriteCache;
   /**
    * Per-type draw offsets in map pixels, already doubled from the file values.
    */
   public static int[] spriteOffsetX;
   public static int[] spriteOffsetY;
   public int mapId; // current map
   public int widthTiles; // current number of horizontal tiles
   public int heightTiles; // current number of vertical tiles
   public int pixelWidth; // pixel width (from full tiles)
   public int pixelHeight; // pixel height (from full tiles)
   public int tileSize; // tile size (width/height)
   public int halfTileCols;
   public int halfTileRows;
   public int halfTileSize; // half tile size
   public byte spriteId;
   public byte layerCount;
   public byte loadedSpriteId;
   public int fullWidth; // full map size in pixels
   public int fullHeight;
   /**
    * One byte per full tile, row-major with a stride of widthTiles; low 7 bits give the atlas cell
    * plus one, the high bit picks the transformed draw.
    */
   public byte[] tileIds;
   /**
    * After loadMap, two 4-bit half-tile values per byte, even column in the high nibble.
    */
   public byte[] tileNibbles;
   /**
    * Byte index where each half-tile row starts in tileNibbles; a half-tile row of 2 * widthTiles
    * values fills widthTiles bytes.
    */
   public int[] rowOffsets;
   /**
    * Tile sheets; only slot 0 is loaded and drawn.
    */
   public Sprite[] sprites;
   /**
    * Top-left pixel of each atlas cell, indexed by cell number and filled by setTileSize.
    */
   public int[][] spriteOffsetsX;
   public int[][] spriteOffsetsY;
   /**
    * Added to the draw origin in drawTiles only.
    */
   public int scrollX;
   public int scrollY;
   /**
    * Width used by drawEntities to cull objects horizontally.
    */
   public int viewWidth;
   /**
    * Half the camera window; updateCamera keeps the target this far from the left or top edge.
    */
   public int marginX;
   public int marginY;
   public int screenWidth;
   public int screenHeight;
   /**
    * Top-left of the view in map pixels, never negative after updateCamera.
    */
   public int cameraX;
   public int cameraY;

   public TileMap() {
      this.entityCount = 0;
      this.spareEntities = new AnimState[256];
      this.entities = new AnimState[256];
      this.sprites = new Sprite[2];
      this.spriteOffsetsX = new int[2][];
      this.spriteOffsetsY = new int[2][];
      this.entityCount = 0;
   }

   /**
    * Returns null for id 0, for any pack whose format field is not 0, and for any read failure, so
    * callers only need a null check.
    */
   public static Sprite loadPak(int pakId) {
      if(pakId == 0) {
         return null;
      } else {
         byte[] header = new byte[4];

         try {
            InputStream stream = GameView.appContext.getAssets().open(pakId + ".pak");
            TouchInput.readFully(stream, header);
            // Both header fields are little-endian unsigned 16-bit values; adding 256 and masking
            // with 255 turns each signed byte into 0 to 255.
            int dataLength = ((header[1] + 256 & 255) << 8) + (header[0] + 256 & 255);
            int packFormat = ((header[3] + 256 & 255) << 8) + (header[2] + 256 & 255);
            Sprite sprite = null;
            if(packFormat == 0) {
               byte[] data = new byte[dataLength];
               TouchInput.readFully(stream, data);
               sprite = new Sprite(data, 0, dataLength);
            }

            stream.close();
            return sprite;
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Clears map, camera and object state so the next loadMap starts fresh; because mapId returns
    * to 0, even the previous map id loads again.
    */
   public final void reset() {
      this.entityCount = 0;

      int index;
      for(index = 0; index < this.entities.length; ++index) {
         this.entities[index] = null;
      }

      for(index = 0; index < this.spareEntities.length; ++index) {
         this.spareEntities[index] = null;
      }

      this.mapId = 0;
      this.widthTiles = 0;
      this.heightTiles = 0;
      this.tileSize = 0;
      this.spriteId = 0;
      this.loadedSpriteId = 0;
      this.tileIds = null;
      this.tileNibbles = null;
      this.rowOffsets = null;
      this.sprites[0] = null;
      this.sprites[1] = null;
      objectData = null;
      this.spriteOffsetsX[0] = null;
      this.spriteOffsetsX[1] = null;
      this.spriteOffsetsY[0] = null;
      this.spriteOffsetsY[1] = null;
      this.scrollX = 0;
      this.scrollY = 0;
      this.viewWidth = 0;
      this.marginX = 0;
      this.marginY = 0;
      this.cameraX = 0;
      this.cameraY = 0;

      // The shared sprite cache is cleared too, so every instance loses its cached object sprites.
      for(index = 0; index < 128; ++index) {
         spriteCache[index] = null;
      }

      this.entityCount = 0;
   }

   /**
    * Reads one 4-bit value from the packed grid; for example with widthTiles 10, col 5 and row 3
    * read byte 30 + 2 = 32, low nibble since col is odd. Out-of-range cells read as 0.
    */
   public final int getHalfTile(int col, int row) {
      if(col >= 0 && row >= 0 && col < this.halfTileCols && row < this.halfTileRows) {
         // The final mask also removes the sign bits that the shift of a negative byte brings in.
         return ((col & 1) == 0?this.tileNibbles[this.rowOffsets[row] + (col >> 1)] >> 4:this.tileNibbles[this.rowOffsets[row] + (col >> 1)]) & 15;
      } else {
         return 0;
      }
   }

   /**
    * Same lookup as getHalfTile but from map pixels, using fixed 16-pixel cells, which match half
    * tiles when tileSize is 32; x 40 and y 70 give col 2, row 4, high nibble.
    */
   public final int getTile(int x, int y) {
      if(x >= 0 && y >= 0 && x < this.pixelWidth && y < this.pixelHeight) {
         int col = x / 16;
         int row = y / 16;
         return ((col & 1) == 0?this.tileNibbles[this.rowOffsets[row] + (col >> 1)] >> 4:this.tileNibbles[this.rowOffsets[row] + (col >> 1)]) & 15;
      } else {
         return 0;
      }
   }

   /**
    * Does nothing for id 0 or the id already loaded; any exception is swallowed after mapId is
    * already set, so a failed load is not retried for the same id.
    */
   public final void loadMap(int newMapId) {
      if(this.mapId != newMapId && newMapId != 0) {
         byte[] header = new byte[16];
         byte[] sizes = new byte[4];
         this.tileIds = null;
         this.tileNibbles = null;
         objectData = null;
         // Old map arrays are dropped before the new ones are allocated so their memory can be
         // reclaimed first.
         System.gc();
         this.mapId = newMapId;

         try {
            StringBuilder path = new StringBuilder();
            path.append("/map/" + newMapId + ".map");
            byte[] mapData = TouchInput.readAssetBytes(path.toString());
            System.arraycopy(mapData, 0, header, 0, 16);
            // Header bytes: 1 is the sheet pack id, 3 the object file number, 4 and 5 the unsigned
            // size in tiles, and 6 half the tile size.
            this.spriteId = header[1];
            this.layerCount = header[3];
            this.widthTiles = header[4] + 256 & 255;
            this.heightTiles = header[5] + 256 & 255;
            this.tileSize = header[6] * 2;
            this.fullWidth = this.widthTiles * this.tileSize;
            this.fullHeight = this.heightTiles * this.tileSize;
            this.pixelWidth = this.fullWidth;
            this.pixelHeight = this.fullHeight;
            this.halfTileCols = this.widthTiles * 2;
            this.halfTileRows = this.heightTiles * 2;
            this.halfTileSize = this.tileSize / 2;
            int offset = 16;
            System.arraycopy(mapData, offset, sizes, 0, 4);
            // Each block is preceded by its unpacked and packed sizes as little-endian 16-bit
            // values.
            int unpackedSize = ((sizes[1] + 256 & 255) << 8) + (sizes[0] + 256 & 255);
            int packedSize = ((sizes[3] + 256 & 255) << 8) + (sizes[2] + 256 & 255);
            byte[] buffer = new byte[packedSize];
            System.arraycopy(mapData, offset + 4, buffer, 0, packedSize);
            offset += packedSize + 4;
            this.tileIds = new byte[unpackedSize];
            // First block: the tile ids, one byte per tile.
            TouchInput.decompressLzss(buffer, packedSize, this.tileIds);
            System.arraycopy(mapData, offset, sizes, 0, 4);
            offset += 4;
            unpackedSize = ((sizes[1] + 256 & 255) << 8) + (sizes[0] + 256 & 255);
            packedSize = ((sizes[3] + 256 & 255) << 8) + (sizes[2] + 256 & 255);
            byte[] packedNibbles = new byte[packedSize];
            System.arraycopy(mapData, offset, packedNibbles, 0, packedSize);
            offset += packedSize;
            this.tileNibbles = new byte[unpackedSize];
            // Second block: one half-tile value per byte, halfTileCols values per row, repacked
            // just below.
            TouchInput.decompressLzss(packedNibbles, packedSize, this.tileNibbles);
            // pack two half-tile values into one byte, even column in the high nibble
            buffer = new byte[this.widthTiles * this.heightTiles * 2];

            for(int row = 0; row < this.halfTileRows; ++row) {
               for(int col = 0; col < this.halfTileCols; ++col) {
                  if((col & 1) == 0) {
                     // Even column starts the byte, overwriting whatever was there.
                     buffer[this.widthTiles * row + col / 2] = (byte)(this.tileNibbles[row * this.halfTileCols + col] << 4 & 240);
                  } else {
                     buffer[this.widthTiles * row + col / 2] = (byte)(buffer[this.widthTiles * row + col / 2] | (byte)(this.tileNibbles[row * this.halfTileCols + col] & 15));
                  }
               }
            }

            this.tileNibbles = buffer;
            this.entityCount = 0;
            // Object records follow: a count, then 12 bytes each holding flags, type, four skipped
            // bytes, x and y, with positions doubled into map pixels.
            short count = TouchInput.readShortLE(offset, mapData);
            offset += 2;
            if(count > 0) {
               for(int index = 0; index < count; ++index) {
                  this.entities[this.entityCount] = new AnimState();
                  // Only bit 0 of the flags is kept, as entity.flag 1.
                  if((TouchInput.readShortLE(offset, mapData) & 1) != 0) {
                     this.entities[this.entityCount].flag = 1;
                  }

                  offset += 2;
                  this.entities[this.entityCount].type = TouchInput.readShortLE(offset, mapData);
                  offset += 6;
                  this.entities[this.entityCount].x = TouchInput.readShortLE(offset, mapData) * 2;
                  offset += 2;
                  this.entities[this.entityCount].y = TouchInput.readShortLE(offset, mapData) * 2;
                  offset += 2;
                  ++this.entityCount;
               }
            }

            // The sheet is reloaded only when its id changes; ids of 0 or read as negative keep
            // the current sheet.
            if(this.spriteId > 0 && this.spriteId != this.loadedSpriteId) {
               this.sprites[0] = loadPak(this.spriteId);
            }

            // Must come after the sheet is loaded so the atlas cell table matches it.
            this.setTileSize(this.tileSize);
            this.loadedSpriteId = this.spriteId;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Camera window is 2 * margin; for fullWidth 640, marginX 160 and targetX 600 the right edge is
    * reached, giving cameraX 640 - 320 = 320, while targetX 100 gives -60, clamped to 0.
    */
   public final void updateCamera(int targetX, int targetY) {
      // Aims 32 pixels above the target.
      targetY += -32;
      if(targetX + this.marginX >= this.fullWidth) {
         this.cameraX = targetX - (targetX + this.marginX - this.fullWidth) - this.marginX;
      } else {
         this.cameraX = targetX - this.marginX;
      }

      if(this.cameraX < 0) {
         this.cameraX = 0;
      }

      if(targetY + this.marginY >= this.fullHeight) {
         this.cameraY = targetY - (targetY + this.marginY - this.fullHeight) - this.marginY;
      } else {
         this.cameraY = targetY - this.marginY;
      }

      if(this.cameraY < 0) {
         this.cameraY = 0;
      }

   }

   /**
    * Clears the chosen nibble before ORing the new one in, so the neighbour is kept; values above
    * 15 are cut to their low 4 bits and out-of-range cells are ignored.
    */
   public final void setHalfTile(int col, int row, int value) {
      if(col >= 0 && row >= 0 && col < this.halfTileCols && row < this.halfTileRows) {
         if((col & 1) == 0) {
            this.tileNibbles[this.rowOffsets[row] + (col >> 1)] = (byte)(this.tileNibbles[this.rowOffsets[row] + (col >> 1)] & 15);
            this.tileNibbles[this.rowOffsets[row] + (col >> 1)] = (byte)(this.tileNibbles[this.rowOffsets[row] + (col >> 1)] | (byte)(value << 4 & 240));
         } else {
            this.tileNibbles[this.rowOffsets[row] + (col >> 1)] = (byte)(this.tileNibbles[this.rowOffsets[row] + (col >> 1)] & 240);
            this.tileNibbles[this.rowOffsets[row] + (col >> 1)] = (byte)(this.tileNibbles[this.rowOffsets[row] + (col >> 1)] | (byte)(value & 15));
         }

      }
   }

   /**
    * Recomputes every size derived from tileSize and rebuilds rowOffsets and the atlas table.
    */
   public final void setTileSize(int newTileSize) {
      this.tileSize = newTileSize;
      this.fullWidth = this.widthTiles * this.tileSize;
      this.fullHeight = this.heightTiles * this.tileSize;
      this.pixelWidth = this.fullWidth;
      this.pixelHeight = this.fullHeight;
      this.halfTileCols = this.widthTiles * 2;
      this.halfTileRows = this.heightTiles * 2;
      this.halfTileSize = this.tileSize / 2;
      this.rowOffsets = null;
      this.rowOffsets = new int[this.halfTileRows];

      for(int row = 0; row < this.halfTileRows; ++row) {
         this.rowOffsets[row] = this.widthTiles * row;
      }

      for(int layer = 0; layer < 2; ++layer) {
         // only the first layer is set up, and only once tile ids are loaded
         if((layer != 0 || this.tileIds != null) && layer != 1 && this.sprites[layer] != null) {
            // Cells are numbered row-major across the sheet; a 128 by 64 sheet with 32-pixel tiles
            // has 4 columns and 2 rows, so cell 5 starts at (32, 32).
            int columns = this.sprites[layer].getWidth() / this.tileSize;
            int rows = this.sprites[layer].getHeight() / this.tileSize;
            int cells = columns * rows;
            this.spriteOffsetsX[layer] = null;
            this.spriteOffsetsY[layer] = null;
            this.spriteOffsetsX[layer] = new int[cells];
            this.spriteOffsetsY[layer] = new int[cells];
            int cell = 0;

            for(int cellRow = 0; cellRow < rows; ++cellRow) {
               for(int cellCol = 0; cellCol < columns; ++cell) {
                  this.spriteOffsetsX[layer][cell] = cellCol * this.tileSize;
                  this.spriteOffsetsY[layer][cell] = cellRow * this.tileSize;
                  ++cellCol;
               }
            }
         }
      }

   }

   /**
    * Draws each object whose x lies within 128 pixels outside the view on either side; there is no
    * vertical culling.
    */
   public final void drawEntities(int entityDrawX, int entityDrawY) {
      if(this.layerCount > 0) {
         if(this.sprites[0] != null) {
            int count = this.entityCount;
            int minVisibleX = this.cameraX - 128;
            int maxVisibleX = this.cameraX + this.viewWidth + 128;
            // Converts map positions to screen positions by removing the camera.
            int drawViewX = entityDrawX - this.cameraX;
            int drawViewY = entityDrawY - this.cameraY;
            int cameraTileX = this.cameraX / this.tileSize;
            int cameraTileY = this.cameraY / this.tileSize;

            for(int remaining = count; remaining > 0; --remaining) {
               AnimState entity = this.entities[count - remaining];
               int entityX = entity.x;
               if(entityX > minVisibleX && entityX < maxVisibleX) {
                  Sprite sprite = null;
                  if(this.layerCount != 0) {
                     int type = entity.type;
                     if(type > 0) {
                        sprite = spriteCache[type];
                        if(sprite == null) {
                           if(objectData == null) {
                              StringBuilder path = new StringBuilder();
                              // The object file is chosen by layerCount.
                              path.append("/pak/" + this.layerCount + ".obj");
                              objectData = TouchInput.readAssetBytes(path.toString());
                           }

                           // A table of 16-bit offsets indexed by type starts the file.
                           int dataOffset = TouchInput.unsignedShort(TouchInput.readShortLE(type * 2, objectData));
                           // 32767 marks an object type without a sprite
                           if(dataOffset == 32767) {
                              spriteCache[type] = null;
                           } else {
                              // Offsets count from byte 512, past a 256-entry table of 2-byte
                              // offsets.
                              dataOffset += 512;
                              int spriteLength = TouchInput.unsignedShort(TouchInput.readShortLE(dataOffset, objectData));
                              spriteOffsetX[type] = TouchInput.readShortLE(dataOffset + 2, objectData) * 2;
                              spriteOffsetY[type] = TouchInput.readShortLE(dataOffset + 4, objectData) * 2;
                              byte[] spriteData = new byte[spriteLength];
                              // Sprite bytes follow the 6-byte length and x/y offset header.
                              System.arraycopy(objectData, dataOffset + 4 + 2, spriteData, 0, spriteLength);
                              spriteCache[type] = new Sprite(spriteData, 0, spriteLength);
                           }

                           sprite = spriteCache[type];
                        }
                     }
                  }

                  if(sprite != null) {
                     short type = entity.type;
                     painter.drawSpriteIndexed(sprite, 0, sprite.getWidth(), sprite.getHeight(), entity.x + spriteOffsetX[type] + drawViewX, entity.y + spriteOffsetY[type] + drawViewY, entity.flag);
                  }
               }
            }

         }
      }
   }

   /**
    * Draws only the tiles that overlap the screen, starting at the tile under the camera.
    */
   public final void drawTiles(int drawX, int drawY) {
      Sprite tileSheet = this.sprites[0];
      if(tileSheet == null) {
         return;
      }
      int mapWidth = this.widthTiles;
      int mapHeight = this.heightTiles;
      int[] spriteOffsetXArray = this.spriteOffsetsX[0];
      int[] spriteOffsetYArray = this.spriteOffsetsY[0];
      byte[] tileDataArray = this.tileIds;
      int originX = drawX + this.scrollX;
      int originY = drawY + this.scrollY;
      int firstTileX = this.cameraX / this.tileSize;
      int firstTileY = this.cameraY / this.tileSize;
      // shift the start back by the camera's offset inside the first tile
      int startX = originX - (this.cameraX - firstTileX * this.tileSize);
      int tileY = originY - (this.cameraY - firstTileY * this.tileSize);
      int rowStart = firstTileY * mapWidth;
      // For cameraX 70 and tileSize 32 with origin 0, startX is -6; (320 + 6) / 32 is 10 plus
      // first tile 2 gives 12, and the leftover 6 adds one more, assuming 32-pixel tiles in the
      // mask.
      int lastTileX = (this.screenWidth - startX) / this.tileSize + firstTileX;
      if((this.screenWidth - startX & 31) > 0) {
         ++lastTileX;
      }

      int lastTileY = (this.screenHeight - tileY) / this.tileSize + firstTileY;
      if((this.screenHeight - tileY & 31) > 0) {
         ++lastTileY;
      }

      // Clamped to the map so a view past the edge draws no tiles outside it; a negative count
      // draws nothing.
      int columns = (lastTileX > mapWidth ? mapWidth : lastTileX) - firstTileX;
      int row = (lastTileY <= mapHeight ? lastTileY : mapHeight) - firstTileY;

      while(row > 0) {
         int tileCol = firstTileX;
         int col = startX;
         int remaining = columns;

         while(remaining > 0) {
            byte tile = tileDataArray[rowStart + tileCol];
            // Tile value 0 gives cell -1 and is skipped; 0x85 reads as -123, giving cell 4 drawn
            // transformed.
            int cell = (tile & 127) - 1;
            if(cell >= 0) {
               int sourceX = spriteOffsetXArray[cell];
               int sourceY = spriteOffsetYArray[cell];
               // the high bit selects the transformed drawing
               if(tile > 0) {
                  painter.drawSpriteRect(tileSheet, sourceX, sourceY, this.tileSize, this.tileSize, col, tileY);
               } else {
                  painter.drawSpriteClipped(tileSheet, sourceX, sourceY, this.tileSize, this.tileSize, col, tileY, 1);
               }
            }

            --remaining;
            ++tileCol;
            col += this.tileSize;
         }

         --row;
         rowStart += mapWidth;
         tileY += this.tileSize;
      }

   }

   static {
      // Both offset tables share the 128-entry range of the sprite cache.
      spriteCache = new Sprite[128];
      spriteOffsetX = new int[128];
      spriteOffsetY = new int[128];
  }
}
