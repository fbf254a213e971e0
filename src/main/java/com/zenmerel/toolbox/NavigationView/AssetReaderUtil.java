/*
 * Reads UTF-8 text files from the app's assets and returns them as strings, through one shared
 * instance. readFunctions and readPrivatePolicy each return their held field when it is non-empty;
 * otherwise they pass a fixed asset name to readFileFromAsset. That helper reads the file line by
 * line and returns null if opening or reading throws IOException.
 */
package com.zenmerel.toolbox.NavigationView;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class AssetReaderUtil {
    private static AssetReaderUtil assetReaderUtil;
    /**
     * Returned as-is by the matching reader method whenever non-empty.
     */
    private String functionsTxt, privatePolicyTxt;

    /**
     * Creates the instance on the first call, and later calls return that same object.
     */
    public static AssetReaderUtil getInstance() {
        if (assetReaderUtil == null) {
            synchronized (AssetReaderUtil.class) {
                assetReaderUtil = new AssetReaderUtil();
            }
        }
        return assetReaderUtil;
    }

    public String readFunctions(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so either one falls through to reading the
        // asset.
        if (!TextUtils.isEmpty(functionsTxt)) {
            return functionsTxt;
        }
        return readFileFromAsset(context, "functions.txt");
    }

    public String readPrivatePolicy(Context context) {
        if (!TextUtils.isEmpty(privatePolicyTxt)) {
            return privatePolicyTxt;
        }
        return readFileFromAsset(context, "privacy_policy_huawei.txt");
    }

    private static String readFileFromAsset(Context context, String fileName) {
        AssetManager assetManager;
        InputStreamReader fileStream = null;//封装了一个InputStream的字符流 用于把字节解码为字符
        BufferedReader reader = null;//从InputStreamReader按行读取文本，带缓冲
        StringBuilder sb = new StringBuilder("");//对String类型的一个补充，因为String是不可变的
        try {
            assetManager = context.getResources().getAssets(); //获得assets资源管理器
            fileStream = new InputStreamReader(assetManager.open(fileName), StandardCharsets.UTF_8);//建立byte流到char流的桥梁
            reader = new BufferedReader(fileStream);//reader是建立在fileStream之上的缓冲读取器
            String line;
            // 文件逐行读取 放进sb
            while ((line = reader.readLine()) != null) {
                // readLine strips "\n" or "\r\n" terminators, and a "\n" is then appended to every
                // line, including the last. For example, "a\r\nb" becomes "a\nb\n".
                sb.append(line).append("\n");//添加文本
            }
            // The finally block still runs and closes the streams before this value reaches the
            // caller.
            return sb.toString();//把读取的一系列字符转换为String类型
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();//关闭reader
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Closing reader also closes fileStream; this covers the case where reader was never
            // created.
            try {
                if (fileStream != null) {
                    fileStream.close();//关闭fileStream
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an IOException, so callers get null rather than partial text.
        return null;
    }
}
