package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.service.SystemSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * SystemSupport over the real clock, processes and file system.
 */
@Service
public class SystemSupportImpl implements SystemSupport {

    private static Logger log = Logger.getLogger(SystemSupportImpl.class);

    @Override
    public ProcessBuilder getProcessBuilder(List<String> command) {
        return new ProcessBuilder(command);
    }

    @Override
    public File getFile(String fileName) {
        return new File(fileName);
    }

    @Override
    public Date getCurrentDate() {
        return new Date();
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public boolean saveFile(String fileName, byte[] data) {
        try {
            Files.write(getFile(fileName).toPath(), data);
            return true;
        } catch (IOException e) {
            log.warn("Cannot save file " + fileName, e);
            return false;
        }
    }

    @Override
    public byte[] readFile(String fileName) {
        try {
            byte[] data = Files.readAllBytes(getFile(fileName).toPath());
            return data.length == 0 ? null : data;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean deleteFile(String fileName) {
        return getFile(fileName).delete();
    }

    @Override
    public boolean renameFile(String oldFileName, String newFileName) {
        return getFile(oldFileName).renameTo(getFile(newFileName));
    }
}
