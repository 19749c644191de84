import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid menu of text items and optional icons. The static focusedList marks the one menu that draws
 * its selection frame.
 */
public class ListMenu {
    public String[] items;
    public Image[] icons;
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    int selectedIndex =-1;
    int scrollRow;
    int rowCount;
    public boolean highlightOn = true;
    public boolean showFrame = true;
    public boolean iconMode = true;
    public String[] captions = null;
    public boolean scrollable;
    int scrollTimer;
    int scrollFrame;
    public int itemCount;
    int animTick;
    static ListMenu focusedList;
    public byte layoutMode;
    int borderColor = 7500402;
    boolean visible;
    boolean stopAtEnds;
    int borderWidth =2;
    int[] rowX;
    int[] rowY;
    int[] rowWidth;
    int[] rowHeight;
    boolean highlightPulse;
    boolean needsLayout =true;
    public static Image selectIcon;


    /**
     * Order matters: setLayout sets cellWidth to 35, so _cell is assigned afterwards, and captions
     * are wrapped after that so they use it. Example: 2 columns of 60 give a content width of 128
     * and a wrap width of 105.
     */
    public ListMenu(String _caption,String[] _items,int _x, int _y, int _rows, int _cols,int _cell){
        this.items =_items;
        int count = this.items == null ? 0 : this.items.length;
        this.setLayout(count,_x,_y,_rows,_cols);
        this.cellWidth =_cell;
        if (_caption!=null){
            this.captions =VillageGame.wrapText(_caption,this.getContentWidth()-23);
        }
        this.resetSelection();
        this.show();
    }

    public void centerHorizontally() {
        this.originX = (GameCanvas.screenWidth - this.getContentWidth()) / 2;
    }

    public void centerVertically() {
        this.originY = (GameCanvas.paddedHeight - this.getContentHeight()) / 2;
    }

    /**
     * Eight pixels of padding around the columns. Example: 3 columns of 35 give 113.
     */
    public int getContentWidth() {
        return this.cellWidth * this.columns + 8;
    }

    /**
     * Each caption line takes 22 pixels, plus 22 for the frame. Example: 4 rows of cellHeight 16
     * and 2 caption lines give 64 + 44 + 22 = 130.
     */
    public int getContentHeight() {
        int captionHeight = 0;
        if (this.captions != null) {
            captionHeight = 22 * this.captions.length;
        }
        return this.cellHeight * this.visibleRows + captionHeight + 22;
    }

    private void setLayout(int _count, int _x, int _y, int _rows, int _cols) {
        this.originX = _x;
        this.originY = _y;
        this.visibleRows = _rows;
        this.columns = _cols;
        this.cellWidth =35;
        this.cellHeight = GameCanvas.tileSize;
        this.itemCount = _count;
        // Ceiling division: 7 items in 3 columns give 3 rows, and 0 items give 0 rows. Columns
        // must be nonzero.
        this.rowCount = _count / this.columns;
        if (this.rowCount * this.columns < _count) {
            ++this.rowCount;
        }

    }
    public void resetSelection() {
        this.scrollRow = 0;
        this.selectedIndex = 0;
    }
    public void show() {
        focusedList = this;
        this.setVisible(true);
    }
    public void setVisible(boolean _visible) {
        // While needsLayout is set, every show re-centers horizontally, replacing the x passed to
        // the constructor.
        if (this.needsLayout) {
            this.centerHorizontally();
        }
        this.visible = _visible;
    }

