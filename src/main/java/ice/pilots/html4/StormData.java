package ice.pilots.html4;

/**
 * Data the pilot shares between its documents.
 */
class StormData {

    FontCache fontCache;

    StormData() {
        fontCache = new FontCache();
    }
}
