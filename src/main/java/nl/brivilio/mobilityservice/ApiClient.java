/*
 * Static helpers share app-wide state for screens, storage, images, reports and requests. Display
 * metrics are saved by initDisplayMetrics into static fields and into the private "settings"
 * preferences, and loadSettings reads them back once per process on the first getter call.
 * Credentials and the configuration live in Hawk, which ensureStorageReady builds on demand before
 * each use. Files sit under filesDir/<environment>/<MD5 of lowercase username>/, with
 * reports/<report file name>/report.rapp and an images folder per report. Requests run on a new
 * thread through MultipartUploadTask, and two image loaders are created lazily and then reused.
 */
package nl.brivilio.mobilityservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Being false, this picks the live service URL, the "live" data directory and the live list of
	 * admin names.
	 */
	protected static final boolean DEBUG_MODE = false;
	protected static long cacheTimeMillis = 0L;
	
	/**
	 * Stays 0 until initDisplayMetrics runs or loadSettings restores a stored value, so dpToPx
	 * returns 0 before then.
	 */
	private static float density = 0;
	private static int screenWidth = 0;
	
	private static boolean isSmallPhone = false;
	/**
	 * Set once loadSettings has run; from then on the static fields are only changed by the save
	 * methods and detectTablet.
	 */
	private static boolean settingsLoaded = false;
	
	/**
	 * In-memory copy of the Hawk "configuration" entry; null means it has not been read yet, was
	 * cleared, or could not be used.
	 */
	private static JSONObject configuration = null;
	/**
	 * Restored by loadSettings from the report whose name is stored under "reportId".
	 */
	private static JsonModel currentReport = null;
	
	private static Typeface regularTypeface = null;
	private static Typeface boldTypeface = null;
	private static ImageLoader imageLoader = null;
	private static ImageLoaderSingleton liteImageLoader = null;
	
	/**
	 * Reads the cached small-phone flag, so detectTablet must have run in this or an earlier
	 * process for the portrait lock to apply; other devices keep their default orientation.
	 */
	protected static void lockPortrait(final Activity activity) {
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
		if(ApiClient.isSmallPhone(activity) == true) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * The name is lowercased before hashing, so "Bob" and "bob" share one directory, and every
	 * session without a stored username shares a single directory too.
	 */
	protected static File getUserDirectory(final Context context) {
		final String username = ApiClient.getUsername(context);
		final File directory = new File(ApiClient.getAppDirectory(context) + "/" + ApiClient.md5(username.toLowerCase()));
		directory.mkdirs();
		return directory;
	}
	
	protected static void applyRegularFont(final Context context, final TextView textView) {
		ApiClient.applyFont(context, textView, false);
	}
	
	protected static float getDensity(final Context context) {
		ApiClient.loadSettings(context);
		return ApiClient.density;
	}
	
	/**
	 * A "mobilityservice.serviceUrl" system property, when set, replaces the default live URL.
	 */
	protected static String getServiceUrl(final Context context) {
		if(ApiClient.DEBUG_MODE == true) {
			return "https://dev.service-host.example/service/functions.php";
		} else {
			return System.getProperty("mobilityservice.serviceUrl", "https://service-host.example/service/functions.php");
		}
	}
	
	/**
	 * Loaded from assets on the first call and kept for the process, so callers don't create a
	 * typeface per view.
	 */
	protected static Typeface getBoldTypeface(final Context context) {
		if(ApiClient.boldTypeface == null) {
			ApiClient.boldTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Muli-Bold.ttf");
		}
		return ApiClient.boldTypeface;
	}
	
	/**
	 * Returns "" when Hawk can't be built or holds no username; hasUsername treats "" as signed
	 * out.
	 */
	protected static String getUsername(final Context context) {
		if(ApiClient.ensureStorageReady(context) == true) {
			if(Hawk.contains("username") == true) {
				return Hawk.get("username");
			}
		}
		return "";
	}
	
	protected static boolean isNetworkAvailable(Activity activity) {
	    ConnectivityManager connectivityManager  = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // No active network gives false; otherwise the result reflects whether that network is
	    // connected.
	    return connectivityManager.getActiveNetworkInfo() == null ? false : connectivityManager.getActiveNetworkInfo().isConnected();
	}
	
	protected static boolean isSmallPhone(Context context) {
		ApiClient.loadSettings(context);
		return ApiClient.isSmallPhone;
	}
	
	/**
	 * A single mkdir is enough here because getFilesDirectory has already created the parent; the
	 * environment name keeps live and test data apart.
	 */
	protected static File getAppDirectory(final Context context) {
		final File filesDirectory = ApiClient.getFilesDirectory(context);
		final File directory = new File(filesDirectory + File.separator + ApiClient.getEnvironmentName(context));
		directory.mkdir();
		return directory;
	}
	
	/**
	 * Exact, case-sensitive comparison, unlike isAdminUser, which ignores case.
	 */
	protected static boolean isTestUser(Context context) {
		if(ApiClient.getUsername(context).equals("apple_test") == true) {
			return true;
		}
		return false;
	}
	
	protected static boolean hasUsername(final Context context) {
		if(ApiClient.getUsername(context).equals("") == true) {
			return false;
		}
		return true;
	}
	
	protected static int getPrimaryColor() {
		return Color.parseColor("#6587A5");
	}
	
	protected static int getAccentColor() {
		return Color.parseColor("#F3849B");
	}
	
	/**
	 * Each environment has its own fixed list of four names, compared ignoring case; two names
	 * appear in both lists.
	 */
	protected static boolean isAdminUser(final String username) {
		if(ApiClient.DEBUG_MODE == true) {
			if(username.equalsIgnoreCase("service_admin") == true || username.equalsIgnoreCase("apple_test") == true ||
					username.equalsIgnoreCase("test_admin") == true || username.equalsIgnoreCase("info@app-maker.example") == true) {
				return true;
			}
		} else {
			if(username.equalsIgnoreCase("service_admin") == true || username.equalsIgnoreCase("apple_test") == true ||
					username.equalsIgnoreCase("field_admin") == true || username.equalsIgnoreCase("algemeen") == true) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The import directory is deleted before the username is removed, because its path is built
	 * from the current username. Clearing "settings" also wipes the stored display metrics and
	 * reportId. The static fields such as density and currentReport keep their values, because
	 * settingsLoaded stays true.
	 */
	protected static void clearSession(final Context context) {
		ApiClient.configuration = null;
		ApiClient.deleteRecursive(ApiClient.getImportDirectory(context));
		if(ApiClient.ensureStorageReady(context) == true) {
			Hawk.delete("username");
			Hawk.delete("password");
			Hawk.delete("userToken");
		}
		final SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
	
	protected static File getImportDirectory(final Context context) {
		final File directory = new File(ApiClient.getUserDirectory(context) + "/import");
		directory.mkdirs();
		return directory;
	}
	
	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; for example, 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5 px.
	 */
	public static int dpToPx(final Context context, final int dp) {
	    return (int)(((float)dp * ApiClient.getDensity(context)) + 0.5f);
	}
	
	protected static boolean hasCamera(final Context context) {
		final boolean hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || 
				context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		return hasCamera;
	}
	
	/**
	 * Rounds the same way as dpToPx; for example, 5 px at density 1.5 gives 3.33 + 0.5 = 3.83,
	 * which truncates to 3 dp.
	 */
	protected static int pxToDp(final Context context, final int px) {
	    return (int)(((float)px / ApiClient.getDensity(context)) + 0.5f);
	}
	
	protected static void evictFromImageCache(final Context context, final File imageFile) {
		// Evict the file from the image loader's memory and disk caches
		final String uri = "file:///" + imageFile.getAbsolutePath();
		// Creates the cached image loader if none exists yet, so the removals always have caches
		// to act on.
		final ImageLoader imageLoader = ApiClient.getImageLoader(context);
		if(imageLoader != null) {
			MemoryCacheUtils.removeFromCache(uri, imageLoader.getMemoryCache());
			DiskCacheUtils.removeFromCache(uri, imageLoader.getDiskCache());
		}
	}
	
	/**
	 * Evicting before deleting stops a stale cached bitmap from still being shown for a file name
	 * that is later reused.
	 */
	protected static void deleteReportImage(final Context context, final JsonModel reportParams, final String imageFileName) {
		File imageFile = ApiClient.getReportImageFile(context, reportParams, imageFileName);
		ApiClient.evictFromImageCache(context, imageFile);
		if(imageFile.exists() == true) {
			imageFile.delete();
		}
	}
	
	/**
	 * As a side effect this creates the report's images directory if it is missing.
	 */
	protected static File getReportImageFile(Context context, JsonModel reportParams, String fileName) {
		final File reportDirectory = ApiClient.getReportImagesDirectory(context, reportParams);
		final File imageFile = new File(reportDirectory, fileName);
		return imageFile;
	}
	
	protected static void initDisplayMetrics(Activity activity) {
		final DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Every metric goes to the settings preferences; only screenWidth and density also update
		// the static fields. screenDensity stores the density truncated to an int, so 2.75 becomes
		// 2.
		ApiClient.saveDensityDpi(activity, metrics.densityDpi);
		ApiClient.saveScreenWidth(activity, metrics.widthPixels);
		ApiClient.saveScreenHeight(activity, metrics.heightPixels);
		ApiClient.saveScreenDensity(activity, (int)metrics.density);
		ApiClient.saveDensity(activity, metrics.density);
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
		// Runs last and stores the tablet and small-phone flags derived from the current
		// configuration.
		ApiClient.detectTablet(activity);
	}
	
	/**
	 * Built only on the first call. It caches in memory (40 MB) and on disk (100 MB), decodes to
	 * RGB_565, which uses 2 bytes per pixel instead of 4, and scales images exactly to their
	 * target size.
	 */
	protected static ImageLoader getImageLoader(final Context context) {
		if(imageLoader == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.considerExifParams(true);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.imageScaleType(ImageScaleType.EXACTLY);
			DisplayImageOptions displayOptions = builder.build();
			
			ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context.getApplicationContext());
			configBuilder.memoryCacheSize(40*1024*1024); // 40 MB
			configBuilder.diskCacheSize(100*1024*1024); // 100 MB
			configBuilder.threadPoolSize(5);
			configBuilder.defaultDisplayImageOptions(displayOptions);
			
			ImageLoaderConfiguration config = configBuilder.build();
			
			// getInstance returns the library-wide singleton, so an existing configuration is
			// destroyed and replaced by this one.
			ApiClient.imageLoader = ImageLoader.getInstance();
			
			if(ApiClient.imageLoader.isInited() == true) {
				ApiClient.imageLoader.destroy();
			}
			ApiClient.imageLoader.init(config);
		}
		return ApiClient.imageLoader;
	}
	
	/**
	 * The .nomedia marker is only written when this call creates the directory; a directory that
	 * already exists is left unchanged.
	 */
	private static File getFilesDirectory(Context context) {
		File filesDirectory = context.getFilesDir();
		if(filesDirectory != null && filesDirectory.exists() == false) {
			filesDirectory.mkdirs();
			ApiClient.createNoMediaFile(context, filesDirectory);
		}
		return filesDirectory;
	}
	
	/**
	 * A second loader, obtained from ImageLoaderSingleton.sharedInstance(), with memory and disk
	 * caching both off; it is configured once per process in the same destroy-then-init way.
	 */
	protected static ImageLoaderSingleton getLiteImageLoader(Context context) {
		if(ApiClient.liteImageLoader == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.cacheInMemory(false);
			builder.imageScaleType(ImageScaleType.EXACTLY);
			builder.cacheOnDisk(false);
			builder.considerExifParams(true);
			DisplayImageOptions displayOptions = builder.build();
			
			ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context.getApplicationContext());
			configBuilder.threadPoolSize(5);
			configBuilder.defaultDisplayImageOptions(displayOptions);
			
			ImageLoaderConfiguration config = configBuilder.build();
			
			ApiClient.liteImageLoader = ImageLoaderSingleton.sharedInstance();
			
			if(liteImageLoader.isInited() == true) {
				liteImageLoader.destroy();
			}
			ApiClient.liteImageLoader.init(config);
		}
		return ApiClient.liteImageLoader;
	}
	
	protected static String md5(final String inputString) {
	    try {
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(inputString.getBytes());
	        byte[] messageDigest = digest.digest();
	        
	        // Signum 1 makes the digest a positive number, and %032X pads it to 32 uppercase hex
	        // digits, so leading zero bytes survive as "0" characters. If MD5 is unavailable, the
	        // method returns "".
	        BigInteger number = new BigInteger(1, messageDigest);
	        String md5 = String.format("%1$032X", number);
	        return md5;
	    } catch (NoSuchAlgorithmException e) {}
	    return "";
	}
	
	protected static JSONObject getConfiguration(final Context context) {
		// The stored entry is read only while the cache is null and Hawk is usable; otherwise the
		// cached value, possibly null, is returned unchanged.
		if(ApiClient.configuration == null && ApiClient.ensureStorageReady(context) == true && Hawk.contains("configuration") == true) {
			JSONObject tempConfiguration = null;
			try {
				final String configurationString = Hawk.get("configuration");
				final JSONObject storedConfiguration = new JSONObject(configurationString);
				String version = storedConfiguration.optString("version");
				// A missing or non-numeric version loads nothing, so the method returns null and
				// tries again on the next call.
				if(version.equals("") == false) {
					try {
						final int versionInt = Integer.parseInt(version);
						// Version 1 is used as stored; any other version is saved again, older ones as version 1
						if(versionInt == 1) {
							configuration = storedConfiguration;
						} else {
							// For example, a stored version "0" is rewritten as "1" and saved; a
							// version "2" is saved again unchanged.
							if(versionInt < 1) {
								try {
									storedConfiguration.put("version", String.valueOf(1));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							tempConfiguration = storedConfiguration;
						}
					} catch(final NumberFormatException e) {
						
					}
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			if(tempConfiguration != null) {
				// saveConfiguration also sets the static cache, so the return below hands back the
				// object that was just saved.
				saveConfiguration(context, tempConfiguration);
			}
		}
		return configuration;
	}
	
	/**
	 * Children are deleted before their parent because File.delete fails on a directory that is
	 * not empty.
	 */
	protected static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory() == true) {
	    	File files[] = fileOrDirectory.listFiles();
	        for (File child : files) {
	        	deleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}
	
	/**
	 * Builds Hawk with the given context the first time it is needed; returns false only if Hawk
	 * still reports not built afterwards.
	 */
	protected static boolean ensureStorageReady(Context context) {
		if(Hawk.isBuilt() == false) {
			Hawk.init(context).build();
			if(Hawk.isBuilt() == false) {
				return false;
			}
		}
		return true;
	}
	
	protected static void showUnknownErrorDialog(final Context context, final DialogInterface.OnClickListener listener) {
		// The message says an unknown error occurred and asks the user to check the internet
		// connection and try again.
		ApiClient.showDialog(context, "", "Er is een onbekende fout opgetreden. Controleer de internetverbinding en probeer het nog eens.", listener);
	}
	
	protected static void showMessage(final Context context, final String message) {
		ApiClient.showTitledMessage(context, null, message);
	}
	
	protected static void showTitledMessage(final Context context, final String title, final String message) {
		ApiClient.showDialog(context, title, message, null);
	}
	
	/**
	 * A null title leaves the title out, while an empty title such as the one from
	 * showUnknownErrorDialog is set as given. A null listener leaves the OK button with no
	 * handler.
	 */
	protected static void showDialog(final Context context, final String title, final String message, final DialogInterface.OnClickListener listener) {
		final Context finalContext = ApiClient.getContext(context);
		final AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
		if(title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message).setPositiveButton("OK", listener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	protected static String getFileName(final String filePath) {
		File file = new File(filePath);
		return file.getName();
	}
	
	//Report methods
	
	protected static void sendRequest(Activity activity, JsonCallback responseListener, JSONObject jsonObject, int requestCode, String filePath) {
		// Plain requests send no bitmap.
		ApiClient.startRequestThread(activity, responseListener, jsonObject, requestCode, filePath, null);
	}
	
	/**
	 * Each request gets its own new thread; the outcome reaches responseListener with requestCode
	 * through the delivery runnables that MultipartUploadTask uses.
	 */
	protected static void startRequestThread(Activity activity, JsonCallback responseListener, JSONObject jsonObject, int requestCode, String filePath, final Bitmap bitmap) {
		final Runnable runnable = new MultipartUploadTask(activity, jsonObject, filePath, bitmap, responseListener, requestCode);
		new Thread(runnable).start();
	}
	
	protected static File getReportsDirectory(final Context context) {
		final File directory = new File(ApiClient.getUserDirectory(context) + "/reports");
		directory.mkdirs();
		return directory;
	}	
	
	protected static File getReportImagesDirectory(final Context context, final JsonModel reportParams) {
		final File reportDirectory = ApiClient.getReportDirectory(context, reportParams);
		final File directory = new File(reportDirectory + "/images");
		directory.mkdirs();
		return directory;
	}
	
	/**
	 * The file must hold a single serialized String, as writeReport stores it. The creation date
	 * string becomes the report's file name, so getReportDirectory resolves back to the same
	 * folder. A null string or invalid JSON returns null.
	 */
	protected static JsonModel readReport(final Context context, final String path, final String creationDateString) throws FileNotFoundException, IOException, ClassNotFoundException {
		final String jsonString;
		try (FileInputStream fileinputstream = new FileInputStream(path)) {
        final ObjectInputStream ois = new ObjectInputStream(fileinputstream);
        jsonString = (String) ois.readObject();
        ois.close();
		}
        if(jsonString == null) {
        	return null;
        }
        try {
            final JSONObject jsonObject = new JSONObject(jsonString);
            JsonModel reportParams = new JsonModel(jsonObject, creationDateString);
            reportParams.setFileName(creationDateString);
            return reportParams;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
	}
	
	protected static File getReportDirectory(final Context context, final JsonModel reportParams) {
		// The folder name is the report's file name, which for reports from createReport is the
		// creation time in milliseconds.
		final File directory = new File(ApiClient.getReportsDirectory(context) + "/" + reportParams.getFileName());
		directory.mkdirs();
		return directory;
	}
	
	protected static void clearReportDirectory(final Context context, final JsonModel reportParams) {
		// getReportDirectory recreates the folder if it is missing, and the whole tree is then
		// deleted.
		ApiClient.deleteRecursive(ApiClient.getReportDirectory(context, reportParams));
	}
	
	protected static void createNoMediaFile(final Context context, final File directory) {
		// A .nomedia file makes Android's media scanner skip the folder; createNewFile leaves an
		// existing file alone.
		final File file = new File(directory + "/.nomedia");
        try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected static void writeReport(final Context context, final JsonModel reportParams) {
		final File reportDirectory = ApiClient.getReportDirectory(context, reportParams);
		try {
	        // Overwrites any earlier report.rapp and stores the JSON text as one serialized
	        // String, matching the cast in readReport; failures are only logged.
	        File file = new File(reportDirectory + "/report.rapp");
	        file.createNewFile();
	        try (FileOutputStream fileout = new FileOutputStream(file)) {
	        ObjectOutputStream oos = new ObjectOutputStream(fileout);
            oos.writeObject(reportParams.json.toString());          
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null configuration deletes the stored entry. The static cache is updated even when Hawk
	 * can't be built.
	 */
	protected static void saveConfiguration(final Context context, final JSONObject configuration) {
		if(ApiClient.ensureStorageReady(context) == true) {
			if(configuration == null) {
				Hawk.delete("configuration");
			} else {
				final String json = configuration.toString();
				Hawk.put("configuration", json);
			}
		}
		ApiClient.configuration = configuration;
	}
	
	/**
	 * Persisting the file name under "reportId" lets loadSettings reload this report after a
	 * process restart; a null report removes the key.
	 */
	protected static void setCurrentReport(Context context, JsonModel currentReport) {
		ApiClient.currentReport = currentReport;
		if(currentReport == null) {
			ApiClient.putStringSetting(context, "reportId", null);
		} else {
			ApiClient.putStringSetting(context, "reportId", currentReport.getFileName());
		}
	}
	
	/**
	 * On the first settings load this may read the report from disk.
	 */
	protected static JsonModel getCurrentReport(Context context) {
		ApiClient.loadSettings(context);
		return ApiClient.currentReport;
	}
	
	/**
	 * The creation time in milliseconds serves as both the file name and "creationDate", so two
	 * reports created in the same millisecond share a folder. Nothing is written until writeReport
	 * is called.
	 */
	protected static JsonModel createReport(final Context context) {
        GregorianCalendar gc = new GregorianCalendar();
        long timeInMillis = gc.getTimeInMillis();
        String timeNameString = String.valueOf(timeInMillis);
        JsonModel reportParams = new JsonModel(new JSONObject(), timeNameString);
        reportParams.putLong("creationDate", timeInMillis);
        reportParams.setVersion(3);
		return reportParams;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	protected static Context getContext(final Context context) {
		return context;
	}
	
	//Setter methods
	
	protected static void saveScreenWidth(Context context, int screenWidth) {
		ApiClient.screenWidth = screenWidth;
		ApiClient.putIntSetting(context, "screenWidth", screenWidth);
	}
	
	protected static void saveScreenHeight(Context context, int screenHeight) {
		ApiClient.putIntSetting(context, "screenHeight", screenHeight);
	}
	
	protected static void saveScreenDensity(Context context, int screenDensity) {
		ApiClient.putIntSetting(context, "screenDensity", screenDensity);
	}
	
	protected static void saveDensity(Context context, float density) {
		ApiClient.density = density;
		ApiClient.putFloatSetting(context, "density", density);
	}
	
	protected static void saveDensityDpi(Context context, int densityDpi) {
		ApiClient.putIntSetting(context, "densityDpi", densityDpi);
	}
	
	// Method to detect Tablet
	
	@SuppressLint("NewApi")
	protected static void detectTablet(Activity context) {
	    int screenSize = 0;
	    boolean isTablet = false;
	    int minDpForTablet = 0;
	    boolean isSmallPhone = false;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        screenSize = context.getResources().getConfiguration().smallestScreenWidthDp;
	        if(screenSize == 0) {
	            isTablet = false;
	        } else {
	            if(screenSize > 650) {
		            isTablet = true;
		        } else {
		        	// Any size below 350 also passes the first test, so in effect only sizes below
		        	// 350 count as a small phone.
		        	if(screenSize <= 500 && screenSize < 350) {
		        		isSmallPhone = true;
		        	}
		        	isTablet = false;
		        }
	        }
	    } else {
	        Display display = context.getWindowManager().getDefaultDisplay();
	        DisplayMetrics metrics = new DisplayMetrics();
	        display.getMetrics(metrics);
	        float widthPixels = metrics.widthPixels;
	        float heightPixels = metrics.heightPixels;
	        float widthDp = widthPixels / metrics.density;
	        float heightDp = heightPixels / metrics.density;
	        float smallestWidth = Math.min(widthDp, heightDp);
	        minDpForTablet = 720;
	        if (smallestWidth > minDpForTablet) {
	            isTablet = true;
	        } else {
	        	int minDpForPhone = 400;
	        	if(smallestWidth <= 600 && smallestWidth < minDpForPhone) {
	        		isSmallPhone = true;
	        	}
	            isTablet = false;
	        }
	    }
	    ApiClient.putBooleanSetting(context, "isTablet", isTablet);
	    ApiClient.isSmallPhone = isSmallPhone;
	    ApiClient.putBooleanSetting(context, "isSmallPhone", isSmallPhone);
	}	
	
	protected static void applyFont(final Context context, final TextView textView, final boolean isBold) {
		// ORing in the subpixel flag keeps whatever paint flags the view already has.
		textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		if(isBold == true) {
			textView.setTypeface(ApiClient.getBoldTypeface(context));
		} else {
			textView.setTypeface(ApiClient.getRegularTypeface(context));
		}
	}
	
	private static void putStringSetting(final Context context, final String key, final String value) {
		final SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
	    // Removing the key on null lets loadSettings fall back to its null default for "reportId".
	    if(value == null) {
	    	editor.remove(key);
	    } else {
	    	editor.putString(key, value);
	    }
	    editor.commit();
	}
	
	private static void putIntSetting(final Context context, final String key, final int value) {
		final SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
	    editor.putInt(key, value);
	    editor.commit();
	}
	
	private static void putFloatSetting(final Context context, final String key, final float value) {
		final SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
	    editor.putFloat(key, value);
	    editor.commit();
	}
	
	private static void putBooleanSetting(final Context context, final String key, final boolean value) {
		final SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
	    editor.putBoolean(key, value);
	    editor.commit();
	}
	
	private static String getEnvironmentName(final Context context) {
		if(ApiClient.DEBUG_MODE == true) {
			return "test";
		} else {
			return "live";
		}
	}
	
	protected static Typeface getRegularTypeface(final Context context) {
		if(ApiClient.regularTypeface == null) {
			regularTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Muli-Regular.ttf");
		}
		return regularTypeface;
	}
	
	/**
	 * Runs only once per process; a missing key yields 0 or false. settingsLoaded is set before
	 * the report is restored, so a failed restore leaves currentReport null and is not retried.
	 */
	private static void loadSettings(final Context context) {
		if(ApiClient.settingsLoaded == false) {
			final SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			ApiClient.density = settings.getFloat("density", 0);
			settings.getInt("densityDpi", 0);
			settings.getBoolean("isTablet", false);
			ApiClient.isSmallPhone = settings.getBoolean("isSmallPhone", false);
			settings.getInt("screenDensity", 0);
			ApiClient.screenWidth = settings.getInt("screenWidth", 0);
			settings.getInt("screenHeight", 0);
			ApiClient.settingsLoaded = true;
			
			final String reportId = settings.getString("reportId", null);
			if(reportId != null) {
				L.d("reportId != null");
				try {
					// The path mirrors the layout used by getReportDirectory and writeReport:
					// reports/<id>/report.rapp.
					currentReport = ApiClient.readReport(context, ApiClient.getReportsDirectory(context) + "/" + reportId + "/report.rapp", reportId);
					L.d("did restore report with success");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				L.d("done trying to restore report");
			}
		}
	}
	
	protected static int getScreenWidth(final Context context) {
		ApiClient.loadSettings(context);
		return ApiClient.screenWidth;
	}

	
	/**
	 * Returns true only when the whole stream has been copied; a null target path or any I/O error
	 * returns false. The copy runs in 1 KB chunks until read reports no more bytes.
	 */
	protected static boolean copyUriToFile(final Context context, final Uri sourceUri, final String targetPath) {
		boolean success = false;
		if(targetPath != null) {
			final File destinationFile = new File(targetPath);
			try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
				OutputStream output = new FileOutputStream(destinationFile)) {
				byte[] buffer = new byte[1024];
			    int bytesRead;
			    while((bytesRead = input.read(buffer)) > 0) {
			    	output.write(buffer, 0, bytesRead);
			    }
			    success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    
		}
		return success;
	}
	
	
}
