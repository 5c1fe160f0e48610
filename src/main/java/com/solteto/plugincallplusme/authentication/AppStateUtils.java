/*
 * Coordinates apps that share this library through one hidden directory on external storage. Each
 * app claims a slot by creating a file named with its Base64-encoded package name. checkAppStatus
 * creates or scans that directory and writes the result to the PREF_KEY_APP_STATUS preference. The
 * value is true when this app claims or holds its own file, and false while another installed
 * app's file is present and this app has none. Files whose package is no longer installed are
 * deleted and replaced by this app's file. deactivate clears every file and sets the shutdown flag
 * that CallPlusUnInstallationService checks before rechecking.
 */
package com.solteto.plugincallplusme.authentication;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.solteto.plugincallplusme.logger.CPLogger;
import com.solteto.plugincallplusme.util.AppUtils;
import com.solteto.plugincallplusme.util.CPPreferenceStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class AppStateUtils {
    // Shared directory holding files named by the Base64-encoded package name of an app
    private static final String CP_DIRECTORY = Environment.getExternalStorageDirectory() + "/.folder";

    /**
     * A newly created directory gets this app's file at once; if mkdir fails nothing else happens
     * and the status stays as it was.
     */
    public void checkAppStatus(Context aContext) {
        File direct = new File(CP_DIRECTORY);
        CPLogger.LOGString("File", "direct " + direct.getAbsolutePath());

        if (!direct.exists()) {
            boolean isDirectoryCreated = direct.mkdir();
            if (isDirectoryCreated) {
                CPLogger.LOGString("File", "direct created");
                createFile(direct, aContext);

            }

        } else {
            getFiles(direct, aContext);

        }

    }

    /**
     * Reports true when the directory is missing, empty or cannot be listed, and false once it
     * holds any entry, whichever app it belongs to; names are not decoded here.
     */
    public static boolean canActivateCallplusMe() {
        boolean bFound = true;
        File mDirectory = new File(CP_DIRECTORY);
        CPLogger.LOGString("File", "directory " + mDirectory.getAbsolutePath());
        if (!mDirectory.exists()) {
            bFound = true;

        } else {
            if (mDirectory != null) {
                File[] files = mDirectory.listFiles();
                if (files != null && files.length > 0) {
                    bFound = false;

                } else {
                    bFound = true;
                }
            }
        }
        return bFound;
    }


    private void createFile(File aDirectory, Context aContext) {
        try {
            if (aDirectory != null && aDirectory.exists()) {


                // The file name is the Base64 form of this app's package name; if encoding throws,
                // the plain package name is used instead.
                File mFile = new File(aDirectory + File.separator + encodeString(aContext.getPackageName()));
                // createNewFile returns false when the file already exists, so the status is set
                // to true only on a fresh claim and an existing file leaves it unchanged.
                boolean isFileCreated = mFile.createNewFile();
                if (isFileCreated) {
                    CPLogger.LOGString("createFile", "satus : Active ");
                    CPPreferenceStore.getInstance(aContext).setBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true);

                }

            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void getFiles(File aDirectory, Context aContext) {
        if (aDirectory != null) {

            File[] files = aDirectory.listFiles();
            if (files != null && files.length > 0) {
                // Each regular file updates the status on its own, so with several files the last
                // one handled decides, and listFiles gives no fixed order. Example: with files for
                // this app and one other installed app, the other app's entry changes nothing
                // because this app's file exists, and this app's entry sets the status to true.
                for (File fileObj : files) {
                    if (fileObj.isFile()) {
                        CPLogger.LOGString("fileObj", fileObj.getName());

                        // The file name is decoded back to a package name; a name that is not
                        // valid Base64 is kept as it is and checked as a package name.
                        if (isPackageExisted(aContext, decodeString(fileObj.getName()))) {
                            CPLogger.LOGString("fileObj", "file Exist");
                            if (decodeString(fileObj.getName()).equals(aContext.getPackageName())) {
                                CPPreferenceStore.getInstance(aContext).setBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, true);
                                CPLogger.LOGString(aContext.getPackageName(), "Status: " + "Active");
                            } else if (!new File(aDirectory, encodeString(aContext.getPackageName())).exists()) {
                                // Another app's file leaves this one pending only while it has no file of its own.
                                CPPreferenceStore.getInstance(aContext).setBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, false);
                                CPLogger.LOGString(aContext.getPackageName(), "Status: " + "Pending");
                            }

                        } else {
                            // A file whose package is not installed counts as a freed slot: it is
                            // deleted and this app tries to claim its own file, which succeeds
                            // only if that file does not exist yet.
                            boolean filedeleted = fileObj.delete();
                            CPLogger.LOGString("fileObj", "" + filedeleted);
                            createFile(aDirectory, aContext);
                        }

                    }
                }

            } else {
                // An empty or unlistable directory lets this app claim a slot.
                createFile(aDirectory, aContext);
            }
        }
    }

    public boolean isPackageExisted(Context aContext, String targetPackage) {
        return AppUtils.isPackageExisted(aContext, targetPackage);
    }

    /**
     * Returns the input unchanged if encoding fails.
     */
    private String encodeString(String s) {
        try {
            byte[] data = null;
            try {
                data = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            s = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Returns the input unchanged when it is not valid Base64.
     */
    private String decodeString(String s) {
        try {
            byte[] data = Base64.decode(s.getBytes(), Base64.DEFAULT);
            try {
                s = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }

        return s;
    }


    /**
     * Does nothing if the directory does not exist.
     */
    public void deactivate(Context aContext) {
        File direct = new File(CP_DIRECTORY);
        CPLogger.LOGString("File", "direct " + direct.getAbsolutePath());
        if (direct.exists()) {
            deletePackage(direct, aContext);
        }

    }


    private void deletePackage(File aDirectory, Context aContext) {
        if (aDirectory != null) {

            // Deletes every regular file, including those of other apps, and for each one marks
            // this app pending and shut down; an empty directory leaves both preferences
            // untouched.
            File[] files = aDirectory.listFiles();
            if (files != null && files.length > 0) {
                for (File fileObj : files) {
                    if (fileObj.isFile()) {
                        fileObj.delete();
                        CPLogger.LOGString("fileObj", fileObj.getName());
                        CPPreferenceStore.getInstance(aContext).setBoolPref(CPPreferenceStore.PREF_KEY_APP_STATUS, false);
                        CPPreferenceStore.getInstance(aContext).setBoolPref(CPPreferenceStore.PREF_KEY_APP_SHUTDOWN, true);
                        CPLogger.LOGString(aContext.getPackageName(), "Status: " + "Pending");


                    }
                }
            }
        }
    }
}
