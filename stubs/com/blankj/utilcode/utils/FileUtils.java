package com.blankj.utilcode.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the two members of the old utilcode FileUtils that this library calls; that
 * package is not served. Both do the real file work.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * The files directly in dirPath whose names end with suffix, sorted by name so that sticker
     * frames keep their order. Empty when the folder can't be listed.
     */
    public static List<File> listFilesInDirWithFilter(String dirPath, String suffix) {
        List<File> list = new ArrayList<>();
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return list;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(suffix)) {
                list.add(file);
            }
        }
        return list;
    }

    /**
     * The file's text in the given charset, or null when it can't be read.
     */
    public static String readFile2String(File file, String charsetName) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.forName(charsetName));
        } catch (IOException e) {
            return null;
        }
    }
}
