/*
 * Lazily creates one shared ImageLoader using double-checked locking; the volatile field makes the
 * fully constructed instance visible to every thread.
 */
package nl.brivilio.mobilityservice;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderSingleton extends ImageLoader {
    private volatile static ImageLoaderSingleton instance = null;

    public static ImageLoaderSingleton sharedInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoaderSingleton();
                }
            }
        }
        return instance;
    }
}
