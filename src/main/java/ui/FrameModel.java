package ui;

/**
 * One entry of the frame or sticker strip: the drawable shown as its thumbnail and the drawable it puts on
 * the picture.
 */
public class FrameModel {
    private final int thumb;
    private final int frmId;

    public FrameModel(int thumb, int frmId) {
        this.thumb = thumb;
        this.frmId = frmId;
    }

    public int getThumb() {
        return thumb;
    }

    public int getFrmId() {
        return frmId;
    }
}
