package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Wrapper for html rowgroups, used to make painting easier.
 * The current parent is TableBox.
 */
class TableRowGroupBox extends CSSBox
{
	boolean rtlSet = false;

	/**
	 * head of row list.
	 */
	CSSBox firstRow;
	
	/**
	 * tail of row list.
	 */
	CSSBox lastRow;

	private TableRowBox anonRow;
	
	int[] usedCols;
	int numUsedCols;
	
	int numRows;
	int realNumCols;

	void resetColInfo() {
		usedCols = new int[4];
		numUsedCols = 0;
	}
	
	/**
	 * if rtl, reverse column numbering
	 */
	void notifyChildrenGenerated() {
		if (!rtlSet)
			return;
		
		int max = 0;
		for (CSSBox b = firstRow; b != null; b = b.next)
		{
			TableRowBox trb = (TableRowBox) b;
			if (trb.numCols > max)
				max = trb.numCols;
		}
		
		for (CSSBox b = firstRow; b != null; b = b.next)
		{
			TableRowBox trb = (TableRowBox) b;
			trb.reverseCells(max);
		}		
	}
	
	/**
	 * adjust all children to the height of this group.
	 */
	void adjustHeight()
	{
		CSSBox row = firstRow;
		int tot = 0;
		for (; row != null; row = row.next)
		{
			tot += row.height;
		}

		row = firstRow;
		int dy = 0;
		for (; row != null && tot > 0; row = row.next)
		{
			// Each row is scaled by height/tot, so with rows of 10 and 30 in a group of height 80
			// they become 20 and 60. Integer division can leave the sum a few pixels short. The
			// tot > 0 guard avoids dividing by zero when all rows have zero height.
			int newHeight = row.height * height / tot;
			// Rows below a grown row are shifted down by the growth accumulated so far in dy, so
			// they stay stacked in order.
			row.oy += dy;
			int extra = newHeight - row.height;
			dy += extra;
			// adjust table cells to new height
			((TableRowBox)row).adjustHeight(extra);
			row.height = newHeight;
		}
	}

	TableRowGroupBox(
		DElement e,
		CSSAttribs css,
		CSSLayout cssLayout)
	{
		super(e, css, cssLayout);
		resetColInfo();
	}

	void propagateVisibility(short b, boolean self)
	{
		boolean propagate = self ? this.setVisibility(b) : true;
		
		if (propagate)
			for (CSSBox bb = firstRow; bb != null; bb = bb.next)
				bb.propagateVisibility(b, true);
	}
	
	void dispose()
	{
		CSSBox bn;
		for (CSSBox b = firstRow; b != null; b = bn)
		{
			bn = b.next;
			b.dispose();
		}

		lastRow = null;
		firstRow = null;
		anonRow = null;
		
		super.dispose();
		element = null;
	}

	CSSBox getFirstChild()
	{
		return firstRow;
	}

	void findAbsolutePosition(Point p)
	{
		p.y += oy;
		parentBox.findAbsolutePosition(p);
	}

	void findBoundingBoxForPrinting(Point p)
	{
		p.y += oy;
		parentBox.findBoundingBoxForPrinting(p);
	}

