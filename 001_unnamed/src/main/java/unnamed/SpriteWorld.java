package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprites that are added and then gridded by buildGrid move into 16x16 cell buckets sorted by
 * state. The sprites array then holds only sprites added later. paint merges both sources in
 * ascending state order.
 */
public class SpriteWorld {

	public int viewX;//internal graphics clip translation
	public int viewY;

	private int randomA;
	private int randomB;
	public int[] savedClip = new int[6];
	public int capacity;//allocated size of the sprites array
	public int count;//number of sprites in the collection
	public BaseWidget[] sprites;//[capacity] elements
	public int gridOriginX;//horizontal coordinate of the grid's origin
	public int gridOriginY;//vertical coordinate of the grid's origin
	public int cellWidth;//grid cell width in pixels
	public int cellHeight;//grid cell height in pixels
	public int[] cellCursor;//helps sort sprites from each grid cells
	public BaseWidget[][] cellBuckets;//references to all sprites that belong
	//to each grid cell, sorted by ascending state

	public SpriteWorld(int capacity) {
		//initialize the sprite world
		this.capacity = capacity;
		sprites = new BaseWidget[this.capacity];
	}

	public void add(BaseWidget sprite) {
		//add a sprite at the end
		add(sprite, count);
	}

	/**
	 * index must be in 0..count. When the array is full it grows by one slot, so every add past
	 * capacity copies the whole array.
	 */
	public void add(BaseWidget sprite, int index) {
		//add a sprite to a specific position
		if(count == capacity) {
			BaseWidget[] old = sprites;
			capacity++;
			sprites = new BaseWidget[capacity];
			System.arraycopy(old, 0, sprites, 0, old.length); }
		// Shift the tail right by one to open the slot at index.
		for(int i = count; i > index; --i) { sprites[i] = sprites[i - 1]; }
		sprites[index] = sprite;
		count++;
	}

	public void remove(BaseWidget sprite) {
		//remove a sprite from the collection
		boolean found = false;
		// Every element after the match moves one slot left, closing the gap.
		for(int i = 0; i < count; ++i) {
			if(!found) { found = (sprites[i] == sprite); }
			else { sprites[i - 1] = sprites[i];
				if(i == count - 1) break; } }
		// A sprite that is not in the array leaves the collection as it was.
		if(found) {
			count--;
			sprites[count] = null; }
	}

	/**
	 * Pairwise swap sort, quadratic in count. Sprites with equal depths keep no guaranteed order.
	 */
	public void sortByDepth() {
		//sort the sprites by ascending depth
		for(int i = 0; i < count; ++i) {
			for(int j = i + 1; j < count; ++j) {
				if(sprites[j].depth < sprites[i].depth) {
				BaseWidget temp = sprites[i];
				sprites[i] = sprites[j];
				sprites[j] = temp; } } }
	}

	public void clear() {
		//clear the collection of sprites
		for(int i = 0; i < capacity; ++i) { sprites[i] = null; }
		count = 0;
	}

	public void setOrigin(int x, int y) {
		//set the coordinates of the "camera view"
		viewX = x;
		viewY = y;
	}

	public void translate(int dx, int dy) {
		//translate the current camera position
		viewX += dx;
		viewY += dy;
	}

	public void paint(Graphics graphics) {
		//paint the sprites into a graphics context
		Assets.saveClip(graphics, savedClip);
		graphics.translate(-viewX, -viewY);
		int clipX = Assets.getClipX(graphics);
		int clipY = Assets.getClipY(graphics);
		int clipWidth = Assets.getClipWidth(graphics);
		int clipHeight = Assets.getClipHeight(graphics);
		Assets.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
		//paint all the visible sprites into the graphics context
		//begin by determining the cell index ranges to check
		int indexY1 = Math.max((viewY - gridOriginY) / cellHeight, 0);
		int indexY3 = Math.min((viewY + clipHeight - gridOriginY) / cellHeight, 15) + 1;
		int indexX1 = Math.max((viewX - gridOriginX) / cellWidth, 0);
		int indexX3 = Math.min((viewX + clipWidth - gridOriginX) / cellWidth, 15) + 1;
		//reset the cursor of every grid cell
		for(int i = cellCursor.length - 1; i >= 0; --i) {
			cellCursor[i] = 0; }
		//collect all the visible sprites from the grid system
		boolean canPaint = true;
		//prepare the loop by setting the initial depth
		int lastDepth = Integer.MIN_VALUE;//previously collected depth index
		int spriteCounter = 0;//counter for the visible sprites
		// Each pass picks the lowest depth above the last one painted, so a sprite in several
		// cells is painted only once. Gridded sprites that share one depth value are likewise
		// painted only once per depth.
		while(canPaint) {
			//determine the lowest-depth sprite from each grid cell
			int nextDepth = Integer.MAX_VALUE;//temporary depth index
			int selectedIndex = -1;//depth's grid cell index
			int selectedCursor = -1;//depth's cursor offset
			for(int j = indexY1; j < indexY3; ++j) {
				for(int i = indexX1; i < indexX3; ++i) {
					//get the cell to examine
					int cellIndex = i + j * 16;
					//read the current cursor array
					int cursor = cellCursor[cellIndex];
					BaseWidget[] bucket = cellBuckets[cellIndex];
					if(bucket != null && cursor < bucket.length) {
						//get the current depth index
						int depth = bucket[cursor].depth;
						//if the depth has already been collected, move on
						if(depth <= lastDepth) {
							//move the cursor forward - this shortens the loop
							cursor = ++cellCursor[cellIndex];
							//check for cursor overflow
							if(cursor >= bucket.length) continue;
							//the depth is new - save it for examination
							depth = bucket[cursor].depth; }
						//keep the cell with the lowest uncollected depth
						if(depth <= nextDepth) {
							//the depth is now selected
							selectedIndex = cellIndex;
							selectedCursor = cursor;
							//save the depth's index as the new minimum
							nextDepth = depth; }
					}
				}
			}
			//no new sprite candidates found - end the loop
			if(selectedIndex == -1) { canPaint = false; continue; }
			//paint all the depths with lower indices first
			while(spriteCounter < count) {
				// This merge relies on the sprites array already being in ascending depth order,
				// as sortByDepth leaves it.
				if(sprites[spriteCounter].depth >= nextDepth) break;
				sprites[spriteCounter++].paint(graphics);
			}
			//paint the selected object into the graphics buffer
			cellBuckets[selectedIndex][selectedCursor].paint(graphics);
			//assign the selected depth to the pre-existing depth
			//to avoid collecting it again in the next iteration
			lastDepth = nextDepth;
		}
		//paint all the remaining sprites
		while(spriteCounter < count) {
			sprites[spriteCounter++].paint(graphics);
		}
		//reset the graphics translation and clip
		graphics.translate(viewX, viewY);
		Assets.restoreClip(graphics, savedClip);
	}

