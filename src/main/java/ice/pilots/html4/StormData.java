package ice.pilots.html4;

/**
 * Data of one page's layout: its fonts.
 */
class StormData {

    FontCache fontCache;

    StormData() {
        // Made here, so a new StormData always has a font cache.
        fontCache = new FontCache();
    }
}
