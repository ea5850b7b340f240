/*
 * Copies one file over another path, creating the target's folders first and replacing any
 * existing target.
 */
package com.dorlarel.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * 复制文件, 目标目录不存在时先创建, 目标文件已存在时覆盖
     */
    public static void copyFile(File source, File target) throws IOException {
        // target needs a parent path; mkdirs returning false for already existing folders is
        // ignored.
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
