/*
 * Finds the folder that holds the event files for each tid, and creates it before anything is
 * written there.
 */
package athena.lib.common.data;

import android.text.TextUtils;

import com.transsion.athena.data.GlobalConfig;
import com.transsion.core.CoreUtil;

import java.io.File;

/**
 * Where the uploader keeps its event files.
 */
public class StorageHelper {
    public static String getDataDir() {
        // A path set through GlobalConfig.setDataPath is used first; without one, the folder named
        // by GlobalConfig.dataFolder under the app's private files directory is used.
        if (!TextUtils.isEmpty(GlobalConfig.getDataPath())) {
            return GlobalConfig.getDataPath();
        }
        return CoreUtil.getContext().getFilesDir() + File.separator + GlobalConfig.dataFolder;
    }

    public static void refresh() {
        File dir = new File(getDataDir());
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }
}
