package com.calronex.pdfsplit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * Collects the PDF files that lie directly in a folder. Sub-folders are not entered and other
 * files are left out.
 */
public class PdfWalker extends DirectoryWalker {

    public PdfWalker() {
        // Depth limit 1: the files of the folder itself, none of its sub-folders.
        super(null, FileFilterUtils.suffixFileFilter(".pdf", IOCase.INSENSITIVE), 1);
    }

    public List search(File folder) throws IOException {
        List results = new ArrayList();
        walk(folder, results);
        return results;
    }

    protected void handleFile(File file, int depth, Collection results) {
        results.add(file);
    }
}
