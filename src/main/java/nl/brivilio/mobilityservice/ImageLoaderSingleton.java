package nl.brivilio.mobilityservice;

public class ImageLoaderSingleton extends c.b.a.b.d_2 {
    private volatile static ImageLoaderSingleton instance = null;

    public static ImageLoaderSingleton sharedInstance() {
        if (instance == null) {
            synchronized (c.b.a.b.d_2.class) {
                if (instance == null) {
                    instance = new ImageLoaderSingleton();
                }
            }
        }
        return instance;
    }
}
