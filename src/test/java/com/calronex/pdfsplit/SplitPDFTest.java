/*
 * Builds PDFs with known page text and outlines in a temporary folder, runs SplitPDF on them as a
 * separate java process with command-line options, and checks what it leaves behind. pdf writes
 * the fixtures, and run starts the process in that folder, keeps its combined output in out and
 * returns its exit status. files, text and marks read the results back: folder listings, page text
 * through PDFBox, and outlines through SimpleBookmark. Two tests call SplitPDF.pdfSplitIntoTwo and
 * Bookmark directly in this JVM instead of starting a process.
 */
package com.calronex.pdfsplit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SplitPDF as its users do, in a child JVM inside a temporary folder, on PDFs made here:
 * every page shows "Page n", and each outline entry is given as "level page title".
 */
public class SplitPDFTest {

    /**
     * Ten pages with chapters at pages 1 and 5 and sections at 1, 3, 5 and 8, so the deepest level
     * is 2 and splitting there gives the ranges 1-2, 3-4, 5-7 and 8-10.
     */
    static final String[] BOOK = {"1 1 Chap 1", "2 1 Sec 1.1", "2 3 Sec 1.2",
                                  "1 5 Chap 2", "2 5 Sec 2.1", "2 8 Sec 2.2"};

    /**
     * Kept in a static field because java.util.logging holds loggers only weakly, and a collected
     * logger would lose the level set below.
     */
    static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");
    static {
        PDFBOX_LOG.setLevel(Level.OFF);   // PDFBox only reads the results back
    }