	public void buildGrid(int cellWidth, int cellHeight) {
		//store the cell size and allocate the grid
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		// 256 entries make a 16x16 grid, indexed as column + row * 16.
		cellCursor = new int[256];
		cellBuckets = new BaseWidget[256][];
		//assign all the sprites into the grid
		//first, find out the grid's origin
		gridOriginX = 0;
		gridOriginY = 0;
		// The origin starts at 0, so only negative coordinates move it, and it never goes above 0.
		for(int i = 0; i < count; ++i) {
			BaseWidget sprite = sprites[i];
			if(sprite.x < gridOriginX) { gridOriginX = sprite.x; }
			if(sprite.y < gridOriginY) { gridOriginY = sprite.y; }
		}
		//collect the columns and rows of each sprite into a bit-map
		//the first 16 bits for columns and the next 16 bits for rows
		for(int i = 0; i < count; ++i) {
			BaseWidget sprite = sprites[i];
			//clear the sprite's cell bitmap
			sprite.cellMask = 0;
			//find out which columns the sprite occupies
			int col1 = (sprite.x - gridOriginX) / cellWidth;
			int row1 = (sprite.y - gridOriginY) / cellHeight;
			int col3 = (sprite.x + sprite.width - gridOriginX) / cellWidth;
			int row3 = (sprite.y + sprite.height - gridOriginY) / cellHeight;
			//add the column indices to the bitmap
			for(int j = col1; j <= Math.min(col3, 15); ++j) { sprite.cellMask |= 1 << j; }
			//add the row indices to the bitmap
			for(int j = row1; j <= Math.min(row3, 15); ++j) { sprite.cellMask |= 1 << (16 + j); }
		}
		//row and column bits collected - now find out the matching sprites
		for(int col = 0; col < 16; ++col) {
			for(int row = 0; row < 16; ++row) {
				//find out how many sprites happen to fall into this grid cell
				int total = 0;
				for(int i = 0; i < count; ++i) {
					// Only non-null sprites are counted, so both passes must apply the same tests
					// to make total match the bucket size.
					if(sprites[i] == null) continue;
					if((sprites[i].cellMask & (1 << col)) == 0) continue;
					if((sprites[i].cellMask & (1 << (16 + row))) == 0) continue;
					total++; }
				//if total is zero, no need to collect the matching sprites
				if(total <= 0) continue;
				//create a new bucket of the required size for the grid cell
				int cellIndex = col + row * 16;
				BaseWidget[] bucket = new BaseWidget[total];
				cellBuckets[cellIndex] = bucket;
				//do linear insert sort to arrange the depths
				//from lowest to highest
				total = 0;
				for(int i = 0; i < count; ++i) {
					if(sprites[i] == null) continue;
					if((sprites[i].cellMask & (1 << col)) == 0) continue;
					if((sprites[i].cellMask & (1 << (16 + row))) == 0) continue;
					BaseWidget sprite = sprites[i];
					//check the available spots backwards from the last assigned one
					int target = total;
					while(target > 0) {
						// The strict < keeps sprites with equal depths in their array order.
						if(sprite.depth < bucket[target - 1].depth) { bucket[target] = bucket[target - 1]; target--; }
						else break;
					}
					//the back has been reached or the correct spot has been found
					bucket[target] = sprite;
					total++;
				}
			}
		}
		//discard all the old sprites from the collection
		clear();
	}
}