	/**
	 * Find the deepest box at the given coordinates.
	 * @return the deepest child of this whose box contains the parameter coordinates
	 *
	 */
	CSSBox getBoxAt(int ex, int ey, Point rv)
	{
		CSSBox fallback = null;
		int fallbackX = 0;
		int fallbackY = 0;

		// first pass: look at rows with no span greater than 1
		// that contain ey.
		for (CSSBox b = firstRow; b != null && ey >= b.oy; b = b.next)
		{
			TableRowBox row = (TableRowBox) b;
			if ((row.numCellRows <= 1 || row.next == null) 
				&& ey < b.oy + b.height)
			{
				fallback = b.getBoxAt(ex, ey -  b.oy, rv);
				// If the row returns itself, no cell was hit. It is kept only as a fallback, so a
				// spanning row from the second pass can still win.
				if (fallback != b)
					return fallback;
				fallbackX = rv.x;
				fallbackY = rv.y;
			}
		}

		// 2nd pass: go looking for row with span and we might be in it
		for (CSSBox b = firstRow; b != null && ey >= b.oy; b = b.next)
		{
			TableRowBox row = (TableRowBox) b;
			if (row.numCellRows > 1 && row.next != null)
			{
				// look at the rows covered by the span to decide whether
				// our target row is in here.
				CSSBox t = row.next;
				int i = row.numCellRows - 1;
				// Walks from the row after the spanning row to the last row the span covers, at
				// most numCellRows - 1 rows and never past the end of the list. It stops early
				// once ey is above a row's bottom.
				for (; t.next != null && i > 1 && ey >= t.oy + t.height; t = t.next, i--)
				{
				}
				if (ey < t.oy + t.height)
				{
					CSSBox box = b.getBoxAt(ex, ey - b.oy, rv);			
					if (box != b)
						return box;
					// A fallback found in the first pass takes precedence over a spanning row that
					// also only returned itself.
					if (fallback == null)
					{
						fallback = b;
						fallbackX = rv.x;
						fallbackY = rv.y;
					}
				}
			}
		}
		if (fallback != null)
		{
			rv.x = fallbackX;
			rv.y = fallbackY;
			return fallback;
		}

		// Nothing matched, so the group is the hit. rv is set to the coordinates in the group's
		// own space.
		rv.x = ex;
		rv.y = ey;
		return this;
	}

	DNode getDomNode()
	{
		return element;
	}

