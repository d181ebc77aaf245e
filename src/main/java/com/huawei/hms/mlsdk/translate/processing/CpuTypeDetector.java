/*
 * Reads /proc/cpuinfo to pick a mode label: "mix" when the first "CPU part" line names one of the
 * four listed part ids, otherwise "f32". A missing file, a line with no value, a file with no such
 * line and a read error all give "f32".
 */
package com.huawei.hms.mlsdk.translate.processing;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class CpuTypeDetector {
    // "CPU part" values from /proc/cpuinfo for which "mix" is reported
    private static Set<String> cpuPartIds = new HashSet<>();

    static {
        cpuPartIds.add("0xd05");
        cpuPartIds.add("0xd0a");
        cpuPartIds.add("0xd40");
        cpuPartIds.add("0xd41");
    }

    /**
     * Only the first "CPU part" line decides the result, so on files listing several cores the
     * later cores are never compared.
     */
    public static String getPhoneType() {
        File procCpuFile = new File("/proc/cpuinfo");
        if (!procCpuFile.exists()) {
            return "f32";
        }

        BufferedReader bufferedReader = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(procCpuFile);
            bufferedReader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String currLine;
            while ((currLine = bufferedReader.readLine()) != null) {
                if (currLine.contains("CPU part")) {
                    // A line such as "CPU part\t: 0xd05" splits into "CPU part\t" and " 0xd05";
                    // the trimmed value "0xd05" is in the set, so "mix" is returned.
                    String[] splits = currLine.trim().split(":");
                    if (splits.length < 2) {
                        return "f32";
                    }
                    String value = splits[1].trim();
                    if (cpuPartIds.contains(value)) {
                        return "mix";
                    }
                    return "f32";
                }
            }
            return "f32";
        } catch (IOException e) {
            // After logging, control leaves the finally block and reaches the trailing return,
            // since every path inside the try returns earlier.
            SmartLog.e("MLLocalModelManager", "getPhoneType get stream failed: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e.getMessage());
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    SmartLog.e("MLLocalModelManager", "getPhoneType close stream failed: " + e.getMessage());
                }
            }
        }
        // Reached only when reading threw an IOException.
        return "f32";
    }
}
