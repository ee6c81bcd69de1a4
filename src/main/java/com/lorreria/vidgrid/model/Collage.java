/*
 * Holds the editable state of a collage: its cells, the chosen grid frame, border width, colour
 * and percentage, grayscale mode, an optional audio overlay and the path of a rendered preview
 * file. Frame choices come from the Frame table through the application's database helper and are
 * filtered by how many cells the collage has, so adding or removing items changes which frames
 * fit. Changing the frame through setFrame wipes each item's crop and placement matrices, and
 * setting a preview path deletes the previous preview file. Media items carry a 1-based play order
 * set by reorder, where 0 means unordered.
 */
package com.lorreria.vidgrid.model;

import android.graphics.Color;

import com.lorreria.vidgrid.app.TheApp;
import com.lorreria.vidgrid.db.DbHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Collage {

    private static final int DEFAULT_FRAME_WIDTH = 2;
    private List<CollageItem> items = new ArrayList<>();
    private Frame frame;
    private boolean grayscaleMode;
    private int frameWidth;
    private float framePercent;
    private int frameColor = Color.WHITE;
    private AudioOverlay audioOverlay;
    private String previewPath;
    private int maxBorderSize;
    /**
     * Starts true so a new collage reports changes; hasChanges also stays true while there is no
     * preview path.
     */
    private boolean hasChanges = true;
    /**
     * Three HSV components, copied element by element in the copy constructor, so a source array
     * needs at least three entries.
     */
    private float[] currentHsv = new float[3];

    public Collage() {
        items = new ArrayList<>();
        frameWidth = DEFAULT_FRAME_WIDTH;
    }

    /**
     * Copies each item through the copy constructor that matches its runtime type, so media items
     * keep their media fields. Frame and audio overlay get new objects. A null source yields a
     * default empty collage.
     */
    public Collage(Collage item) {
        this();
        if (item != null) {
            this.frameWidth = item.frameWidth;
            this.frameColor = item.frameColor;
            this.framePercent = item.framePercent;
            if (item.audioOverlay != null) {
                this.audioOverlay = new AudioOverlay(item.audioOverlay);
            }
            if (item.frame != null) {
                this.frame = new Frame(item.frame);
            }
            if (item.previewPath != null) {
                this.previewPath = item.previewPath + "";
            }
            this.currentHsv = new float[] { item.currentHsv[0], item.currentHsv[1], item.currentHsv[2] };
            this.grayscaleMode = item.grayscaleMode;
            this.hasChanges = item.hasChanges;
            for(CollageItem it : item.items) {
                if(it instanceof MediaCollageItem) {
                    this.items.add(new MediaCollageItem((MediaCollageItem) it));
                } else {
                    this.items.add(new CollageItem(it));
                }
            }
        }
    }

    public void addItem(CollageItem item) {
        items.add(item);
    }

    public void removeItem(CollageItem item) {
        items.remove(item);
    }

    public List<CollageItem> getItems() {
        return items;
    }

    /**
     * Picks the frame with the fewest cells that still holds every current item, or returns null
     * when no frame fits.
     */
    public Frame getDefaultFrame() throws SQLException {
        List<Frame> frames = getFrames();
        if (frames != null && frames.size() > 0) {
            return frames.get(0);
        }
        return null;
    }

    /**
     * Queries Frame rows whose cell_count is at least the item count, sorted ascending. With 3
     * items, frames of 3, 4 and 9 cells come back in that order, so index 0 is the tightest fit.
     */
    public List<Frame> getFrames() throws SQLException {
    	DbHelper db = TheApp.getApp().getDbHelper();
        return db.getDao(Frame.class).queryBuilder().orderBy("cell_count", true).where()
                .ge("cell_count", items.size()).query();
    }

    /**
     * Sorts all frames by cell_count descending and returns the largest count, or 0 when the table
     * is empty. It ignores any collage's items.
     */
    public static int getMaximumCollageItems() throws SQLException {
        DbHelper db = TheApp.getApp().getDbHelper();
        List<Frame> frames = db.getDao(Frame.class).queryBuilder().orderBy("cell_count", false).query();
        if (frames != null && frames.size() > 0) {
            return frames.get(0).getCellCount();
        }
        return 0;
    }

    /**
     * Matches with equalsForOrder, so two cells showing the same media but with different numbers
     * are told apart. Returns -1 when nothing matches.
     */
    public int getItemIndex(CollageItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equalsForOrder(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new frame invalidates every item's layout, so each item's crop matrix, its captured sizes
     * and its placement matrix are cleared.
     */
    public void setFrame(Frame frame) {
        this.frame = frame;
        for(CollageItem item : items) {
            item.setCropMatrix(null, null, null, null);
            item.setMatrix(null);
        }
    }

    public Frame getFrame() {
        return frame;
    }

    /**
     * Stores the default frame straight into the field rather than through setFrame, so item
     * matrices are kept. A SQLException is rethrown unchecked. A null result leaves the field
     * null, and the next call queries again.
     */
    public Frame getFrameOrDefault() {
        try {
            if (this.frame == null) {
                this.frame = getDefaultFrame();
            }
            return this.frame;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts items equal by id and source path only, so every reuse of the same media counts,
     * whatever its number.
     */
    public int getItemsCount(CollageItem item) {
        int res = 0;
        for (CollageItem i : getItems()) {
            if (i.equals(item)) {
                ++res;
            }
        }
        return res;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameColor() {
        return frameColor;
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
    }

    public int getMediaItemsCount() {
        int res = 0;
        for(CollageItem item : items) {
            if(item instanceof MediaCollageItem) {
                ++res;
            }
        }
        return res;
    }

    /**
     * Gives each item that matches a list entry by equalsForOrder the 1-based position of that
     * entry. Items absent from the list keep their previous order.
     */
    public void reorder(List<MediaCollageItem> itemsToReorder) {
        for(int i = 0; i < items.size(); i++) {
            for(int j = 0; j < itemsToReorder.size(); j++) {
                // With several matches for one item the later index wins; matches at j=0 and j=2
                // end with order 3.
                if(items.get(i).equalsForOrder(itemsToReorder.get(j))) {
                    ((MediaCollageItem) items.get(i)).setOrder(j+1);
                }
            }
        }
    }

    public boolean isGrayscaleMode() {
        return grayscaleMode;
    }

    public void setGrayscaleMode(boolean grayscaleMode) {
        this.grayscaleMode = grayscaleMode;
    }

    public int getMaxBorderSize() {
        return maxBorderSize;
    }

    public void setMaxBorderSize(int maxBorderSize) {
        this.maxBorderSize = maxBorderSize;
    }

    public AudioOverlay getAudioOverlay() {
        return audioOverlay;
    }

    public void setAudioOverlay(AudioOverlay audioOverlay) {
        this.audioOverlay = audioOverlay;
    }

    /**
     * True when any cell is a media item or an audio overlay is set. isPreviewVideo runs the same
     * test without the audio part.
     */
    public boolean isVideo() {
        boolean res = false;
        for(CollageItem item : items) {
            if(item instanceof MediaCollageItem) {
                res = true;
                break;
            }
        }
        res |= audioOverlay != null;
        return res;
    }

    public boolean isPreviewVideo() {
        boolean res = false;
        for(CollageItem item : items) {
            if(item instanceof MediaCollageItem) {
                res = true;
                break;
            }
        }
        return res;
    }
    
    /**
     * Calls reset with all flags false on each item. This keeps adjustments, crop and matrix, and
     * only marks the item changed and its filter unapplied.
     */
    public void reset() {
    	for(CollageItem item : items) {
    		item.reset(false, false, false);
    	}
    }
    
    public String getPreviewPath() {
		return previewPath;
	}
    
    /**
     * Deletes the file of the current preview before storing the new path.
     */
    public void setPreviewPath(String previewPath) {
    	removePreview();
		this.previewPath = previewPath;
	}
    
    /**
     * Counts media cells, the same result as getMediaItemsCount.
     */
    public int getVideoCount() {
    	int res = 0;
    	for(CollageItem item : items) {
            if(item instanceof MediaCollageItem) {
                ++res;
            }
        }
    	return res;
    }

    /**
     * True while the flag is set or no preview path exists, so a collage without a preview always
     * reports changes.
     */
    public boolean hasChanges() {
        return hasChanges || previewPath == null;
    }

    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    /**
     * True once any media cell has a positive order, as after reorder; resetOrder sets every order
     * back to 0.
     */
    public boolean hasOrder() {
        for(CollageItem i : getItems()) {
            if(i instanceof MediaCollageItem) {
                if(((MediaCollageItem) i).getOrder() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only rotations of media cells count. addedRotation stays within 0 to 270, so any quarter
     * turn makes this true.
     */
    public boolean hasAnyVideoRotation() {
        for(CollageItem i : getItems()) {
            if(i instanceof MediaCollageItem) {
                if(i.getAddedRotation() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes the preview file but keeps previewPath, so hasChanges still sees a preview. The
     * boolean returned by delete is not checked.
     */
    public void removePreview() {
    	if(previewPath != null) {
    		File file = new File(previewPath);
    		file.delete();
    	}
    }

	/**
	 * Returns the live array, so a caller editing it changes this collage's colour state.
	 */
	public float[] getCurrentHsv() {
		return currentHsv;
	}

	/**
	 * Stores the given array by reference, without a copy.
	 */
	public void setCurrentHsv(float[] currentHsv) {
		this.currentHsv = currentHsv;
	}

	public float getFramePercent() {
		return framePercent;
	}

	public void setFramePercent(float framePercent) {
		this.framePercent = framePercent;
	}

	public void resetOrder() {
		for(CollageItem item : items) {
			if(item instanceof MediaCollageItem) {
				((MediaCollageItem) item).setOrder(0);
			}
		}
		
	}
}