    public void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // animTick drives the pulsing highlight through animTick % 255. Wrapping past 10000 keeps
        // it bounded.
        this.animTick += 70;
        if (this.animTick > 10000) {
            this.animTick =0;
        }
        int captionHeight;
        int index;
        int cellOffset;
        int col;
        int cellX;
        int cellY;
        int row;
        int line;
        int textColor;
        if (this.captions ==null){
            captionHeight =0;
        } else {
            captionHeight =this.captions.length *22+2;
        }
        if (this.showFrame) {
        }
        if (this.captions != null) {
            graphics.setColor(16776960);
            for (line = 0; line < this.captions.length; ++line) {
                    VillageGame.drawOutlinedText(graphics,this.captions[line], this.originX + 8, this.originY + line * 22 + 5, 0, 0xFFFFFF);
            }
        }
        // The clip set here stays on the Graphics, so paint resets it to the full screen at the
        // end.
        if (this.scrollable) {
           graphics.setClip(this.originX + 3, this.originY + 3, this.getContentWidth(), this.getContentHeight() - 6);
        }
        cellOffset = 0;
        // Only rows from scrollRow are drawn. On a partial last row the index can pass the icon or
        // item count, hence the bounds checks.
        for (row = this.scrollRow; row < this.scrollRow + this.visibleRows; ++row) {
            for (col = 0; col < this.columns; ++col) {
                cellX = this.originX + this.cellWidth * col + cellOffset;
                cellY = this.originY + this.cellHeight * (row - this.scrollRow) + cellOffset;
                index = row * this.columns + col;
                if (this.icons != null && index < this.icons.length) {
                    // With no per-row rectangles, cells sit on the grid, shifted up by scrollTimer
                    // for smooth scrolling. Otherwise rowX, rowY, rowWidth and rowHeight give each
                    // row's box.
                    if (this.rowX == null) {
                        graphics.setColor(0);
                        graphics.fillRect(cellX + cellOffset + 5, cellY + captionHeight - this.scrollTimer + 5, this.cellWidth - this.borderWidth,
                                this.cellHeight - this.borderWidth);
                        if (this.icons[index] != null) {
                            VillageGame.drawImageAt(graphics, this.icons[index], cellX + cellOffset + 5, cellY + captionHeight - this.scrollTimer + 5 + (this.cellHeight - this.icons[index].getHeight() - 1) / 2);
                        }
                        if (this.selectedIndex == index&&focusedList==this) {
                            if (this.highlightPulse) {
                                // Example: animTick 350 gives 350 % 255 = 95, so the colour is
                                // (95, 95, 0).
                                graphics.setColor(animTick % 255, animTick % 255, 0);
                            } else {
                                graphics.setColor(16776960);
                            }

                            graphics.drawRoundRect(cellX + cellOffset + 4, cellY + captionHeight - this.scrollTimer + 4, this.cellWidth - 1,
                                    this.cellHeight - 1, 3, 3);
                        }
                    } else {
                        if (this.icons[index] != null) {
                            VillageGame.drawImageAt(graphics, this.icons[index], this.rowX[row] + (this.rowWidth[row] - this.icons[index].getWidth() - 1) / 2 + 1,
                                    this.rowY[row] + (this.rowHeight[row] - this.icons[index].getHeight()) / 2 + 1);
                        }
                        if (this.selectedIndex == index && focusedList ==this) {
                            if (this.highlightPulse) {
                                graphics.setColor(animTick % 255, animTick % 255, 0);
                                graphics.drawRoundRect(this.rowX[row] - 1, this.rowY[row] - 1, this.rowWidth[row] + 2, this.rowHeight[row] + 2, 3, 3);
                            } else {
                                graphics.setColor(16776960);
                            }
                            graphics.drawRoundRect(this.rowX[row], this.rowY[row], this.rowWidth[row], this.rowHeight[row], 3, 3);
                        }
                    }
                }
                if (this.items != null) {
                    textColor = 16777215;
                    if (this.layoutMode == 1) {
                    }

                    if (this.iconMode) {
                        if (this.selectedIndex == index) {
                            textColor = 16777215;
                            // In iconMode selectIcon must be set before paint, because it is
                            // centered behind the selected row.
                            VillageGame.drawImageAt(graphics, selectIcon, (GameCanvas.screenWidth - selectIcon.getWidth()) / 2,
                                    cellY + captionHeight - this.scrollTimer + 5 - (selectIcon.getHeight() - VillageGame.font.getHeight()) / 2);
                        }
                        if (!this.highlightOn) {
                            graphics.setColor(16777215);
                        }
                        if (index < this.items.length) {
                            // Text is placed at the screen-centered cell position, whatever its
                            // column.
                            VillageGame.drawOutlinedText(graphics,this.items[index], (GameCanvas.screenWidth - this.cellWidth) / 2, cellY + captionHeight - this.scrollTimer + 5, 0, textColor);
                        }
                    } else {
                        if (!this.highlightOn) {
                            graphics.setColor(16777215);
                        }
                        if (index < this.items.length) {
                            graphics.drawString(this.items[index], (GameCanvas.screenWidth - this.cellWidth) / 2, cellY + captionHeight - this.scrollTimer + 5, 20);
                        }
                    }
                }
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.paddedHeight);
    }
    /**
     * Returns -1 when the list is empty or the selection lies past the last item, which right and
     * down moves can reach on a partial last row.
     */
    public int getSelectedIndex() {
        if (this.itemCount > 0 && this.selectedIndex < this.itemCount) {
            return this.selectedIndex;
        }
        return -1;
    }

