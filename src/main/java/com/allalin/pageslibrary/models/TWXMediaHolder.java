package com.allalin.pageslibrary.models;

import com.allalin.pageslibrary.models.background.TWXBackgroundImage;

import java.util.ArrayList;

/**
 * A container of elements (page, scrollable, multistate slide) with a background image at url, cut
 * into tiles. Java, because callers read both getUrl()/getNumber() and .url/.number.
 */
public class TWXMediaHolder extends TWXTwixlElement {
    private String url;
    /**
     * The getters below return these lists without copying, so callers fill them directly.
     */
    private final ArrayList<TWXBackgroundImage> backgroundImages = new ArrayList<>();
    private final ArrayList<TWXMovie> movies = new ArrayList<>();
    private final ArrayList<TWXSound> sounds = new ArrayList<>();
    private final ArrayList<TWXWebviewer> webviewers = new ArrayList<>();
    private final ArrayList<TWXImageSequence> imageSequences = new ArrayList<>();
    private final ArrayList<TWXButton> buttons = new ArrayList<>();

    public TWXMediaHolder(String id, double top, double bottom, double left, double right, boolean keepOnScreen) {
        super(id, top, bottom, left, right, keepOnScreen);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Zero-based page of the background file (a multi-page PDF); a single image is page 0. */
    public int getNumber() {
        return 0;
    }

    public int getContentW(double scale) {
        return getWidth(scale);
    }

    public int getContentH(double scale) {
        return getHeight(scale);
    }

    /**
     * Cuts the background into equal tiles of at most the shorter side along each axis that is
     * split (the renderer slices the image evenly), e.g. 768x1024 split vertically gives 2 tiles of
     * 768x512.
     */
    public void addBackgroundViews(double width, double height, boolean splitHorizontally, boolean splitVertically,
                                   boolean keepOnScreen) {
        // The shorter side is the tile edge; a zero or negative size skips splitting, so width /
        // side never runs with side 0.
        double side = Math.min(width, height);
        int horizontalTimes = splitHorizontally && side > 0 ? (int) Math.ceil(width / side) : 1;
        int verticalTimes = splitVertically && side > 0 ? (int) Math.ceil(height / side) : 1;
        // Tiles divide the size evenly, e.g. 1000x300 split horizontally gives ceil(1000/300) = 4
        // tiles of 250x300.
        double tileW = width / horizontalTimes;
        double tileH = height / verticalTimes;
        // Row by row, top row first; this appends and never clears earlier tiles.
        for (int y = 0; y < verticalTimes; y++) {
            for (int x = 0; x < horizontalTimes; x++) {
                // Pixel sizes are rounded, e.g. a tile width of 333.33 gives 333; x and y keep ids
                // unique within the container.
                backgroundImages.add(new TWXBackgroundImage("bg_" + getId() + "_" + x + "_" + y,
                        y * tileH, (y + 1) * tileH, x * tileW, (x + 1) * tileW, keepOnScreen, this,
                        (int) Math.round(tileW), (int) Math.round(tileH), x, y, horizontalTimes, verticalTimes));
            }
        }
    }

    public ArrayList<TWXBackgroundImage> getBackgroundImages() {
        return backgroundImages;
    }

    public ArrayList<TWXMovie> getMovies() {
        return movies;
    }

    public ArrayList<TWXSound> getSounds() {
        return sounds;
    }

    public ArrayList<TWXWebviewer> getWebviewers() {
        return webviewers;
    }

    public ArrayList<TWXImageSequence> getImageSequences() {
        return imageSequences;
    }

    public ArrayList<TWXButton> getButtons() {
        return buttons;
    }

    /** Everything drawn inside this container, bottom to top. */
    public ArrayList<TWXTwixlElement> getElements() {
        // A new list on each call, so changing it leaves the holder untouched; backgrounds come
        // first to stay underneath.
        ArrayList<TWXTwixlElement> res = new ArrayList<>(backgroundImages);
        res.addAll(movies);
        res.addAll(sounds);
        res.addAll(webviewers);
        res.addAll(imageSequences);
        res.addAll(buttons);
        return res;
    }
}