    /**
     * Each test gets a fresh folder that is deleted afterwards, so no test sees another test's
     * fixtures or output.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The child process runs in this folder, so relative paths such as "book.pdf" and the output
     * folder "book" resolve inside it.
     */
    File dir;
    /**
     * Standard output and error of the latest run, used as the failure message and searched for
     * expected text.
     */
    String out;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // Every test starts with book.pdf built from BOOK.
        pdf("book.pdf", 10, BOOK);
    }

    void pdf(String name, int pages, String... marks) throws Exception {
        File file = new File(dir, name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        // Outline entries are maps with the keys Title, Action, Page and Kids, the form
        // PdfWriter.setOutlines takes and SimpleBookmark gives back.
        List outline = new ArrayList();
        // last[n] is the latest entry at level n, and each new entry hangs under last[level - 1];
        // levels 1 to 8 fit. An entry more than one level deeper than the entries before it finds
        // a null parent and fails.
        HashMap[] last = new HashMap[9];
        for (int i = 0; i < marks.length; i++) {
            // The limit of 3 keeps spaces in the title: "2 3 Sec 1.2" gives "2", "3" and "Sec
            // 1.2".
            String[] part = marks[i].split(" ", 3);
            int level = Integer.parseInt(part[0]);
            HashMap mark = new HashMap();
            mark.put("Title", part[2]);
            if (!part[1].equals("-")) {   // "-": an entry without a page
                mark.put("Action", "GoTo");
                // The page number is followed by the fit type, e.g. "3 Fit"; marks keeps only the
                // first word.
                mark.put("Page", part[1] + " Fit");
            }
            // For "2 3 Sec 1.2" the parent is last[1], "Chap 1", whose Kids list is created on its
            // first child.
            List kids = level == 1 ? outline : (List) last[level - 1].get("Kids");
            if (kids == null) last[level - 1].put("Kids", kids = new ArrayList());
            kids.add(mark);
            last[level] = mark;
        }
        // Fixtures made without marks, such as cover.pdf, get no outline at all.
        if (!outline.isEmpty()) writer.setOutlines(outline);
        document.close();
    }

    int run(String... args) throws Exception {
        // Uses the running JVM's java binary and the test classpath, so the child sees the same
        // SplitPDF classes and libraries.
        List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "com.calronex.pdfsplit.SplitPDF"));
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Reads the whole output before waitFor, so the child cannot block on a full pipe; bytes
        // are decoded with the default charset.
        out = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    /** The sorted file names of a folder below the temporary folder. */
    String[] files(String folder) {
        // list returns null for a missing folder and Arrays.sort then throws, so a test expecting
        // zero files also requires the folder to exist.
        String[] names = new File(dir, folder).list();
        // Sorted by String.compareTo, so upper case comes first: "B.PDF" sorts before "a.pdf".
        Arrays.sort(names);
        return names;
    }

    /** The text of each page, joined by "|". */
    String text(String file) throws Exception {
        PDDocument document = Loader.loadPDF(new File(dir, file));
        // Whitespace around each line break, including blank lines between pages, becomes one "|",
        // so "Page 1\nPage 2\n" turns into "Page 1|Page 2".
        String text = new PDFTextStripper().getText(document).trim().replaceAll("\\s*\\n\\s*", "|");
        document.close();
        return text;
    }

    /** The outline as "title@page" entries, depth first. */
    String marks(String file) throws Exception {
        // getBookmark yields null for a file without an outline; the loop below then returns "".
        return marks(SimpleBookmark.getBookmark(new PdfReader(new File(dir, file).getPath())));
    }

    String marks(List outline) {
        String text = "";
        for (int i = 0; outline != null && i < outline.size(); i++) {
            HashMap mark = (HashMap) outline.get(i);
            // Each entry adds " title@page" followed by its children, giving depth-first order and
            // a leading space; "5 Fit" becomes "5", and an entry without a page gives "null".
            text += " " + mark.get("Title") + "@" + String.valueOf(mark.get("Page")).split(" ")[0]
                    + marks((List) mark.get("Kids"));
        }
        return text;
    }

    @Test
    public void splitsAtDeepestLevelIntoFolderBesideInput() throws Exception {
        // Without -bLevel the split happens at the deepest level, into a folder named after the
        // input without ".pdf".
        assertEquals(0, run("-iFile", "book.pdf"));
        assertArrayEquals(new String[] {"Sec 1.1.pdf", "Sec 1.2.pdf", "Sec 2.1.pdf", "Sec 2.2.pdf"}, files("book"));
        assertEquals("Page 1|Page 2", text("book/Sec 1.1.pdf"));
        // The last section runs to the last page of the document.
        assertEquals("Page 8|Page 9|Page 10", text("book/Sec 2.2.pdf"));
    }

    @Test
    public void splitsAtChosenLevelAllLevelsOrCopies() throws Exception {
        // Reaches level 3 so that -1 has a third level to split.
        pdf("deep.pdf", 10, "1 1 Chap 1", "1 5 Chap 2", "2 5 Sec 2.1", "2 8 Sec 2.2", "3 9 Par 2.2.1");
        assertEquals(0, run("-iFile", "book.pdf", "-bLevel", "1"));
        assertArrayEquals(new String[] {"Chap 1.pdf", "Chap 2.pdf"}, files("book"));
        assertEquals("Page 5|Page 6|Page 7|Page 8|Page 9|Page 10", text("book/Chap 2.pdf"));
        // Pages are counted from the part's own first page: Sec 2.2 at page 8 in a part starting
        // at 5 gives 8 - 5 + 1 = 4.
        assertEquals(" Sec 2.1@1 Sec 2.2@4", marks("book/Chap 2.pdf"));

        // With -1 every entry at every level gets its own file, five here.
        assertEquals(0, run("-iFile", "deep.pdf", "-bLevel", "-1"));
        assertArrayEquals(new String[] {"Chap 1.pdf", "Chap 2.pdf", "Par 2.2.1.pdf", "Sec 2.1.pdf", "Sec 2.2.pdf"},
                files("deep"));
        assertEquals(" Sec 2.1@1 Sec 2.2@4 Par 2.2.1@5", marks("deep/Chap 2.pdf"));
        // Par 2.2.1 at page 9 inside Sec 2.2, which starts at page 8, becomes page 2.
        assertEquals(" Par 2.2.1@2", marks("deep/Sec 2.2.pdf"));
        assertEquals("Page 9|Page 10", text("deep/Par 2.2.1.pdf"));

        // Level 0 writes an exact copy of the input under its own name.
        assertEquals(0, run("-iFile", "book.pdf", "-bLevel", "0", "-oFolder", "copy"));
        assertArrayEquals(FileUtils.readFileToByteArray(new File(dir, "book.pdf")),
                FileUtils.readFileToByteArray(new File(dir, "copy/book.pdf")));
    }

    @Test
    public void splitsEveryPdfDirectlyInAFolder() throws Exception {
        // Files in the sub-folder and files that are not PDFs must be left alone.
        new File(dir, "in/sub").mkdirs();
        pdf("in/a.pdf", 2, "1 1 A1", "1 2 A2");
        pdf("in/B.PDF", 1, "1 1 B1");
        pdf("in/sub/c.pdf", 1, "1 1 C1");
        FileUtils.writeStringToFile(new File(dir, "in/notes.txt"), "not a pdf", "UTF-8");
        assertEquals(0, run("-iFile", "in"));
        // Parts from a folder input are written into that folder itself, and the upper-case ".PDF"
        // suffix is picked up too.
        assertArrayEquals(new String[] {"A1.pdf", "A2.pdf", "B.PDF", "B1.pdf", "a.pdf", "notes.txt", "sub"}, files("in"));
        assertEquals("Page 2", text("in/A2.pdf"));
        assertArrayEquals(new String[] {"c.pdf"}, files("in/sub"));
    }

    @Test
    public void dumpArgsPrintsEachFieldOnItsOwnLine() throws Exception {
        // Values are printed as "name: [value] " lines, and nothing is split.
        assertEquals(0, run("-iFile", "book.pdf", "-bLevel", "1", "-wildcardMatch", "Sec*", "-DumpArgs"));
        List lines = Arrays.asList(out.split("\n"));
        assertTrue(out, lines.contains("bLevel: [1] "));
        assertTrue(out, lines.contains("wildcardMatch: [Sec*] "));
        assertTrue(out, lines.contains("iFile: [book.pdf] "));
        assertEquals(0, files("book").length);
    }

    @Test
    public void bookmarkWithoutPageEndsWithStatusOne() throws Exception {
        // "-" makes an entry with no page, which stops the run with status 1 before any part is
        // written.
        pdf("link.pdf", 2, "1 1 Chap 1", "1 - Web");
        assertEquals(1, run("-iFile", "link.pdf"));
        assertTrue(out, out.contains("[Error] Bookmark-page information unavailable"));
        assertEquals(0, files("link").length);
    }

    @Test
    public void splitIntoTwoClampsEndToLastPage() throws Exception {
        // The end page 20 lies past the ten pages, yet the result holds only pages 8 to 10.
        new SplitPDF().pdfSplitIntoTwo(new PdfReader(new File(dir, "book.pdf").getPath()),
                new File(dir, "range.pdf").getPath(), 8, 20, null, 0);
        assertEquals("Page 8|Page 9|Page 10", text("range.pdf"));
    }

    @Test
    public void dumpListsBookmarksWithoutSplitting() throws Exception {
        assertEquals(0, run("-iFile", "book.pdf", "-Dump"));
        // Chap 1 ends at page 4 because Chap 2 begins at 5; Sec 2.2 runs to the last page.
        assertTrue(out, out.contains("Bookmark [beginPage=1, bookmarkName=Chap 1, endPage=4, level=1]"));
        assertTrue(out, out.contains("Bookmark [beginPage=8, bookmarkName=Sec 2.2, endPage=10, level=2]"));
        assertEquals(0, files("book").length);
    }

    @Test
    public void helpAndVersionExitZero() throws Exception {
        assertEquals(0, run("-Help"));
        assertTrue(out, out.contains("usage: SplitPDF") && out.contains("-wildcardMatch <arg>"));
        assertEquals(0, run("-Version"));
        assertTrue(out, out.contains("SplitPDF V1.4.0 Freeware") && out.contains("SplitPDF V1.1.0 new feature"));
    }

    @Test
    public void writesIntoDatedSubfolderOfOutputFolder() throws Exception {
        // The pattern is formatted with the current date to name a subfolder, and the parts go
        // straight into it with no "book" folder.
        assertEquals(0, run("-iFile", "book.pdf", "-oFolder", "out", "-oDateTime", "yyyy"));
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertArrayEquals(new String[] {year}, files("out"));
        assertEquals("Page 3|Page 4", text("out/" + year + "/Sec 1.2.pdf"));
    }

    @Test
    public void compressLevelNineWritesSmallerFiles() throws Exception {
        assertEquals(0, run("-iFile", "book.pdf", "-oFolder", "c0", "-compressLevel", "0"));
        assertEquals(0, run("-iFile", "book.pdf", "-oFolder", "c9", "-compressLevel", "9"));
        File plain = new File(dir, "c0/Sec 2.2.pdf");
        File small = new File(dir, "c9/Sec 2.2.pdf");
        // The part is written twice from the same input, once per level, so only the size may
        // differ; the text must not.
        assertTrue(small.length() + " < " + plain.length(), small.length() < plain.length());
        assertEquals(text("c0/Sec 2.2.pdf"), text("c9/Sec 2.2.pdf"));
    }

    @Test
    public void renamesSourceAfterSplitting() throws Exception {
        // The input is renamed by appending ".org", after its four parts have been written.
        assertEquals(0, run("-iFile", "book.pdf", "-RenamePDF"));
        assertFalse(new File(dir, "book.pdf").exists());
        assertTrue(new File(dir, "book.pdf.org").exists());
        assertEquals(4, files("book").length);
    }

    @Test
    public void cleansOutputFolderFirst() throws Exception {
        // A leftover file in the output folder must be gone after the run.
        FileUtils.writeStringToFile(new File(dir, "book/old.txt"), "old", "UTF-8");
        assertEquals(0, run("-iFile", "book.pdf", "-CleanOutputFolder"));
        assertArrayEquals(new String[] {"Sec 1.1.pdf", "Sec 1.2.pdf", "Sec 2.1.pdf", "Sec 2.2.pdf"}, files("book"));
    }

    @Test
    public void uniqueNamesCountAcrossLevels() throws Exception {
        assertEquals(0, run("-iFile", "book.pdf", "-bLevel", "-1", "-UniqueSplitFilename"));
        // The counter runs across all levels in outline order, so Sec 2.2, the sixth entry, gets
        // _5.
        assertArrayEquals(new String[] {"book_Level 1_0.pdf", "book_Level 1_1.pdf", "book_Level 2_2.pdf",
                "book_Level 2_3.pdf", "book_Level 2_4.pdf", "book_Level 2_5.pdf"}, files("book"));
        assertEquals("Page 8|Page 9|Page 10", text("book/book_Level 2_5.pdf"));
    }

    @Test
    public void wildcardSelectsMatchingTitles() throws Exception {
        // The pattern is matched against titles at the split level, so only the two sections of
        // chapter 2 are written.
        assertEquals(0, run("-iFile", "book.pdf", "-wildcardMatch", "Sec 2*"));
        assertArrayEquals(new String[] {"Sec 2.1.pdf", "Sec 2.2.pdf"}, files("book"));
    }

    @Test
    public void fixVersionRewritesInputThenSplits() throws Exception {
        byte[] before = FileUtils.readFileToByteArray(new File(dir, "book.pdf"));
        assertEquals(0, run("-iFile", "book.pdf", "-FixVersion"));
        // The input is rewritten in place: its bytes change while text and outline stay the same,
        // and no dummy.pdf is left behind.
        assertFalse(Arrays.equals(before, FileUtils.readFileToByteArray(new File(dir, "book.pdf"))));
        assertEquals("Page 1|Page 2|Page 3|Page 4|Page 5|Page 6|Page 7|Page 8|Page 9|Page 10", text("book.pdf"));
        assertEquals(" Chap 1@1 Sec 1.1@1 Sec 1.2@3 Chap 2@5 Sec 2.1@5 Sec 2.2@8", marks("book.pdf"));
        assertFalse(new File(dir, "dummy.pdf").exists());
        assertEquals(4, files("book").length);

        FileUtils.writeStringToFile(new File(dir, "bad.pdf"), "not a pdf", "UTF-8");
        // An unreadable input ends with status 1 and stays unchanged on disk.
        assertEquals(1, run("-iFile", "bad.pdf", "-FixVersion"));
        assertFalse(out, out.contains("NullPointerException"));
        assertEquals("not a pdf", FileUtils.readFileToString(new File(dir, "bad.pdf"), "UTF-8"));
    }

    void script(String name, String body) throws Exception {
        File file = new File(dir, name);
        // A "/bin/sh" script, so this needs a POSIX shell.
        FileUtils.writeStringToFile(file, "#!/bin/sh\n" + body + "\n", "UTF-8");
        file.setExecutable(true);
    }

    @Test
    public void runsCommandFilesBeforeAndAfter() throws Exception {
        script("before.sh", "ls book > before.txt");
        script("after.sh", "ls book > after.txt");
        script("fail.sh", "exit 3");
        assertEquals(0, run("-iFile", "book.pdf", "-beforeCmd", "./before.sh", "-afterCmd", "./after.sh"));
        // The listing taken by the before command is empty, so it ran before any part existed; the
        // after command sees all four.
        assertEquals("", FileUtils.readFileToString(new File(dir, "before.txt"), "UTF-8"));
        assertEquals(4, FileUtils.readLines(new File(dir, "after.txt"), "UTF-8").size());
        FileUtils.cleanDirectory(new File(dir, "book"));
        // A failing before command (exit 3) makes SplitPDF end with status 1 without splitting.
        assertEquals(1, run("-iFile", "book.pdf", "-beforeCmd", "./fail.sh"));
        assertEquals(0, files("book").length);
    }

    @Test
    public void joinsCoverBeforeAndBackAfterEachResult() throws Exception {
        pdf("cover.pdf", 1);
        pdf("back.pdf", 2);
        assertEquals(0, run("-iFile", "book.pdf", "-cFileBefore", "cover.pdf", "-cFileAfter", "back.pdf"));
        // Sec 2.1 (pages 5-7) sits between the one-page cover and the two-page back file.
        assertEquals("Page 1|Page 5|Page 6|Page 7|Page 1|Page 2", text("book/Sec 2.1.pdf"));
        assertEquals(4, files("book").length);

        FileUtils.writeStringToFile(new File(dir, "bad.pdf"), "not a pdf", "UTF-8");
        // An unreadable cover file does not fail the run; each part is written without it.
        assertEquals(0, run("-iFile", "book.pdf", "-oFolder", "kept", "-cFileBefore", "bad.pdf"));
        assertEquals("Page 5|Page 6|Page 7", text("kept/Sec 2.1.pdf"));
        assertEquals(4, files("kept").length);
    }

    @Test
    public void refusesBadInputWithStatusOne() throws Exception {
        FileUtils.writeStringToFile(new File(dir, "notes.txt"), "not a pdf", "UTF-8");
        // The first string of each case is the expected message and also the assertion label; the
        // rest are the arguments.
        String[][] cases = {
            {"Parameter iFile is missing", "-bLevel", "1"},
            {"iFile [nope.pdf] not found", "-iFile", "nope.pdf"},
            {"iFile argument [notes.txt] should be '.pdf'", "-iFile", "notes.txt"},
            {"bLevel is not an integer", "-iFile", "book.pdf", "-bLevel", "x"},
            {"compressLevel is not an integer", "-iFile", "book.pdf", "-compressLevel", "x"},
            {"Unrecognized option: -Nope", "-iFile", "book.pdf", "-Nope"},
            {"Illegal pattern character 'q'", "-iFile", "book.pdf", "-oDateTime", "q"},
            {"cFileAfter [back.pdf] not found", "-iFile", "book.pdf", "-cFileAfter", "back.pdf"},
            {"afterCmd [./after.sh] not found", "-iFile", "book.pdf", "-afterCmd", "./after.sh"},
        };
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0], 1, run(Arrays.copyOfRange(cases[i], 1, cases[i].length)));
            assertTrue(out, out.contains(cases[i][0]));
        }
        // None of the refused runs wrote a part.
        assertFalse(new File(dir, "book/Sec 1.1.pdf").exists());
    }

    @Test
    public void bookmarkEndsBeforeNextEntryAtSameOrHigherLevel() throws Exception {
        // Sec 2.2 starts on the same page as Sec 2.1 to test the lower bound of an end page.
        pdf("nested.pdf", 10, "1 1 Chap 1", "2 1 Sec 1.1", "2 3 Sec 1.2", "3 4 Par 1.2.1",
                "1 5 Chap 2", "2 5 Sec 2.1", "2 5 Sec 2.2");
        Bookmark bookmark = new Bookmark(new File(dir, "nested.pdf").getPath());
        String pages = "";
        for (int i = 0; i < bookmark.getBookmarkList().size(); i++) {
            Bookmark entry = bookmark.getBookmarkList().get(i);
            pages += " " + entry.getBookmarkName() + ":" + entry.getBeginPage() + "-" + entry.getEndPage();
        }
        // An entry ends the page before the next entry at its level or higher: Sec 1.2 ends at 4
        // because Chap 2 starts at 5, and the deeper Par 1.2.1 does not cut it. Sec 2.1 would end
        // at 4 but keeps 5, its begin page.
        assertEquals(" Chap 1:1-4 Sec 1.1:1-2 Sec 1.2:3-4 Par 1.2.1:4-4 Chap 2:5-10 Sec 2.1:5-5 Sec 2.2:5-10", pages);
        // The deepest level is the highest number, 3 here.
        assertEquals(3, bookmark.getHighestBookmarkLevel());
    }
}