    /**
     * Keys are handled only while highlightOn is set. 50, 56, 52 and 54 are the keypad digits 2,
     * 8, 4 and 6.
     */
    public void handleKey(int _keyCode) {
        if (this.highlightOn) {
            switch (_keyCode) {
                case 1:
                case 50: {
                    if (this.rowCount > 1) {
                        // The view scrolls up before the move when the selection is on the top
                        // visible row.
                        if (this.scrollRow > 0 && this.selectedIndex / this.columns - this.scrollRow <= 0) {
                            --this.scrollRow;
                        }
                        if (this.selectedIndex >= this.columns) {
                            this.selectedIndex -= this.columns;
                            break;
                        }
                        if (!this.stopAtEnds) {
                            // Wraps to the first cell of the last row. The view scrolls so that
                            // row shows, or stays at 0 when every row fits.
                            this.selectedIndex = (this.rowCount - 1) * this.columns;
                            if (this.visibleRows > this.rowCount) {
                                this.scrollRow = 0;
                                break;
                            }
                            this.scrollRow = this.rowCount - this.visibleRows;

                        }
                    }

                    break;
                }
                case 2:
                case 56: {
                    if (this.rowCount > 1) {
                        // The view scrolls down when the selection is on the bottom visible row
                        // and rows remain below.
                        if (this.rowCount - this.scrollRow > this.visibleRows && this.selectedIndex / this.columns - this.scrollRow >= this.visibleRows - 1) {
                            ++this.scrollRow;
                        }
                        if (this.selectedIndex < (this.rowCount - 1) * this.columns) {
                            this.selectedIndex += this.columns;
                            break;
                        }
                        if (!this.stopAtEnds) {
                            this.selectedIndex = 0;
                            this.scrollRow = 0;
                        }
                    }

                    break;
                }
                case 3:
                case 52: {
                    if (this.columns > 1) {
                        if (this.selectedIndex >= 1) {
                            --this.selectedIndex;
                            // With stopAtEnds, stepping left out of column 0 would land in the
                            // previous row's last column, so the move is undone. Example: 3
                            // columns, index 3 goes to 2, and 2 % 3 == 2 restores 3.
                            if (this.stopAtEnds && this.selectedIndex % this.columns == this.columns - 1) {
                                ++this.selectedIndex;
                            }
                            break;
                        }
                        if (!this.stopAtEnds) {
                            // Wraps to the last item and scrolls so the final rows are visible.
                            this.selectedIndex = this.itemCount - 1;
                            this.scrollRow = Math.max(0, this.rowCount - this.visibleRows);

                        }
                    }

                    break;
                }
                case 4:
                case 54: {
                    if (this.columns > 1) {
                        // The limit counts whole rows, so with 7 items in 3 columns index 8 is
                        // reachable.
                        if (this.selectedIndex < this.rowCount * this.columns - 1) {
                            ++this.selectedIndex;
                            if (this.stopAtEnds && this.selectedIndex % this.columns == 0) {
                                --this.selectedIndex;
                            }
                            break;
                        }
                        if (!this.stopAtEnds) {
                            this.selectedIndex = 0;
                            this.scrollRow = 0;
                        }
                    }
                }
            }

        }
    }

    /**
     * Auto-scroll: scrollTimer grows by scale each tick. After a full cellHeight the view advances
     * one row, and it stops once the last rows are in view.
     */
    public void tickScroll() {
        if (this.scrollable && this.scrollRow < this.rowCount - this.visibleRows) {
            this.scrollTimer += GameCanvas.scale;
            if (this.scrollTimer >= this.cellHeight) {
                this.scrollTimer = 0;
                ++this.scrollRow;
                this.scrollFrame = 0;
            }
        }
    }
}
