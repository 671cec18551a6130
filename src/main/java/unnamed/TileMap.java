/*
 * A grid of cells drawn from one source image cut into equal tiles. Tiles are numbered from 1 in
 * row-major order across the image, and 0 marks an empty cell. A cell may instead hold a negative
 * reference into a value table: addValue appends an entry and returns its reference, setValue
 * retargets it, and draw resolves it through getValue, so changing one entry changes every cell
 * that refers to it. The mutators and draw lock the map. resize swaps the image, and if the new
 * image has fewer tiles it empties every cell and the value table.
 */
package unnamed;

public class TileMap extends Actor
{
	
	Image tileSource;
	
	private final int columns;
	private final int rows;
	private int tileWidth;
	private int tileHeight;
	private int tileCount;
	private int[][] tiles;
	
	int[] valueTable;
	int valueCount;
	
	public TileMap (int columns, int rows, Image image, int tileWidth, int tileHeight)
	{
		// The actor size is set from the arguments before they are checked. It is the grid in
		// pixels: 10 columns of 16-pixel tiles give width 160.
		super(0, 0, columns * tileWidth, rows * tileHeight, true);
		
		if (image == null)
		{
			throw new NullPointerException();
		}
		
		if ((columns > 0) && (rows > 0) && (tileHeight > 0) && (tileWidth > 0))
		{
			// The image must divide into whole tiles. Example: a 64x32 image with 16x16 tiles
			// gives 4 times 2, so 8 tiles.
			if ((((image.getWidth() % tileWidth) == 0) && ((image.getHeight() % tileHeight) == 0)))
			{
				this.tileSource = image;
				this.columns	= columns;
				this.rows		= rows;
				this.tileWidth	= tileWidth;
				this.tileHeight = tileHeight;
				this.tileCount = (image.getWidth() / tileWidth) *
								 (image.getHeight() / tileHeight);
				
				// The array is indexed row first, tiles[row][column], and every cell starts at 0,
				// so a new map draws nothing.
				this.tiles = new int[rows][columns];
				
				// There is room for five references before addValue has to grow the table.
				this.valueTable = new int[5];
				this.valueCount = 0;
			}
			else
			{
				throw new IllegalArgumentException();
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public final void draw (CanvasPainter g)
	{
		synchronized(this)
		{
			if (isVisible())
			{
				int x_ = getX();
				int y_ = getY();
				
				int columns = getColumns();
				int rows = getRows();
				int tileWidth = getTileWidth();
				int tileHeight = getTileHeight();
				
				int clipX	 = g.getClipLeft();
				int clipY	 = g.getClipTop();
				int clipWidth	= g.getClipWidth();
				int clipHeight   = g.getClipHeight();
				// This is the number of tiles per image row, used to turn a tile number into a
				// position in the source image.
				int imageColumns = tileSource.getWidth() / tileWidth;
				int imageRows = tileSource.getHeight() / tileHeight;
				int x = x_;
				int y = y_;
				int tile;
				
				for (int r = 0; r < rows; r++)
				{
					for (int c = 0; c < columns; c++)
					{
						tile	= getTile(c, r);
						
						if (tile < 0) // negative values refer to the value table
						{
							// A reference may resolve to 0, which leaves the cell blank.
							tile = getValue(tile);
						}
						
						if (tile != 0)
						{
							int tx = 0;
							int ty = 0;
							
							// Tile numbers start at 1, so this shifts to a 0-based index. Example:
							// with 4 tiles per image row, tile 6 becomes 5, which is source column
							// 1 and row 1, so the offset is (tileWidth, tileHeight).
							tile--;
							
							tx += tileWidth  * ((int) (tile % imageColumns));
							ty += tileHeight * ((int) (tile / imageColumns));
							g.drawRegion(tileSource, tx, ty, tileWidth, tileHeight, 0, x, y, 20);
						}
						
						// x advances one tile per column and returns to the map's left edge at the
						// end of each row, while y moves down one tile.
						x += tileWidth;
					}
					
					x  = x_;
					y += tileHeight;
				}
			}
    	}
    }	
	
    public int addValue (int positiveValue)
    {
    	synchronized(this)
    	{
    		// Values from 0 to tileCount are accepted; a 0 entry makes a reference that draws as
    		// empty.
    		if (positiveValue >= 0 && positiveValue <= tileCount)
    		{
    			if (valueCount == valueTable.length)
    			{
    	        	// The table grows by six slots when full. Existing entries keep their slots,
    	        	// so references already handed out stay valid.
    	        	int[] tmp = new int[valueCount + 6];
    	        	System.arraycopy(valueTable, 0, tmp, 0, valueCount);
    	        	valueTable = tmp;
    			}
    			
    			valueTable[valueCount] = positiveValue;
    			
    			// The first entry is slot 0 and returns -1, the second returns -2, and so on, so
    			// reference r maps to slot -r-1.
    			return -(++valueCount);
    		}
    		else
    		{
    			throw new IndexOutOfBoundsException();
    		}
        }
    }
    
    public void fillTiles (int x, int y, int width, int height, int tileIndex)
    {
    	synchronized(this)
    	{
        	if (width >= 0 && height >= 0)
        	{
        		// The rectangle must lie wholly inside the grid; a width or height of zero passes
        		// the check and changes nothing.
        		if ((y >= 0) && (x >= 0) && ((width + x) <= columns) && ((height + y) <= rows))
	        	{
					int rights = width + x;
					int bottoms = height + y;
					
					// Accepts any reference already issued and any tile from 0 to tileCount.
					// Example: with 2 references, -1 and -2 pass, but -3 maps to slot 2 and
					// throws.
					if (((-tileIndex - 1) < valueCount) && (tileIndex <= tileCount))
	        		{
	        			for (int row = y; row < bottoms; row++)
	        			{
	        				for (int col = x; col < rights; col++)
	        				{
	        					// Cells store the reference itself, not its current target, so a
	        					// later setValue shows in every cell that holds it.
	        					tiles[row][col] = tileIndex;
	        				}
	        			}
	        		}
	        		else
	        		{
	        			throw new IndexOutOfBoundsException();
	        		}
	        	}
	        	else
	        	{
	        		throw new IndexOutOfBoundsException();
	        	}
	        }
	        else
	        {
	        	throw new IllegalArgumentException();
	        }
        }
    }
    
    public int getValue (int value)
    {
    	synchronized(this)
    	{
    		// Reference -1 reads slot 0 and -2 reads slot 1; an argument of 0 or more gives a
    		// negative slot and throws.
    		int slot = -value - 1;
    		
    		if (slot >= 0 && slot < valueCount)
    		{  
    			return valueTable[slot];
    		}
    		else
    		{
    			throw new IndexOutOfBoundsException();
    		}
    	}
    }
        
    public int getTile (int columnIndex, int rowIndex)
    {
    	// The arguments take the column first, but the array is indexed row first.
    	return tiles[rowIndex][columnIndex];
    }
    
    public final int getTileHeight()
    {
    	return tileHeight;
    }
    
    public final int getTileWidth()
    {
    	return tileWidth;
    }
    
    public final int getColumns()
    {
    	return columns;
    }
    
    public final int getRows()
    {
    	return rows;
    }
    
    public void setValue (int value, int tileIndex)
    {
    	synchronized(this)
    	{
    		// Same mapping as getValue: reference value = -1 targets slot 0.
    		int slot = -value - 1;
    		
    		if (slot >= 0 && slot < valueCount)
    		{
        		// The new target must be in the same range as in addValue, 0 to tileCount.
        		if (tileIndex >= 0 && tileIndex <= tileCount)
        		{    	
        			valueTable[slot] = tileIndex;
        		}
        		else
        		{
        			throw new IndexOutOfBoundsException();
        		}
    		}
    		else
    		{
    			throw new IndexOutOfBoundsException();
    		}
        }
    }
    
    public void setTile (int col, int row, int value)
    {
    	synchronized(this)
    	{
    		// This is the same rule as in fillTiles: an issued reference, or a tile from 0 to
    		// tileCount. row and col are checked only by the array itself.
    		if (((-value - 1) < valueCount) && (value <= tileCount))
    		{
    			tiles[row][col] = value;
    		}
    		else
    		{
    			throw new IndexOutOfBoundsException();
    		}
           }
    }
   
    public void resize (Image image, int tileWidth, int tileHeight)
    {
    	synchronized(this)
    	{
    		if (image != null)
    		{
    			if ((tileHeight > 0) && (tileWidth > 0))
    			{
    				if ((((image.getWidth() % tileWidth) == 0) && ((image.getHeight() % tileHeight) == 0)))
    				{
    					int newTileCount = 
    					(image.getWidth() / tileWidth) * 
    					(image.getHeight() / tileHeight);
    					
    					// The grid keeps its columns and rows; only its pixel size follows the new
    					// tile size.
    					setSize(columns * tileWidth, rows * tileHeight);
    					this.tileSource = image;
    					this.tileWidth  = tileWidth;
    					this.tileHeight = tileHeight;    
    							
    					// With fewer tiles, existing cells and references could name tiles past
    					// the new count, so the value table is reset and every cell is set to 0.
    					// With the same number of tiles or more, everything is kept.
    					if (newTileCount < tileCount)
    					{
    						this.tileCount = newTileCount;
    						this.valueTable = new int[5];
    						this.valueCount = 0;
    						// This runs after valueCount is set to 0, so the check in fillTiles
    						// accepts tile 0. fillTiles locks the map again, which works because
    						// Java monitors are reentrant.
    						fillTiles(0, 0, getColumns(), getRows(), 0);
    					}
    					else
    					{
    						this.tileCount = newTileCount;
    					}
    				}
    				else
    				{
    					throw new IllegalArgumentException();
    				}
    			}
    			else
    			{
    				throw new IllegalArgumentException();
    			}
    		}
    		else
    		{
    			throw new NullPointerException();
    		}
    	}
    }
}
