// Stand-in for the maker's code-table translator, which no registry serves: maps codes to values
// from a properties file in the app's files dir.
package com.transsion.codetabletranslator;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CodeTable {
    private static boolean test;
    private final Context context;
    private final Properties table = new Properties();

    public CodeTable(Context context) {
        this.context = context;
    }

    public static void setTest(boolean isTest) {
        test = isTest;
    }

    public void init() {
        File file = new File(context.getFilesDir(),
                test ? "codetable_test.properties" : "codetable.properties");
        table.clear();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                table.load(in);
            } catch (IOException e) {
                table.clear();
            }
        }
    }

    public String getCodeValue(String code) {
        return table.getProperty(code, code);
    }
}
