/*
 * Static helpers shared across screens: dash-formatting six-character plates, turning calendars
 * into day-month-year strings, sizing and recompressing photo files, building ItemContainerObject
 * entries, and showing keyboards, dialogs and toasts. Plate text flows normalizePlate →
 * classifyPlate → formatPlate, where the pattern index from classifyPlate picks the dash
 * positions. Photo recompression reads the EXIF rotation and pixel bounds in getScaledSize, loads
 * a scaled bitmap through ApiClient's lite image loader and rewrites the file as JPEG. The only
 * shared state is lastToast, which keeps at most one toast from this class on screen.
 */
package nl.brivilio.mobilityservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Most recent toast from showToastAtGravity; it is cancelled before the next one is shown, so
     * toasts from here replace each other instead of queueing. Being static, it is shared across
     * all contexts.
     */
    private static Toast lastToast;

    /**
     * Inserts two dashes at positions chosen by the code from classifyPlate, and codes with the
     * same group sizes share a split (7 and 9 both split 2-3-1). Null, a length other than six,
     * code 0 or -1 all return the input untouched. Example: "AB123C" has code 9 and becomes
     * "AB-123-C".
     */
    private static String formatPlate(String plate, int plateCode) {
        if ((plate != null) && (plate.length() == 6)) {
            if ((plateCode >= 1) && (plateCode <= 6)) {
                // Codes 1 to 6 all consist of three two-character groups, so they share the 2-2-2
                // split.
                plate = plate.substring(0,2) + "-" + plate.substring(2,4) + "-" + plate.substring(4,6);
            } else if ((plateCode == 7) || (plateCode == 9)) {
                plate = plate.substring(0,2) + "-" + plate.substring(2,5) + "-" + plate.substring(5,6);
            } else if ((plateCode == 8) || (plateCode == 10)) {
                plate = plate.substring(0,1) + "-" + plate.substring(1,4) + "-" + plate.substring(4,6);
            } else if ((plateCode == 11) || (plateCode == 14)) {
                plate = plate.substring(0,3) + "-" + plate.substring(3,5) + "-" + plate.substring(5,6);
            } else if ((plateCode == 12) || (plateCode == 13)) {
                plate = plate.substring(0,1) + "-" + plate.substring(1,3) + "-" + plate.substring(3,6);
            }
        }
        return plate;
    }

    /**
     * Builds the entry with createItem, appends it to the caller's list and returns it so the
     * caller can keep working with the same object.
     */
    protected static ItemContainerObject addItem(ArrayList<ItemContainerObject> items, String identifier, String displayKey) {
        ItemContainerObject item = AppUtils.createItem(identifier, displayKey);
        items.add(item);
        return item;
    }

    /**
     * Produces "dd-MM-yyyy" with day and month padded to two digits, and an empty string for null.
     * Example: day 5 of the third month gives "05-03-" followed by the year.
     */
    protected static String formatDate(GregorianCalendar date) {
        if (date == null) {
            return "";
        }
        String day = String.valueOf(date.get(GregorianCalendar.DAY_OF_MONTH));
        if (day.length() == 1) {
            day = "0" + day;
        }
        return day + "-" + formatMonthYear(date);
    }

    /**
     * Decodes an image file downsampled by a power of two. The first pass uses inJustDecodeBounds
     * to read only the width and height. The second pass decodes pixels with the chosen
     * inSampleSize, so both sides stay at least reqDimension.
     */
    protected static Bitmap decodeSampledBitmap(String fileName, int reqDimension) throws IOException {
        try {
            File f = new File(fileName);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream stream1=new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            int scale = 1;
            // Doubles scale while halving once more would still keep both sides at or above
            // reqDimension. Example: 4000x3000 with reqDimension 1000 goes from 1 to 2 (2000 and
            // 1500 both ≥ 1000), then stops because 750 < 1000, so the result is about 2000x1500.
            // An image already smaller than reqDimension keeps scale 1.
            while(o.outWidth / scale / 2 >= reqDimension && o.outHeight / scale / 2 >= reqDimension) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();

            return bitmap;
        } catch (FileNotFoundException e) {
            throw sneakyThrow(e);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Appends a 24-hour "HH:mm" time to formatDate's result; for example, hour 9 and minute 5 give
     * " 09:05". Null gives an empty string.
     */
    protected static String formatDateTime(GregorianCalendar date) {
        if (date == null) {
            return "";
        }
        String hour = String.valueOf(date.get(GregorianCalendar.HOUR_OF_DAY));
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = String.valueOf(date.get(GregorianCalendar.MINUTE));
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        return formatDate(date) + " " + hour + ":" + minute;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Only the plain 90, 180 and 270 rotations
     * are recognised. A missing tag, a mirrored orientation or an unreadable file all give 0.
     */
    private static int readExifRotation(File file) {
        int resultRotation = 0;
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                resultRotation = 180;
            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                resultRotation = 90;
            }  else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                resultRotation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultRotation;
    }

    /**
     * Computes the target size for a photo so that its longer side equals its bound while the
     * aspect ratio is kept. Images already within both bounds keep their own size. Any failure
     * returns (maxWidth, maxHeight).
     */
    protected static ImageSize getScaledSize(String surl, int maxWidth, int maxHeight) {
        File file = new File(surl);
        int rotation = readExifRotation(file);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(surl);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            Float width = (float)options.outWidth;
            Float height = (float)options.outHeight;
            // For 90 and 270 degrees the stored pixels are sideways, so the sides are swapped to
            // size the upright image.
            if ((rotation == 90) || (rotation == 270)) {
                width = (float)options.outHeight;
                height = (float)options.outWidth;
            }
            if ((width > maxWidth) || (height > maxHeight)) {
                // After this step ratio is always the short side divided by the long side, so it
                // is at most 1.
                Float ratio = height / width;
                if (height > width) {
                    ratio = width / height;
                }

                // Fit the longest side to its bound, keeping the aspect ratio
                if (height > width) {
                    // Example with both bounds 1024: upright 3000x4000 gives ratio 0.75 and
                    // 768x1024; 4000x3000 gives 1024x768. A square image takes the else branch and
                    // becomes 1024x1024.
                    width = maxHeight * ratio;
                    height = (float) maxHeight;
                } else {
                    width = (float) maxWidth;
                    height = maxWidth * ratio;
                }
            }
            // intValue truncates any fractional pixel, so 767.9 becomes 767.
            return new ImageSize(width.intValue(), height.intValue());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ImageSize(maxWidth, maxHeight);
    }

    /**
     * MONTH is zero-based, hence the +1, so index 0 gives "01". The year is appended without
     * padding.
     */
    private static String formatMonthYear(GregorianCalendar date) {
        String month = String.valueOf(date.get(GregorianCalendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        return month + "-" + date.get(GregorianCalendar.YEAR);
    }

    /**
     * Stores the two strings in a Hashtable under "id" and "valueForDisplay" and tells
     * ItemContainerObject which key holds the label and which holds the id. Hashtable rejects null
     * values, so a null identifier or text throws NullPointerException.
     */
    protected static ItemContainerObject createItem(String identifier, String text) {
        Hashtable<String,Object> itemToReturn = new Hashtable<>();
        itemToReturn.put("id", identifier);
        itemToReturn.put("valueForDisplay", text);
        return new ItemContainerObject(itemToReturn, "valueForDisplay", "id");
    }

    /**
     * Strips dashes and uppercases the text. A six-character result is classified and re-dashed;
     * any other length returns the original input with its own dashes and case. A six-character
     * string that matches no pattern comes back uppercased and without dashes. Example: "ab-123-c"
     * becomes "AB123C", then "AB-123-C".
     */
    protected static String normalizePlate(String plate) {
        String cleanedPlate = plate.replace("-", "");
        cleanedPlate = cleanedPlate.toUpperCase();
        if (cleanedPlate.length() == 6) {
            int plateCode = classifyPlate(cleanedPlate);
            return formatPlate(cleanedPlate, plateCode);
        }
        return plate;
    }

    // Returns the plate's side code (1-14), 0 for a CD plate or -1 when nothing matches
    private static int classifyPlate(String plate) {
        // Stays -1 unless one of the patterns below matches.
        int resultNumber = -1;
        // Normalises again so the method gives the same code for dashed or lowercase input.
        plate = plate.replace("-", "");
        plate = plate.toUpperCase();
        // Order is significant: the first matching pattern wins and its index plus one is the code
        // that formatPlate uses for dash positions.
        List<Pattern> patternList = new ArrayList<>();
        patternList.add(Pattern.compile("^[a-zA-Z]{2}[\\d]{2}[\\d]{2}$"));
        patternList.add(Pattern.compile("^[\\d]{2}[\\d]{2}[a-zA-Z]{2}$"));
        patternList.add(Pattern.compile("^[\\d]{2}[a-zA-Z]{2}[\\d]{2}$"));
        patternList.add(Pattern.compile("^[a-zA-Z]{2}[\\d]{2}[a-zA-Z]{2}$"));
        patternList.add(Pattern.compile("^[a-zA-Z]{2}[a-zA-Z]{2}[\\d]{2}$"));
        patternList.add(Pattern.compile("^[\\d]{2}[a-zA-Z]{2}[a-zA-Z]{2}$"));
        patternList.add(Pattern.compile("^[\\d]{2}[a-zA-Z]{3}[\\d]{1}$"));
        patternList.add(Pattern.compile("^[\\d]{1}[a-zA-Z]{3}[\\d]{2}$"));
        patternList.add(Pattern.compile("^[a-zA-Z]{2}[\\d]{3}[a-zA-Z]{1}$"));
        patternList.add(Pattern.compile("^[a-zA-Z]{1}[\\d]{3}[a-zA-Z]{2}$"));
        patternList.add(Pattern.compile("^[a-zA-Z]{3}[\\d]{2}[a-zA-Z]{1}$"));
        patternList.add(Pattern.compile("^[a-zA-Z]{1}[\\d]{2}[a-zA-Z]{3}$"));
        patternList.add(Pattern.compile("^[\\d]{1}[a-zA-Z]{2}[\\d]{3}$"));
        patternList.add(Pattern.compile("^[\\d]{3}[a-zA-Z]{2}[\\d]{1}$"));

        // Tried only when none of the fourteen patterns match; a match gives code 0.
        Pattern cdPattern = Pattern.compile("^CD[ABFJNST][0-9]{1,3}$");

        for (int i = 0; i < patternList.size(); i++) {
            Pattern p = patternList.get(i);
            Matcher m = p.matcher(plate);
            if (m.matches()) {
                resultNumber = i + 1;
                break;
            }
        }

        if (resultNumber == -1) {
            Matcher m = cdPattern.matcher(plate);
            if (m.matches()) {
                resultNumber = 0;
            }
        }

        return resultNumber;
    }

    /**
     * Returns the current text of the view with this id in the activity's layout; the id must
     * resolve to an EditText there, or the cast fails.
     */
    protected static String getEditTextValue(Activity activity, int editTextId) {
        EditText editText = (EditText) activity.findViewById(editTextId);
        String value = editText.getText().toString();
        return value;
    }

    /**
     * Uses the window token of the focused view, so nothing happens when no view has focus.
     */
    protected static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Same as hideKeyboard but for a given view; it does nothing when the input manager or the
     * view is null.
     */
    protected static void hideKeyboardFromView(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            if (view != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Recompresses the image at path in place. It loads a bitmap scaled to fit a 1024x1024 box via
     * getScaledSize, then overwrites the same file as JPEG at quality 75. Returns true only when
     * compress reports success; a null bitmap or a write exception gives false.
     */
    protected static boolean saveCompressedImage(Context context, String path) {
        ImageLoader imageloader = ApiClient.getLiteImageLoader(context);
        File file = new File(path);
        boolean success = false;
        Bitmap bitmap = imageloader.loadImageSync("file:///" + file.getAbsolutePath(), getScaledSize(file.getAbsolutePath(), 1024, 1024));
        if (bitmap != null) {
            // The stream is opened only after the bitmap is fully loaded, because opening a
            // FileOutputStream truncates the file that was just read.
            try (FileOutputStream os = new FileOutputStream(file)) {
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Copies the URI's content to the target path, then recompresses that copy in the same way as
     * saveCompressedImage. A null path returns false without copying. If the copy works but the
     * image cannot be loaded, the result stays true and the uncompressed copy remains.
     */
    protected static boolean copyAndCompressImage(Context context, Uri sourceFileUri, String filePathToSaveCompressedImageTo) {
        boolean success = false;
        if (filePathToSaveCompressedImageTo != null) {
            success = ApiClient.copyUriToFile(context, sourceFileUri, filePathToSaveCompressedImageTo);
            if (success) {
                ImageLoader imageloader = ApiClient.getLiteImageLoader(context);
                File file = new File(filePathToSaveCompressedImageTo);
                Bitmap bitmap = imageloader.loadImageSync("file:///" + file.getAbsolutePath(), getScaledSize(file.getAbsolutePath(), 1024, 1024));
                if (bitmap != null) {
                    try (FileOutputStream os = new FileOutputStream(file)) {
                        success = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    protected static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A toggle flips the current keyboard state, so it does not only show the keyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Shows and returns a dialog built from R.layout.dialog plus the title and message. It has a
     * single negative button labelled "Annuleren" whose null listener just closes the dialog.
     */
    protected static AlertDialog showInfoDialog(Activity activity, String title, String message) {
        Context context = ApiClient.getContext(activity);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNegativeButton("Annuleren", null);
        AlertDialog dialog = dialogBuilder.show();
        return dialog;
    }

    /**
     * Short toast at the bottom of the screen.
     */
    protected static void showToast(Context context, String message) {
        showToastWithDuration(context, message, Toast.LENGTH_SHORT);
    }

    protected static void showToastWithDuration(Context context, String message, int toastDuration) {
        showToastAtGravity(context, message, toastDuration, Gravity.BOTTOM);
    }

    /**
     * Shows the message at the given gravity with a 30-pixel vertical offset. It cancels the
     * previous toast first, so rapid calls show only the latest message.
     */
    protected static void showToastAtGravity(Context context, String message, int toastDuration, int gravity) {
        Context ctx = ApiClient.getContext(context);
        boolean notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!notificationsEnabled) {
            // With notifications disabled the message is shown in a dialog instead of a toast.
            ApiClient.showMessage(context, message);
        }
        else {
            if (lastToast != null) {
                lastToast.cancel();
            }
            lastToast = Toast.makeText(context, message, toastDuration);
            lastToast.setGravity(gravity, 0, 30);
            lastToast.show();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as-is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // treats that path as ending.
        throw (T) thrown;
    }
}