	void layout(int parentHeight)
	{
		int border_spacing_y = parentBox.css.border_spacing_y;
		CSSBox b = firstRow;
		// apply group styling, if any.
		if (css.background_image != null)
		{
			for (; b != null; b = b.next)
			{
				// The group background is copied only into rows that have none of their own. This
				// mutates the rows' css objects, and the copied values remain on the rows
				// afterwards.
				if (b.css.background_image == null)
				{
					b.css.background_image = css.background_image;
					b.css.background_image_url = css.background_image_url;
					b.css.background_params = css.background_params;
					b.css.background_position_x = css.background_position_x;
					b.css.background_position_y = css.background_position_y;
				}
			}
		}
		
		// layout all rows.  This layout produces row.height
		// for subcells with span 1
		numRows = 0;
		// Heights and offsets are cleared before row layout so values from a previous layout
		// cannot leak into calcRowHeights.
		for (b = firstRow; b != null; b = b.next)
		{
			b.height = 0;
			b.oy = 0;
			numRows++;
		}
		TableRowBox row;
		for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
		{
			row.layout(parentHeight);
		}

		// calculate row heights with cell spanning.
		// first do rowspan=1 ...
		for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
		{
			for (TableCellBox cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
			{
				// Rowspan-1 cells are processed first so that spanning cells are measured against
				// established row heights. In the last row a span is treated as 1 because no rows
				// follow it.
				if (cell.rowspan == 1 || row.next == null)
					cell.calcRowHeights(border_spacing_y);
			}
		}

		// then do rowspan > 1
		for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
		{
			for (TableCellBox cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
			{
				if (cell.rowspan > 1 && row.next != null)
					cell.calcRowHeights(border_spacing_y);
			}
		}

		// calculate cell heights
		for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
		{
			for (TableCellBox cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
			{
				cell.calcCellHeight(border_spacing_y);
			}
		}

		// position all rows:
		height = 0;
		for (b = firstRow; b != null; b = b.next)
		{
			b.oy = height;
			height += b.height + border_spacing_y;
		}
		// Spacing is added after every row, so the trailing gap is removed. An empty group stays
		// at height 0.
		if (height > 0)
			height -= border_spacing_y;
	}

	/**
	 * paint me.
	 */
	void paint(Graphics g)
	{
		Rectangle r = g.getClipBounds();
		TableBox tableBox = (TableBox) parentBox;
		OutlinePainter outlinePainter = cssLayout.outlinePainter;
		
		// draw(single) or paint(multiple) all rows in r.
		TableRowBox row = (TableRowBox) firstRow;
		for (; row != null; row = (TableRowBox) row.next)
		{
			// row starts below the region of interest - stop looking.
			if (r.y + r.height < oy + row.oy)
				break;

			// row ends below the top of the region of interest, so is at
			// least partially visible, so paint.
			if (r.y < oy + row.oy + row.height)
			{
				// single-row box: draw it offset into this's coord space.
				outlinePainter.drawBox(g, row, 0, oy + row.oy);
			}
			else if (row.numCellRows > 1 &&  row.next != null) 
			{
				// its possible that the bottom inset of a spanning cell
				// overlaps with clip region, so render in case.
				// Find the bottom row the spanning cell inhabits.
				CSSBox b = row.next;
				// Finds the last row the span covers, limited by both numCellRows and the end of
				// the list. The spanning row itself is painted when that bottom row reaches into
				// the clip.
				for (int i = row.numCellRows - 1; b.next != null && i > 1; b = b.next, i--)
				{ //nothing
				}
				if (r.y < oy + b.oy + b.height)
				{
					// The bottom cell spans into the clipping area,
					// so draw the entire row.
					outlinePainter.translate(g, 0, oy + row.oy);
					row.paint(g);
					outlinePainter.translate(g, 0, -oy - row.oy);
				}
			}
		}
		
	}

	void setParentBox(CSSBox parentBox)
	{
		super.setParentBox(parentBox);
		CSSBox b = parentBox;
		// Direction is taken from the nearest TableBox ancestor. rtlSet is only ever set to true
		// here and never cleared.
		for (; b != null; b = b.parentBox)
		{
			if (b instanceof TableBox)
				break;
		}
		if (b != null)
		{
			// 1: right-to-left direction
			if (b.css.directionFlag == 1)
			{
				rtlSet = true;
			}
		}
	}
	
	/**
	 * Add a child Row box.  This is a TableRowBox but can also be the result of some display magic
	 * @param b - add this row
	 * @return the current object, TableRowGroupBox
	 */
	CSSBox addChild(CSSBox b)
	{
		if (b instanceof TableRowBox)
		{
			/*
			 * Modify the col info to account for any spanning rows in prior rows.
			 */
			for (int i = 0; i < numUsedCols; i++)
			{
				// Each new row consumes one row from every pending rowspan count, and a count
				// never drops below zero.
				if (usedCols[i] > 0)
					usedCols[i]--;
			}
			
			if (firstRow == null)
			{
				lastRow = b;
				firstRow = b;
				b.next = null;
			}
			else
			{
				this.lastRow.next = b;
				b.next = null;
				lastRow = b;
			}
			b.setParentBox(this);
			// A real row ends the current anonymous row, so stray content that follows starts a
			// new anonymous row.
			this.anonRow = null;
		}
		else
		{
			// Whitespace-only text between rows is dropped instead of creating an anonymous row.
			if ((b instanceof TextBox) && ((TextBox)b).isEmpty())
				return this;
			
			TableRowBox r = anonRow;
			if (r == null)
			{
				CSSAttribs a = new CSSAttribs(cssLayout.getFontCache(), css);
				a.display = CSSLookup.TABLE_ROW;
				r = new TableRowBox(null, a, cssLayout);
				// This recursive call clears anonRow, so anonRow must be assigned after it
				// returns, not before.
				addChild(r);
				// reset, set by prior call to addChild()
				anonRow = r;
			}
			r.addChild(b);
		}
		return this;
	}

	
	int getCount(int aType, Point p)
	{
		int returnVal = 0;
		for (CSSBox box = firstRow;
			 box!=null; box = box.next)
		{
			returnVal += box.getCount(aType, p);
		}	
		return returnVal;
	}

	CSSBox findChildByIndex_r(int aType,int aIndex,Point aPoint)
	{
		for (CSSBox box = firstRow;
			 box!=null; box=box.next)
		{
			CSSBox returnVal = box.findChildByIndex_r(aType,aIndex,aPoint);
			if (null!=returnVal)
				return returnVal; 
		}
		return null;
	}

	public String toString()
	{
		return "tablerowgroup " + super.toString();
	}

}
