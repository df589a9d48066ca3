/*
 * Builds fixed folder paths under the app's external files directory and picks one per request by
 * API level. Every path is a static final string computed once, when the class is first used, from
 * getExternalFilesDir(null) plus the app folder name and a subfolder name, so G.context must
 * already be set at that moment. Each getter returns the Q_ABOVE constant at API level Q and up
 * and the Q_BELOW constant otherwise. Both sets are built from identical expressions, so the
 * result is the same string either way.
 */
package com.alletia.updatepoc;

import android.os.Build;

import java.io.File;

public class StorageDirections {
    //region PROPERTIES
    public static final String APP_FOLDER_NAME = "Update - PoC";
    /**
     * These names are used verbatim as path segments, spaces included, so renaming one changes
     * where existing files are looked for.
     */
    public static final String PRODUCT_FOLDER_NAME = "Products";
    public static final String ACCESSORY_FOLDER_NAME = "Accessory";
    public static final String LAYOUT_FOLDER_NAME = "Layout";
    public static final String OPTICO_FOLDER_NAME = "Optico";
    public static final String PROFILE_FOLDER_NAME = "Profile";
    public static final String SIGNATURES_FOLDER_NAME = "Signatues";
    public static final String PICTURES_FOLDER_NAME = "Pictures";
    public static final String DOWNLOADED_APPS_FOLDER_NAME = "Downloaded apps";

    //FOLDERS IN SDK ABOVE Q
    public static final String APP_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME;
    /**
     * The layout is <external files dir>/Update - PoC/<subfolder>. If getExternalFilesDir returns
     * null, concatenation produces a path that begins with the text null rather than failing.
     */
    public static final String PRODUCT_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + PRODUCT_FOLDER_NAME;
    public static final String ACCESSORY_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + ACCESSORY_FOLDER_NAME;
    public static final String LAYOUT_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + LAYOUT_FOLDER_NAME;
    public static final String OPTICO_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + OPTICO_FOLDER_NAME;
    public static final String PROFILE_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + PROFILE_FOLDER_NAME;
    public static final String SIGNATURES_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + SIGNATURES_FOLDER_NAME;
    public static final String PICTURES_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + PICTURES_FOLDER_NAME;
    /**
     * Downloader appends its file-name prefix to this path after a slash.
     */
    public static final String DOWNLOADED_APPS_FOLDER_PATH_Q_ABOVE = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + DOWNLOADED_APPS_FOLDER_NAME;

    //FOLDERS IN SDK BELOW Q
    public static final String APP_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME;
    /**
     * Built from exactly the same expressions as the set above, so each BELOW constant equals its
     * ABOVE twin.
     */
    public static final String PRODUCT_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + PRODUCT_FOLDER_NAME;
    public static final String ACCESSORY_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + ACCESSORY_FOLDER_NAME;
    public static final String LAYOUT_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + LAYOUT_FOLDER_NAME;
    public static final String OPTICO_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + OPTICO_FOLDER_NAME;
    public static final String PROFILE_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + PROFILE_FOLDER_NAME;
    public static final String SIGNATURES_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + SIGNATURES_FOLDER_NAME;
    public static final String PICTURES_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + PICTURES_FOLDER_NAME;
    public static final String DOWNLOADED_APPS_FOLDER_PATH_Q_BELOW = G.context.getExternalFilesDir(null) + File.separator + APP_FOLDER_NAME + File.separator + DOWNLOADED_APPS_FOLDER_NAME;
    //endregion

    //region METHODS
    public static String getAppFolderDir() {
        // Chooses between equal strings, so the API check does not change the returned path.
        return isAboveQ() ? APP_FOLDER_PATH_Q_ABOVE : APP_FOLDER_PATH_Q_BELOW;
    }

    public static String getProductsFolderDir() {
        return isAboveQ() ? PRODUCT_FOLDER_PATH_Q_ABOVE : PRODUCT_FOLDER_PATH_Q_BELOW;
    }

    public static String getAccessoriesFolderDir() {
        return isAboveQ() ? ACCESSORY_FOLDER_PATH_Q_ABOVE : ACCESSORY_FOLDER_PATH_Q_BELOW;
    }

    public static String getLayoutsFolderDir() {
        return isAboveQ() ? LAYOUT_FOLDER_PATH_Q_ABOVE : LAYOUT_FOLDER_PATH_Q_BELOW;
    }

    public static String getOpticosFolderDir() {
        return isAboveQ() ? OPTICO_FOLDER_PATH_Q_ABOVE : OPTICO_FOLDER_PATH_Q_BELOW;
    }

    public static String getProfileFolderDir() {
        return isAboveQ() ? PROFILE_FOLDER_PATH_Q_ABOVE : PROFILE_FOLDER_PATH_Q_BELOW;
    }

    /**
     * The folder on disk is spelled Signatues, matching the constant.
     */
    public static String getSignatuesFolderDir() {
        return isAboveQ() ? SIGNATURES_FOLDER_PATH_Q_ABOVE : SIGNATURES_FOLDER_PATH_Q_BELOW;
    }

    public static String getPicturesFolderDir() {
        return isAboveQ() ? PICTURES_FOLDER_PATH_Q_ABOVE : PICTURES_FOLDER_PATH_Q_BELOW;
    }

    public static String getDownloadedAppsFolderDir() {
        // Read by Downloader when its fields initialize, which makes this the folder where APKs
        // are saved and checked.
        return isAboveQ() ? DOWNLOADED_APPS_FOLDER_PATH_Q_ABOVE : DOWNLOADED_APPS_FOLDER_PATH_Q_BELOW;
    }

    public static boolean isAboveQ() {
        // Because the test is >=, Q itself counts as above Q.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
    //endregion
}
